/*
 * Only logs a debug line when back is pressed; it takes no other action.
 */
package backpress

import app.logging.Logger

class BackPressHandler {
    fun handle() = Logger.debug("BackPressHandler", "back pressed, asking to confirm")
}
