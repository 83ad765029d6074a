package app.network

/**
 * The hosts the SDK calls. The system property [BASE_URL_PROPERTY] replaces every host's base URL,
 * so a run can point the SDK at a gateway on its own machine.
 */
enum class ApiHost(private val defaultUrl: String) {
    PRODUCTION("https://api.valdano.com"),
    STAGE("https://api-stage.valdano.com"),
    SIMULATOR_UAT("https://api-sim-uat.valdano.com"),
    SIMULATOR_STAGE("https://api-sim-stage.valdano.com"),
    API_STAGE("https://apis-stage.valdano.com"),
    API_PRODUCTION("https://apis.valdano.com");

    /**
     * The property is read on every access, so setting it redirects later calls, and all hosts
     * then share that one URL.
     */
    val url: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: defaultUrl

    /**
     * Always the same value as url.
     */
    val baseUrl: String
        get() = url

    companion object {
        const val BASE_URL_PROPERTY = "com.valdano.intent.sdk.baseUrl"
    }
}
