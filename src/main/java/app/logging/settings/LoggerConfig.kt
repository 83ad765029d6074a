/*
 * Appends a fixed suffix to any tag, e.g. "Net" becomes "Net_PPE".
 */
package app.logging.settings

class LoggerConfig(val enabled: Boolean) {
    fun suffixTag(tag: String): String {
        return tag + "_PPE"
    }
}
