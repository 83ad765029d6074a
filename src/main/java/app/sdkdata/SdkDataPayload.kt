package app.sdkdata

import app.payload.BasePayload
import app.payload.JsonMap
import org.json.JSONObject

internal class SdkDataPayload : BasePayload() {
    var contents: ArrayList<Any?>? = null

    fun getDataForSdk(): SdkData {
        // When "dataForSdk" is absent, a default SdkData is serialized and parsed instead, so the
        // method never returns null for a missing key.
        val dataString: Any = get("dataForSdk") as JSONObject? ?: SdkData()
        return JsonMap.fromJsonString(dataString.toString(), objectFactory, SdkData::class.java)
    }
}
