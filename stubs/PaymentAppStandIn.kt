// Stand-in for the payment app and the other UPI apps on the device, which are other programs: under
// Robolectric it installs their packages, the activities that take upi:// and consent links, and the
// payment app's content provider, which answers the SDK's methods from this object's state. An app
// launched for a result answers only what the run tells it the user did. Used by the tests and the
// example.
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

class PaymentAppStandIn(private val gateway: GatewayStandIn? = null) {

    /** Phone numbers with an account in the app. */
    val knownNumbers = mutableSetOf<String>()
    var loggedIn = true
    var linkedUpiBankAccount = true
    var singleMandate = true
    var recurringMandate = false
    var shouldShow = true
    var mappingId = "MAPPING-1"

    /** The largest amount, by sub-entity, the user may pay with one click. */
    val oneClickLimits = mutableMapOf<String, Long>()

    /** Installs the payment app: its package, its UPI and consent activities and its provider. */
    fun install(packageName: String = "com.valdano.payapp", versionCode: Long = 400_100L) {
        installUpiApp(packageName, "Valdano Pay", versionCode)
        addActivity(ComponentName(packageName, "$packageName.LinkActivity"), IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("ppe")
            addDataScheme("ppesim")
        })
        val provider = Robolectric.buildContentProvider(AppProvider::class.java).create("$packageName.sdk").get()
        provider.app = this
    }

    /** Installs an app; with [upi] it takes upi://pay links. */
    fun installUpiApp(packageName: String, label: String, versionCode: Long, upi: Boolean = true) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        if (upi) {
            addActivity(ComponentName(packageName, "$packageName.PayActivity"), IntentFilter(Intent.ACTION_VIEW).apply {
                addDataScheme("upi")
                addDataAuthority("pay", null)
            })
        }
    }

    private fun addActivity(component: ComponentName, filter: IntentFilter) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        packageManager.addIntentFilterForActivity(component, filter)
    }

    /**
     * The app that [activity] launched for a result answers with what the user did: [resultCode]
     * and [extras]. A consent link answered with Status SUCCESS links the user at the gateway.
     * Returns the intent the app was launched with.
     */
    fun answer(activity: Activity, resultCode: Int, extras: Map<String, String> = emptyMap()): Intent {
        val launched = shadowOf(activity).nextStartedActivityForResult
        val uri = launched.intent.data
        if (uri?.host == "linkinstruments" && resultCode == Activity.RESULT_OK && extras["Status"] == "SUCCESS") {
            gateway?.grantConsent(uri.getQueryParameter("mappingId")!!)
        }
        val data = Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }
        shadowOf(activity).receiveResult(launched.intent, resultCode, data.takeIf { extras.isNotEmpty() })
        return launched.intent
    }

    /** The answer to one SDK method, from the app's state and the request's constraints. */
    fun call(method: String, request: JSONObject): JSONObject? = when (method) {
        "checkPhoneNumberValidity" ->
            JSONObject().put("isPhoneNumberValid", knownNumbers.any { sha256(it) == request.getString("hashedPhoneNumber") })
        "checkUpiMandateSupported" -> JSONObject()
            .put("loggedIn", loggedIn)
            .put("linkedUpiBankAccount", linkedUpiBankAccount)
            .put("singleMandateSupportedAccountAvailable", singleMandate)
            .put("recurringMandateSupportedAccountAvailable", recurringMandate)
        "shouldShowPhonePe" -> JSONObject().put("result", shouldShow && loggedIn)
        "getUserMappingId" ->
            JSONObject().put("mappingId", mappingId).put("merchantToken", "MT-${request.getString("merchantId")}-$mappingId")
        "oneClickPayment" -> {
            val limit = oneClickLimits[request.getString("subEntityId")] ?: -1L
            JSONObject().put("response", if (request.getLong("checkFlags") <= limit) "4" else "0")
        }
        else -> null
    }

    private fun sha256(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    class AppProvider : ContentProvider() {
        lateinit var app: PaymentAppStandIn

        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
            app.call(method, JSONObject(arg.orEmpty()))?.let { Bundle().apply { putString("result", it.toString()) } }

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
