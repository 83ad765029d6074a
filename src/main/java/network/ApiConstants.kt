/*
 * Picks the gateway API sub-path: the sandbox path in test mode, otherwise the live path.
 */
package network

import core.ObjectFactory
import core.SdkCore

object ApiConstants {
    fun getB2bPgApiSubPath(objectFactory: ObjectFactory): String =
        if (SdkCore.isTestMode(objectFactory)) "/apis/pg-sandbox" else "/apis/pg"
}
