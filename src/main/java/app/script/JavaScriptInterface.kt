/*
 * Holds a JavaScript string and constructs BridgeBase with the argument 0.
 */
package app.script

class JavaScriptInterface(val javaScript: String) : BridgeBase(0)
