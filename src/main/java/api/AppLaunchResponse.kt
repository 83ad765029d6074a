package api

/**
 * Open [data], an intent URL, in [targetApp].
 */
class AppLaunchResponse(val data: String, val targetApp: String?) : ApiResult()
