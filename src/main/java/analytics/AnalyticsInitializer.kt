/*
 * Forwards analytics events by name to sendEvent and errors to the logger, with a null message
 * logged as an empty string.
 */
package analytics

import app.logging.Logger
import utils.sendEvent

object AnalyticsInitializer {
    fun trackEvent(event: AnalyticsEvent, params: Map<String, Any?>?) = sendEvent(event.name, params)

    fun logError(message: String?) = Logger.error("AnalyticsInitializer", message.orEmpty())
}
