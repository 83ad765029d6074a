/*
 * Holds the SDK's initialised ObjectFactory and its global settings, and answers questions about
 * installed UPI apps. Settings are kept in ObjectFactory's static store, so init, registerConfig,
 * setPrimerToken and getEnvironment do not use the factory argument they take. isTestMode,
 * isSpinActive and useOBearer all derive from getEnvironment. runMethod asks the target app's
 * content provider a question off the main thread, and fetchPayPageContext builds on it by parsing
 * that answer as JSON.
 */
package core

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import app.constraints.ConstraintMethod
import app.logging.Logger
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import util.AppInfoProvider
import utils.BridgeInitializer
import velnono.PaymentContextCallback
import velnono.PaymentContextError

object SdkCore {

    /**
     * The factory made by init; null until then.
     */
    @JvmField
    var objectFactory: ObjectFactory? = null

    /**
     * Throws PhonePeInitException when no factory is set, so callers get an init message rather
     * than a null.
     */
    @Throws(PhonePeInitException::class)
    fun objectFactory(): ObjectFactory =
        objectFactory ?: throw PhonePeInitException("SDK is not initialized, call init first")

    @Throws(PhonePeInitException::class)
    fun getObjectFactory(): ObjectFactory = objectFactory()

    /**
     * Tells only whether the objectFactory field is non-null.
     */
    fun isInitialized(): Boolean = objectFactory != null

    /**
     * Stores only the flowId, in the static store.
     */
    fun init(objectFactory: ObjectFactory, flowId: String) {
        ObjectFactory.put("flowId", flowId)
    }

    fun registerConfig(objectFactory: ObjectFactory, key: String, value: Any) {
        ObjectFactory.put(key, value)
    }

    fun setPrimerToken(token: String) {
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
    }

    /**
     * A missing merchantSdkEnv falls back to RELEASE. A stored value of another type would throw
     * on the cast.
     */
    fun getEnvironment(objectFactory: ObjectFactory): PhonePeEnvironment =
        ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment? ?: PhonePeEnvironment.RELEASE

    /**
     * Only UAT counts as test mode; STAGE and both simulators do not.
     */
    fun isTestMode(objectFactory: ObjectFactory): Boolean = getEnvironment(objectFactory) == PhonePeEnvironment.UAT

    /**
     * Spin is the simulator: the simulator app and its links stand in for the payment app.
     */
    fun isSpinActive(objectFactory: ObjectFactory): Boolean = getEnvironment(objectFactory).let {
        // For example, SIMULATOR_UAT and SIMULATOR_STAGE give true, while UAT and RELEASE give
        // false.
        it == PhonePeEnvironment.SIMULATOR_UAT || it == PhonePeEnvironment.SIMULATOR_STAGE
    }

    /**
     * Merchant tokens are order tokens; the UAT sandbox takes them as plain bearer tokens.
     */
    fun useOBearer(objectFactory: ObjectFactory): Boolean = !isTestMode(objectFactory)

    fun isUpiAccountRegistered(objectFactory: ObjectFactory, packageName: String): Boolean =
        upiActivities(objectFactory).any { it.activityInfo.packageName == packageName }

    fun getUpiApps(objectFactory: ObjectFactory): List<UPIApplicationInfo> {
        val packageManager = objectFactory.getApplicationContext().packageManager
        // One app can list several UPI activities, so entries are made distinct by package. For
        // example, three activities from two packages yield two entries.
        return upiActivities(objectFactory).distinctBy { it.activityInfo.packageName }.map {
            val packageName = it.activityInfo.packageName
            UPIApplicationInfo(
                packageName,
                it.activityInfo.applicationInfo.loadLabel(packageManager).toString(),
                AppInfoProvider.getVersionCode(objectFactory, packageName)
            )
        }
    }

    private fun upiActivities(objectFactory: ObjectFactory): List<ResolveInfo> =
        BridgeInitializer.queryIntentActivities(objectFactory, Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")))

    /**
     * Sends [method] to the target app's content provider off the main thread and hands its JSON
     * answer to [callback], or null when the app answers nothing.
     */
    fun runMethod(objectFactory: ObjectFactory, method: ConstraintMethod, callback: (String?) -> Unit) {
        // A new IO scope is made on each call, so the callback runs on an IO thread, not the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            val result = try {
                // The provider authority is the resolved app id with .sdk appended.
                val authority = AppInfoProvider.resolveAppId(objectFactory) + ".sdk"
                objectFactory.getApplicationContext().contentResolver
                    .call(Uri.parse("content://$authority"), method.name, method.toJsonString(), null)
                    ?.getString("result")
            } catch (e: Exception) {
                // Any exception, such as a missing provider, is logged and becomes a null answer,
                // so the callback still runs once.
                Logger.logInfo("SdkCore", "app did not answer ${method.name}", e)
                null
            }
            callback(result)
        }
    }

    fun fetchPayPageContext(objectFactory: ObjectFactory, method: ConstraintMethod, callback: PaymentContextCallback) {
        runMethod(objectFactory, method) { result ->
            val context = try {
                // A null answer fails to parse just as malformed JSON does, and both end in
                // onError.
                JSONObject(result.orEmpty())
            } catch (e: Exception) {
                null
            }
            // onError receives INVALID_RESPONSE along with the raw answer, which may be null.
            if (context != null) callback.onSuccess(context) else callback.onError(PaymentContextError.INVALID_RESPONSE, result)
        }
    }
}
