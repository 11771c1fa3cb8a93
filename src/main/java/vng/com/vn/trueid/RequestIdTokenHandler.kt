/*
 * Wraps a token listener so that a request id exists before the token is handed on. If
 * systemParams already has "request_id", the token passes straight through. Otherwise the system
 * params are posted to the createrequest endpoint with the token as a Bearer header. The returned
 * id is added to systemParams, and then the original token, not the id, goes to the wrapped
 * listener. Because the id is stored, only the first successful call makes the request.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

class RequestIdTokenHandler(private val listener: TrueIdClient.TokenListener) : TrueIdClient.TokenListener {
    override fun onSuccess(token: String) {
        if (TrueIdClient.api.systemParams.containsKey("request_id")) {
            listener.onSuccess(token)
            return
        }
        Helpers.logDebug("call api get request_id")

        val headers = mutableMapOf<String, String>().apply {
            put("Content-Type", "application/json")
            put("Authorization", "Bearer $token")
            put("ClientID", TrueID.configInfo.appId)
        }

        if (TrueID.configHeader.length() > 0) {
            val it = TrueID.configHeader.keys()
            while (it.hasNext()) {
                val k = it.next()
                // put replaces existing keys, so configHeader entries override the default headers
                // above.
                headers.put(k, TrueID.configHeader.optString(k))
            }
        }

        val requestIdListener = object : TrueIdClient.TokenListener {
            override fun onSuccess(requestId: String) {
                TrueIdClient.api.systemParams = TrueIdClient.api.systemParams + mapOf("request_id" to requestId)
                listener.onSuccess(token)
            }

            override fun onError(error: TrueError) {
                listener.onError(error)
            }
        }
        val url = TrueID.configInfo.configEndPoint.createrequest
        val paramsSystem: MutableMap<String, String> = HashMap()
        paramsSystem.putAll(TrueIdClient.api.systemParams)

        TrueIdClient.networkClient.postJson(url, headers, paramsSystem, RequestIdCallback(requestIdListener))
    }

    override fun onError(error: TrueError) {
        listener.onError(error)
    }
}
