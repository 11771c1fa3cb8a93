/*
 * Passes parsed JSON responses to a JsonListener. Any exception thrown by onJson is caught and
 * sent to the same listener's onError as code -1 with the exception text, and network errors are
 * passed on unchanged.
 */
package vng.com.vn.trueid

import org.json.JSONObject
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient

class ResponseForwarder(private val jsonListener: TrueIdClient.JsonListener) : ApiClient.ResponseListener {

    override fun onSuccess(jsonObject: JSONObject) {
        try {
            jsonListener.onJson(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
            jsonListener.onError(TrueError(-1, e.toString()))
        }
    }

    override fun onError(error: TrueError) {
        jsonListener.onError(error)
    }
}
