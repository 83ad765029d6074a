/*
 * A JsonMap base for payloads that fill their keys in init(), as DeviceContext does.
 */
package model

open class BasePayload : JsonMap()
