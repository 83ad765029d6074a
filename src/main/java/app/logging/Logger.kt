package app.logging

import android.util.Log
import app.logging.settings.LoggerConfig

/**
 * Logging stays off until config is replaced with an enabled LoggerConfig, so every call through
 * logInfo is a no-op by default.
 */
object Logger {
    var config = LoggerConfig(enabled = false)

    fun logInfo(tag: String, message: String, exception: Exception?) {
        if (this.config.enabled) {
            if (exception != null) {
                // The tag is always suffixed, so filtering logcat needs the suffixed tag.
                Log.i(this.config.suffixTag(tag), message, exception)
            } else {
                Log.i(this.config.suffixTag(tag), message)
            }
        }
    }

    fun debug(tag: String, message: String) {
    }

    fun info(tag: String, message: String) {
    }

    /**
     * Forwards to debug, which has an empty body, so this emits nothing.
     */
    fun logMessage(tag: String, message: String) {
        debug(tag, message)
    }

    fun warn(tag: String, message: String) {
    }

    fun logObjectFactory(message: String) {
        logInfo("ObjectFactory", message, null)
    }
}
