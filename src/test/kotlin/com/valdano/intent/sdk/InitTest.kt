/*
 * Tests SDK init. It checks the merchant values that init stores in the factory and the background
 * config sync it starts. It checks when that sync fetches again. It also checks which calls work
 * before init.
 */
package com.valdano.intent.sdk

import app.config.ConfigSyncManager
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import core.ObjectFactory
import core.SdkCore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InitTest : SdkTestBase() {

    @Test
    fun initStoresMerchantAndSyncsTheMerchantsConfig() {
        gateway.startupConfig = JSONObject("""{"availabilityCheck":{"enabled":false,"timeoutMs":1234},"validForMs":60000}""")

        assertTrue(PhonePe.init(context, "MERCHANT1", "FLOW1", PhonePeEnvironment.STAGE, null, "APP1"))

        // Each init argument can be read from the factory under its own key.
        assertEquals("MERCHANT1", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
        assertEquals("FLOW1", ObjectFactory.get("flowId"))
        assertEquals(PhonePeEnvironment.STAGE, ObjectFactory.get("merchantSdkEnv"))
        assertEquals("APP1", ObjectFactory.get("com.valdano.android.sdk.AppId"))
        // The config sync runs in the background, so the test waits for its timeout value to be
        // stored.
        assertTrue(idleUntil { preferences().getLong("availability_check_timeout_ms", 0) == 1234L })
        assertFalse(preferences().getBoolean("availability_check_enabled", true))
        assertTrue("GET /apis/pg-meta/apis/sdk/v3/merchants/MERCHANT1/config" in gateway.calls)
    }

    @Test
    fun configIsFetchedAgainOnlyAfterItExpiresAndAFailurePostponesIt() = runBlocking {
        gateway.startupConfig = JSONObject("""{"validForMs":60000}""")
        init()
        val factory = SdkCore.getObjectFactory()
        idleUntil { preferences().getLong("sdk_config_valid_till_ms", 0) > 0 }
        // A second sync while the config is still valid makes no call, so the count stays 1.
        ConfigSyncManager.syncConfig(factory)
        assertEquals(1, gateway.calls.count { it.endsWith("/config") })

        // Zeroing the expiry forces the next sync to fetch.
        preferences().edit().putLong("sdk_config_valid_till_ms", 0).commit()
        gateway.configFails = true
        ConfigSyncManager.syncConfig(factory)
        // A failed fetch still moves the expiry at least 50 s ahead.
        assertTrue(preferences().getLong("sdk_config_valid_till_ms", 0) > System.currentTimeMillis() + 50_000)
        // This sync makes no call; the count of 2 comes from the first fetch and the failed one.
        ConfigSyncManager.syncConfig(factory)
        assertEquals(2, gateway.calls.count { it.endsWith("/config") })
    }

    @Test
    fun sdkVersionAndAdditionalInfoNeedNoInitButChecksDo() {
        PhonePe.setAdditionalInfo(SDKType.FLUTTER)
        // The SDK version can be read without init.
        assertEquals("4.0.1-2242074-SNAPSHOT", PhonePe.getSDKVersion())
        // Device checks throw PhonePeInitException before init.
        assertTrue(runCatching { PhonePe.isPhonePeAppInstalled(false) }.exceptionOrNull() is PhonePeInitException)
    }
}
