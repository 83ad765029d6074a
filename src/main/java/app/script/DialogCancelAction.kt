/*
 * The one shared dialog-cancel action for the page, with bridge type 2.
 */
package app.script

object DialogCancelAction : BridgeBase(2)
