/*
 * Tests event ingestion against the fake gateway. Tracked events are sent in batches no larger
 * than the configured size, and each batch carries the device context. A batch that fails to send
 * stays in local storage until a later sync sends it ahead of newer events.
 */
package com.valdano.intent.sdk

import app.storage.LocalStore
import com.valdano.intent.sdk.api.PhonePe
import core.EventSyncWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsTest : SdkTestBase() {

    /**
     * Flattens every ingested batch into its event names, in send order.
     */
    private fun ingestedNames() = gateway.ingestedBatches.toList().flatMap { batch ->
        val events = batch.getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it).getString("eventName") }
    }

    @Test
    fun trackedEventsReachTheIngestionApiInBatchesWithTheDeviceContext() {
        gateway.startupConfig = JSONObject("""{"eventBatching":{"batchSize":2},"validForMs":60000}""")
        init(appId = "APP1")
        // Waits until the INIT event has been sent and the config's batch size has been stored.
        assertTrue(idleUntil { "INIT" in ingestedNames() && preferences().contains("event_batching_batch_size") })

        PhonePe.getUpiApps()
        PhonePe.getUpiApps()
        PhonePe.getUpiApps()
        // Syncs explicitly, so the three GET_UPI_APPS events go out with batch size 2, in at least
        // two batches.
        runBlocking { EventSyncWorker().run() }

        assertEquals(3, ingestedNames().count { it == "GET_UPI_APPS" })
        assertTrue(gateway.ingestedBatches.all { it.getJSONArray("events").length() <= 2 })
        assertTrue(gateway.ingestedBatches.all { it.getJSONObject("sdkContext").getString("os") == "Android" })
    }

    @Test
    fun aFailedBatchIsKeptAndSentWithTheNextSync() {
        init()
        gateway.ingestionFails = true
        runBlocking { EventSyncWorker().run() }
        // The failed batch, INIT included, stays stored under this key.
        assertTrue(LocalStore().getSharedPreferences().getString("1bca992e", "")!!.contains("\"eventName\":\"INIT\""))

        gateway.ingestionFails = false
        PhonePe.getUpiApps()
        runBlocking { EventSyncWorker().run() }
        // INIT from the kept batch is sent before the newer GET_UPI_APPS event.
        assertEquals(listOf("INIT", "GET_UPI_APPS"), ingestedNames().filter { it == "INIT" || it == "GET_UPI_APPS" })
        // After a successful sync, the kept batch is removed.
        assertEquals(null, LocalStore().getSharedPreferences().getString("1bca992e", null))
    }
}
