/*
 * A JsonMap subclass that adds no members of its own.
 */
package app.sdkdata

import model.JsonMap

class SdkData : JsonMap()
