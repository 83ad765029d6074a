/*
 * Payload whose dataForSdk JSON object is turned into SdkData through a string round trip, with a
 * default SdkData used when the object is absent.
 */
package app.sdkdata

import model.BasePayload
import model.JsonMap
import org.json.JSONObject

class SdkDataPayload : BasePayload() {
    var contents: ArrayList<InstrumentItem>? = null

    fun getDataForSdk(): SdkData {
        val dataString: Any = get("dataForSdk") as JSONObject? ?: SdkData()
        return JsonMap.fromJsonString(dataString.toString(), objectFactory, SdkData::class.java)
    }
}
