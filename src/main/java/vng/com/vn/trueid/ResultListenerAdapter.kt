/*
 * Adapts ApiClient.ResponseListener to TrueIdClient.JsonListener and passes errors through
 * unchanged.
 */
package vng.com.vn.trueid

import org.json.JSONObject
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient

class ResultListenerAdapter(val callback: TrueIdClient.JsonListener) :
    ApiClient.ResponseListener {
    override fun onSuccess(jsonObject: JSONObject) {
        // If the callback's onJson throws, the exception is reported to onError as a TrueError
        // with code -1 and the exception text.
        try {
            callback.onJson(jsonObject)
        } catch (ex: Exception) {
            ex.printStackTrace()
            callback.onError(TrueError(-1, ex.toString()))
        }
    }

    override fun onError(error: TrueError) {
        callback.onError(error)
    }
}
