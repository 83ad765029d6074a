package json

import android.content.Intent
import org.json.JSONObject

object IntentDataParser {
    /**
     * The extras an app answered with, as JSON; null when it sent none.
     */
    @Suppress("DEPRECATION")
    fun parse(intent: Intent?): JSONObject? {
        val extras = intent?.extras?.takeIf { !it.isEmpty } ?: return null
        // Values go in as their string form; a null value leaves its key out.
        return JSONObject().apply { extras.keySet().forEach { put(it, extras.get(it)?.toString()) } }
    }
}
