/*
 * Turns a JSON reply into a token or an error for a TokenListener. Result 1 passes on the value
 * stored under the key given at construction, any other result becomes a TrueError with that code,
 * and a reply that can't be read is reported as -2. Transport errors pass straight through.
 */
package vng.com.vn.trueid

import org.json.JSONObject
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient

class CardTokenCallback(
    private val tokenKey: String,
    private val listener: TrueIdClient.TokenListener
) : ApiClient.ResponseListener {

    override fun onSuccess(jsonObject: JSONObject) {
        try {
            val result: Int = jsonObject.getInt("result")
            if (result == 1) {
                listener.onSuccess(jsonObject.getString(tokenKey))
            } else {
                listener.onError(TrueError(result))
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            listener.onError(TrueError(-2, e.message!!))
        }
    }

    override fun onError(trueError: TrueError) {
        listener.onError(trueError)
    }
}
