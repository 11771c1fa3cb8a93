/*
 * Turns an ID-card API response into a token callback. A result of 1 means success: details from
 * the optional "id_type" object are saved into SessionState, then "id_card_token" is passed on.
 * Any other result, or any parsing failure, is reported as a TrueError instead.
 */
package vng.com.vn.trueid

import org.json.JSONObject
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient

class IdCardResultParser(private val listener: TrueIdClient.TokenListener) : ApiClient.ResponseListener {

    override fun onSuccess(jsonObject: JSONObject) {
        try {
            val result = jsonObject.getInt("result")
            if (result == 1) {
                if (jsonObject.has("attributes") && !jsonObject.isNull("attributes")) {
                    val attributes = jsonObject.getJSONObject("attributes")
                    if (attributes.has("id_type") && !attributes.isNull("id_type")) {
                        val idType = attributes.getJSONObject("id_type")
                        SessionState.let {
                            // Stored before the 999 check, so it is set on that path too.
                            SessionState.retryCount = idType.getInt("type")
                            // Type 999 ends with error -3, and onSuccess is never called.
                            if (idType.getInt("type") == 999) {
                                listener.onError(TrueError(-3))
                                return
                            }
                            val name = idType.getString("name")
                            it.token = name

                            if (idType.getInt("type") == 5) {
                                it.token = "CCCD"
                            }
                        }
                    }
                }
                // Reached even when attributes or id_type is missing. A missing "id_card_token"
                // throws and becomes error -2.
                listener.onSuccess(jsonObject.getString("id_card_token"))

            } else {
                listener.onError(TrueError(result))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onError(TrueError(-2, e.message as String))
        }
    }

    override fun onError(error: TrueError) {
        listener.onError(error)
    }
}
