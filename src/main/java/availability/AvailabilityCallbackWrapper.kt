package availability

import com.valdano.intent.sdk.api.CheckPhonePeAvailabilityCallback
import com.valdano.intent.sdk.api.PhonePe
import network.ApiCallResult
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands the availability API's answer to the merchant once. A failed call answers available, as
 * the timeout does.
 */
class AvailabilityCallbackWrapper(
    private val alreadySent: AtomicBoolean,
    private val callback: CheckPhonePeAvailabilityCallback
) : (ApiCallResult) -> Unit {

    override fun invoke(result: ApiCallResult) {
        val answer = try {
            // A failed call, a null body or a body that is not JSON all become an empty object
            // here.
            JSONObject(result.response.takeIf { result.isSuccess }.orEmpty())
        } catch (e: JSONException) {
            JSONObject()
        }
        // When a field is missing, the answer defaults to available and "SUCCESS". alreadySent is
        // passed on so that either this answer or the timeout reaches the merchant.
        PhonePe.sendAvailabilityResult(
            answer.optBoolean("available", true),
            answer.optString("responseCode", "SUCCESS"),
            alreadySent,
            callback
        )
    }
}
