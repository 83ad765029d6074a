/*
 * Tracks SDK events and merchant callback events through the factory's EventTracker. It also
 * starts a sync of stored events on the IO dispatcher. Both typed helpers go through sendEvent,
 * which attaches the optional params to each event before tracking it.
 */
package utils

import analytics.AnalyticsEvent
import app.logging.Logger
import core.EventSyncWorker
import core.EventTracker
import core.SdkCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

enum class MerchantCallbackName {
    ON_CONSENT_GIVEN,
    ON_CONSENT_NOT_GIVEN,
    ON_INSTRUMENTS_READY,
    SHOW_LINK_BUTTON,
    HIDE_LINK_BUTTON
}

/**
 * Sends the events kept so far, when the SDK is initialised.
 */
fun initAnalytics() {
    // Before SDK init this call does nothing, and it does not retry later.
    if (SdkCore.isInitialized()) {
        // The scope is not kept, so this launched sync cannot be cancelled from here.
        CoroutineScope(Dispatchers.IO).launch { EventSyncWorker().run() }
    }
}

/**
 * Tracks an event; failures are only logged.
 */
fun sendEvent(name: String, params: Map<String, Any?>? = null) {
    try {
        // Any exception from the lookup, event creation or tracking is caught below, so the caller
        // never sees it.
        val eventTracker = SdkCore.getObjectFactory().get(EventTracker::class.java)
        val event = eventTracker.createEvent(name)
        // A null params map adds nothing; a null value is passed to put as it is.
        params?.forEach { (key, value) -> event.put(key, value) }
        eventTracker.track(event)
    } catch (e: Exception) {
        Logger.error("EventDebug", "error in send event")
    }
}

fun sendSdkEvent(event: AnalyticsEvent, params: Map<String, Any?>? = null) = sendEvent(event.name, params)

/**
 * The enum constant's name is the event name, so ON_CONSENT_GIVEN is tracked as
 * "ON_CONSENT_GIVEN".
 */
fun sendMerchantCallbackEvent(callbackName: MerchantCallbackName, params: Map<String, Any?>? = null) =
    sendEvent(callbackName.name, params)
