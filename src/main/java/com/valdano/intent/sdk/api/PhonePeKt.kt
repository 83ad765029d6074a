package com.valdano.intent.sdk.api

import analytics.AnalyticsEvent
import analytics.AnalyticsInitializer
import analytics.InstrumentType
import util.AppInfoProvider
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import app.constraints.ConfigKeys
import core.EventSyncWorker
import core.InitSyncWorker
import core.ObjectFactory
import core.SdkCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.logging.Logger
import app.logging.settings.LoggerConfig
import org.json.JSONObject
import app.payment.report.B2bPgV2Impl
import app.payment.report.B2bPgV2SimpleImpl
import app.payment.report.PaymentReporter
import welnotor.PaymentRequest
import sync.SyncConfig

object PhonePeKt {

    /**
     * Method to initialize the SDK.
     * If not set, [enableLogging] parameter shall be set to false by default.
     * @param context Current context of application.
     * @param  merchantId Identifier for merchant.
     * @param  flowId Identifier for client side flow.
     * @param phonePeEnvironment [PhonePeEnvironment] PhonePe environment to be set.
     * Defaults to [PhonePeEnvironment.RELEASE].
     * @param enableLogging Optional logging parameter.
     * If set to true, logs will be printed, else will not.
     * Defaults to false.
     * @param  appId Identifier for the calling application. Can be null.
     * Events are synced during init only when it is set.
     * @return true if SDk was successfully initialized else false
     */
    @JvmStatic
    @JvmOverloads
    @MerchantAPI
    fun init(
        context: Context,
        merchantId: String,
        flowId: String,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogging: Boolean = false,
        appId: String? = null
    ): Boolean {
        // Only PhonePeInitException turns into false; any other exception reaches the caller.
        return try {
            // Logging is configured first, so the init log lines below already follow
            // enableLogging.
            Logger.config = LoggerConfig(enableLogging)
            Logger.i("InitHandler", "initializing SDK with mid = $merchantId, env = $phonePeEnvironment", null)

            val objectFactory = ObjectFactory(context)
            SdkCore.objectFactory = objectFactory
            // Clearing the shared store after SdkCore.objectFactory is set means a repeated init
            // starts from an empty store; values from an earlier merchant or environment never
            // leak into this one.
            ObjectFactory.store.objects.clear()
            // Runs after the clear, so whatever it stores survives; the log line below reads
            // "flowId" back from the store.
            SdkCore.init(objectFactory, flowId)
            // These puts come after the clear, otherwise they would be wiped; the INIT event below
            // reads them straight back from the store.
            ObjectFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
            // Stored as the enum itself, because the INIT event casts it back to
            // PhonePeEnvironment.
            ObjectFactory.put("merchantSdkEnv", phonePeEnvironment)
            // appId may be null, and the INIT event then reports it as "".
            ObjectFactory.put("com.valdano.android.sdk.AppId", appId)
            Logger.i("InitHandler", "SDK initialized, flow id = ${ObjectFactory.get("flowId") as String? ?: ""}", null)
            AnalyticsInitializer.trackEvent(
                event = AnalyticsEvent.INIT,
                params = mapOf(
                    "manifestMerchantId" to (ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String? ?: ""),
                    "manifestAppId" to (ObjectFactory.get("com.valdano.android.sdk.AppId") as String? ?: ""),
                    "sdkEnvKey" to ((ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment).name
                        ?: PhonePeEnvironment.RELEASE.toString())
                )
            )
            // The init sync runs on an IO coroutine that is never awaited, so init returns true
            // before it finishes and a failure inside it does not change the result.
            CoroutineScope(Dispatchers.IO).launch {
                InitSyncWorker().run()
            }
            // The sync config is registered after the init sync has been launched, so that worker
            // may start before SYNC_CONFIG is present.
            SdkCore.registerConfig(objectFactory, ConfigKeys.SYNC_CONFIG, SyncConfig.DEFAULT)
            // Event sync at init runs only for a non-null, non-empty appId; null and "" both take
            // the logging branch.
            if (!appId.isNullOrEmpty()) {
                CoroutineScope(Dispatchers.IO).launch {
                    EventSyncWorker().run()
                }
            } else {
                Logger.i("InitHandler", "not syncing events in init", null)
            }
            true
        } catch (e: PhonePeInitException) {
            Logger.e("InitHandler", "unable to init sdk : ${e.message}")
            false
        }
    }

