/*
 * A BasePayload subclass that adds no members of its own.
 */
package app.payload

import model.BasePayload

class EventsBatchPayload : BasePayload()
