/*
 * Builds an API URL by joining the environment's host URL with a sub-path and a path.
 */
package urls

import app.network.ApiHost
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.ObjectFactory
import core.SdkCore

object UrlBuilder {
    fun buildUrl(objectFactory: ObjectFactory, subPath: String, path: String): String {
        // UAT goes to the simulator UAT host and STAGE to the API stage host. Any environment not
        // listed here maps to production.
        val host = when (SdkCore.getEnvironment(objectFactory)) {
            PhonePeEnvironment.UAT, PhonePeEnvironment.SIMULATOR_UAT -> ApiHost.SIMULATOR_UAT
            PhonePeEnvironment.STAGE, PhonePeEnvironment.API_STAGE -> ApiHost.API_STAGE
            PhonePeEnvironment.SIMULATOR_STAGE -> ApiHost.SIMULATOR_STAGE
            else -> ApiHost.API_PRODUCTION
        }
        // No separator is added, so "/apis/pg" plus "/instruments/v1/sdk/saved" are appended
        // exactly as given.
        return host.url + subPath + path
    }
}
