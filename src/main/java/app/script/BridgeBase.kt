package app.script

/**
 * An action for the web page; [type] tells the kinds apart.
 */
open class BridgeBase(val type: Int)
