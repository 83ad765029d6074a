/*
 * The one shared back-press action for the page, with bridge type 1.
 */
package app.script

object BackPressedAction : BridgeBase(1)
