/*
 * Reads the reply that starts a session. Result 1 yields the "request_id" string and, when
 * present, stores the "config" object as TrueID.configLiveness; any other result becomes a
 * TrueError with that code. Transport errors go to the listener unchanged.
 */
package vng.com.vn.trueid

import org.json.JSONObject
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient

class RequestIdCallback(
    private val listener: TrueIdClient.TokenListener
) : ApiClient.ResponseListener {

    override fun onSuccess(jsonObject: JSONObject) {
        try {
            val result: Int = jsonObject.getInt("result")
            if (result == 1) {
                // Stored before the listener runs, so the listener sees the new config. A missing
                // or null "config" keeps the previous one.
                if (jsonObject.has("config") && !jsonObject.isNull("config")) {
                    val config = jsonObject.getJSONObject("config")
                    TrueID.configLiveness = config
                }
                listener.onSuccess(jsonObject.getString("request_id"))
            } else {
                listener.onError(TrueError(result))
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // A reply that can't be read is reported as -1, so the caller isn't left waiting.
            listener.onError(TrueError(-1, e.message ?: ""))
        }
    }

    override fun onError(trueError: TrueError) {
        listener.onError(trueError)
    }
}