    /**
     * Launch [TransactionRequest] with its payment mode.
     *
     * @param activity intent launching activity
     * @param request TransactionRequest to be set.
     * @param requestCode request code for onActivityResult of the calling activity.
     */
    @JvmStatic
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: TransactionRequest,
        requestCode: Int,
    ) {
        Logger.i("PhonePeKt", "starting transaction with request = $request", null)
        // Reads the factory created by init; the @Throws declaration indicates
        // PhonePeInitException is the expected outcome when init has not run.
        val objectFactory = SdkCore.getObjectFactory()
        // The token is stored before the event sync is launched and before the activity starts, so
        // both can read it from the store.
        ObjectFactory.put("KEY_PRIMER_TOKEN", request.token)

        // This event sync is never awaited, so the activity starts without waiting for it.
        CoroutineScope(Dispatchers.IO).launch {
            EventSyncWorker().run()
        }

        val agent = B2bPgV2Impl()

        val instrument: InstrumentType? = getInstrumentType(request.paymentMode)
        val paymentModeType = request.paymentMode.type
        // The payment is reported before the intent is built and before the activity starts.
        with(PaymentReporter) { agent.reportPayment(
            objectFactory = objectFactory,
            orderId = request.orderId,
            packageName = getAppId(request.paymentMode, objectFactory),
            paymentModeType = paymentModeType.name,
            merchantRequest = request.toString(),
            sdkApiName = AnalyticsEvent.PG_PAY_V2,
            instrumentType = instrument
        ) }
        Logger.i("B2bPgV2Impl", "preparing intent", null)

        // Carries the token, the payment mode's JSON and its type name to the SDK activity.
        val paymentRequest = PaymentRequest(
            token = request.token,
            paymentModeJsonString = request.paymentMode.jsonRepresentation.toString(),
            paymentModeType = request.paymentMode.type.name,
            headers = request.headers
        )
        val bundle = Bundle().apply {
            putParcelable("data_factory", objectFactory)
            putParcelable("request", paymentRequest)
            // getAppId is evaluated a second time here; for PPE intent the resolver is called
            // again rather than reusing the reported value.
            putString("openIntentWithApp", getAppId(request.paymentMode, objectFactory))
            // Here this is "B2bPgV2Impl", and in the primitive overload it is "B2bPgV2SimpleImpl".
            putString("KEY_B2B_PG_FLOW", agent::class.java.simpleName)
        }
        Intent(activity, B2bPgActivity::class.java).apply {
            putExtras(bundle)
            // CLEAR_TOP with SINGLE_TOP reuses a B2bPgActivity already on the back stack instead
            // of stacking a second payment screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }.also {
            Logger.i("PhonePeKt", "starting activity with $requestCode request code", null)
            // The result reaches the calling activity's onActivityResult under this requestCode.
            activity.startActivityForResult(it, requestCode)
        }
    }

    /**
     * Launch [com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest] directly.
     *
     * @param activity intent launching activity
     * @param request TransactionRequest to be set.
     * @param requestCode request code for onActivityResult of the calling activity.
     */
    @JvmStatic
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest,
        requestCode: Int,
    ) {
        Logger.i("PhonePeKt", "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}", null)
        val objectFactory = SdkCore.getObjectFactory()
        ObjectFactory.put("KEY_PRIMER_TOKEN", request.token)

        CoroutineScope(Dispatchers.IO).launch {
            EventSyncWorker().run()
        }

        // we will always use simple impl
        val agent = B2bPgV2SimpleImpl()

        // Passing null always yields a null instrument for this request type.
        val instrument: InstrumentType? = getInstrumentType(paymentMode = null)
        // Yields "" when the JSON cannot be parsed or has no paymentMode object, so the report and
        // the request may carry an empty type.
        val paymentModeType = extractPaymentModeTypeFromJSON(request.requestJSON)
        with(PaymentReporter) { agent.reportPayment(
            objectFactory = objectFactory,
            orderId = request.orderId,
            packageName = request.targetAppPackageName,
            paymentModeType = paymentModeType,
            merchantRequest = request.toString(),
            sdkApiName = AnalyticsEvent.PG_PAY_V2_SIMPLE,
            instrumentType = instrument
        ) }
        Logger.i("B2bPgV2SimpleImpl", "preparing intent", null)

        // The type is parsed a second time rather than reusing the value above; the same input
        // gives the same string.
        val paymentRequest = PaymentRequest(
            token = request.token,
            paymentModeJsonString = extractPaymentModeJSONStringFromRequest(request.requestJSON),
            paymentModeType = extractPaymentModeTypeFromJSON(request.requestJSON),
            headers = request.headers
        )
        val bundle = Bundle().apply {
            putParcelable("data_factory", objectFactory)
            putParcelable("request", paymentRequest)
            // The package comes straight from the request with no resolution, unlike the PPE path
            // of the other overload.
            putString("openIntentWithApp", request.targetAppPackageName)
            putString("KEY_B2B_PG_FLOW", agent::class.java.simpleName)
        }
        Intent(activity, B2bPgActivity::class.java).apply {
            putExtras(bundle)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }.also {
            Logger.i("PhonePeKt", "starting activity with $requestCode request code", null)
            activity.startActivityForResult(it, requestCode)
        }
    }

    /**
     * Launch [TransactionRequest] with checkout page.
     * The payment mode is fixed to be [PayPagePaymentMode] for this,
     * and hence we generate a transaction request within this method itself.
     * @param activity intent launching activity
     * @param token checkout page token.
     * @param orderId checkout page order id.
     * @param requestCode request code for onActivityResult of the calling activity.
     */
    @JvmStatic
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun startCheckoutPage(
        activity: Activity,
        token: String,
        orderId: String,
        requestCode: Int,
    ) {
        // Pay page mode gives a null instrument and a null target app, so the checkout launches
        // without a preset app.
        TransactionRequest(
            token = token,
            orderId = orderId,
            paymentMode = PayPagePaymentMode
        ).apply {
            // Delegating here gives the checkout the same token storage, event sync, PG_PAY_V2
            // report and intent flags as any other transaction.
            startTransaction(activity, this, requestCode)
        }
    }

    /**
     * Takes Any? so the primitive request can pass null and get no instrument.
     */
    private fun getInstrumentType(paymentMode: Any?): InstrumentType? {
        // A UPI intent gives UPI_DIRECT and a PPE intent gives the instrument it selected; any
        // other mode, including the pay page and null, gives null.
        return when (paymentMode) {
            is UpiIntentPaymentMode -> InstrumentType.UPI_DIRECT
            is PpeIntentPaymentMode -> paymentMode.getSelectedInstrumentForEvents()
            else -> null
        }
    }

    private fun getAppId(paymentMode: Any?, objectFactory: ObjectFactory): String? {
        // For a UPI intent this is the target app chosen in the request; for a PPE intent the
        // package is resolved from the factory.
        return when (paymentMode) {
            is UpiIntentPaymentMode -> paymentMode.targetApp
            is PpeIntentPaymentMode -> AppInfoProvider.resolveAppId(objectFactory)
            else -> null
        }
    }

    // Falls back to an empty type when the request JSON cannot be read.
    private fun extractPaymentModeTypeFromJSON(requestJSON: String): String {
        // Stays "" when parsing fails below.
        var paymentModeTypeStr = ""
        try {
            // If "paymentMode" is missing, optJSONObject returns null and the chained call throws
            // a NullPointerException, which the catch below turns into "".
            paymentModeTypeStr = JSONObject(requestJSON).optJSONObject("paymentMode").optString("type", "")
        } catch (e: Exception) {
            Logger.e("B2bPgV2SimpleImpl", "error while extracting payment mode type from json req : ${e.message}")
        }
        // Runs even after a failure, in which case it logs the empty type.
        Logger.i("B2bPgV2SimpleImpl", "extracted paymentModeType = $paymentModeTypeStr", null)
        return paymentModeTypeStr
    }

    private fun extractPaymentModeJSONStringFromRequest(request: String): String {
        return try {
            // Returns the paymentMode value as a string: for {"paymentMode":{"type":"X"}} this is
            // the nested object's JSON text. A missing key or unparseable input gives "".
            JSONObject(request).optString("paymentMode", "")
        } catch (e: Exception) {
            Logger.e("B2bPgV2SimpleImpl", "error while extracting payment mode from json req : ${e.message}")
            ""
        }
    }
}
