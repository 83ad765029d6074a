/*
 * Routes the debug, info and error paths to android.util.Log only while config.enabled is true,
 * passing each tag through config.suffixTag first. The short names (d, i, e) and alternate names
 * (info, logError, logMessage, logObjectFactory) all forward to logInfo, debug or error, so a
 * change to those three reaches every alias.
 */
package app.logging

import android.util.Log
import app.logging.settings.LoggerConfig

object Logger {
    /**
     * Starts disabled, so nothing reaches logcat until a caller assigns a config whose enabled
     * flag is true.
     */
    var config = LoggerConfig(enabled = false)

    fun logInfo(tag: String, message: String, exception: Exception? = null) {
        if (this.config.enabled) {
            // The three-argument Log.i is used only when an exception is given, so its stack trace
            // gets appended.
            if (exception != null) {
                Log.i(this.config.suffixTag(tag), message, exception)
            } else {
                Log.i(this.config.suffixTag(tag), message)
            }
        }
    }

    fun debug(tag: String, message: String) {
        if (this.config.enabled) Log.d(this.config.suffixTag(tag), message)
    }

    fun info(tag: String, message: String) = logInfo(tag, message)

    fun error(tag: String, message: String) {
        if (this.config.enabled) Log.e(this.config.suffixTag(tag), message)
    }

    fun d(tag: String, message: String) = debug(tag, message)

    fun i(tag: String, message: String, exception: Exception? = null) = logInfo(tag, message, exception)

    fun e(tag: String, message: String) = error(tag, message)

    fun logError(tag: String, message: String) = error(tag, message)

    fun sendEvent(name: String, data: Map<String, Any?>) = utils.sendEvent(name, data)

    /**
     * Forwards to debug.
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
