/*
 * Passes ApiClient responses on to a TrueIdClient.JsonListener. If onJson throws, the exception is
 * printed and sent to the same listener's onError with code -1.
 */
package vng.com.vn.trueid

import org.json.JSONObject
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient

internal class ApiCallbackAdapter(val callback: TrueIdClient.JsonListener) : ApiClient.ResponseListener {
    override fun onSuccess(jsonObject: JSONObject) {
        try {
            callback.onJson(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onError(TrueError(-1, e.toString()))
        }
    }

    override fun onError(error: TrueError) {
        callback.onError(error)
    }
}
