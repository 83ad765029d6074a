/*
 * Acts as a merchant checkout screen that calls the SDK's public API and prints each answer.
 * onCreate initialises the SDK first. It then prints each direct check and starts four calls whose
 * answers arrive through callbacks. payWithUpiApp and openCheckoutPage start the two payment flows
 * for a result, with request codes 1 and 2, and onActivityResult prints what comes back. The
 * activity also implements PhonePeUserAccountProvider and hands itself, through a WeakReference,
 * to the PhonePeUserAccount it creates, so that account reports instrument, link-button and
 * consent events back here.
 */
package example

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import com.valdano.intent.sdk.api.CheckPhonePeAvailabilityCallback
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.ShouldShowMandateCallback
import com.valdano.intent.sdk.api.ShouldShowMandateCallbackResult
import com.valdano.intent.sdk.api.ShowPhonePeCallback
import com.valdano.intent.sdk.api.UserValidityCallback
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import java.lang.ref.WeakReference

/**
 * A merchant app's checkout screen: it initialises the SDK, makes its calls and prints each answer.
 */
class MerchantExampleActivity : AppCompatActivity(), PhonePeUserAccountProvider {

    /**
     * Assigned in onCreate. Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var account: PhonePeUserAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate because AppCompatActivity needs an AppCompat
        // theme in place when it is created.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // The activity is passed twice: once as the context, and once, held weakly, as the
        // provider that receives the account's callbacks.
        account = PhonePeUserAccount(this, WeakReference(this))

        // init runs before every other SDK call in this method, because the SDK's calls made
        // before init throw PhonePeInitException.
        println("init: " + PhonePeKt.init(this, "MERCHANT1", "CHECKOUT_FLOW", PhonePeEnvironment.RELEASE, false, "example-app"))
        println("SDK version: " + PhonePe.getSDKVersion())
        println("payment app installed with UPI: " + PhonePe.isPhonePeAppInstalled(true))
        println("Google Pay installed with UPI: " + PhonePe.isGooglePayAppInstalled(true))
        println("Paytm installed: " + PhonePe.isPayTMAppInstalled(false))
        println("payment app version code: " + PhonePe.getPhonePeAppVersionCode())
        println("UPI apps: " + PhonePe.getUpiApps().map { "${it.applicationName} ${it.version}" })
        // This call and the next three answer through callbacks instead of return values, so their
        // lines can print after onCreate has returned.
        PhonePe.isUPIAccountRegistered(object : ShowPhonePeCallback {
            override fun onResponse(phonePeShouldShow: Boolean) = println("UPI account registered, show the app: $phonePeShouldShow")
        })
        PhonePe.isMandateSupported(object : ShouldShowMandateCallback {
            override fun onResponse(result: ShouldShowMandateCallbackResult) =
                println("mandates: single ${result.isSingleMandateSupported}, recurring ${result.isRecurringMandateSupported}")
        })
        PhonePe.validateUser("9999999999", object : UserValidityCallback {
            override fun onResponse(userStatus: String) = println("user 9999999999: $userStatus")
        })
        PhonePe.checkAvailability(AvailabilityCheckRequest("ORDER-1"), object : CheckPhonePeAvailabilityCallback {
            override fun onResponse(isAvailable: Boolean, responseCode: String) = println("available: $isAvailable ($responseCode)")
        })
    }

    /**
     * The order id is fixed as ORDER-1, whatever token is passed. Request code 1 marks this flow
     * in onActivityResult.
     */
    fun payWithUpiApp(token: String, targetApp: String) =
        PhonePeKt.startTransaction(this, TransactionRequest("ORDER-1", token, UpiIntentPaymentMode(targetApp)), 1)

    /**
     * The order id is fixed as ORDER-2. Request code 2 marks this flow in onActivityResult.
     */
    fun openCheckoutPage(token: String) = PhonePeKt.startCheckoutPage(this, token, "ORDER-2", 2)

    @Deprecated("the SDK answers through startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for request codes outside 1..2 belong to other starts and are left to super
        // alone.
        if (requestCode !in 1..2) return
        // The transaction result is read first. The error code is read only when that extra is
        // missing or data is null, and if both are missing the line prints null.
        val result = data?.getStringExtra("key_txn_result") ?: data?.getStringExtra("key_error_code")
        // Any result code other than RESULT_OK, not only RESULT_CANCELLED, prints as CANCELLED.
        println("payment $requestCode: ${if (resultCode == RESULT_OK) "OK" else "CANCELLED"} $result")
    }

    /**
     * A null instrument list prints as null. Otherwise each instrument prints as its title
     * followed by available or off.
     */
    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) =
        println("saved instruments $resultCode: " + instruments?.map { "${it.title} (${if (it.isAvailable) "available" else "off"})" })

    override fun showLinkButton() = println("show the link button")

    override fun hideLinkButton(reason: LinkButtonHideReason) = println("hide the link button: $reason")

    override fun onConsentGiven() = println("user linked the account")

    override fun onConsentNotGiven() = println("user did not link the account")
}
