/*
 * Handles the reply to a session-token request. A JSON body holding sessionToken passes that
 * string to the listener. A network failure, a missing key or unparsable JSON is only logged, so
 * the listener hears nothing in those cases.
 */
package vng.com.vn.trueid

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import vng.com.vn.trueid.utils.Helpers

class SessionTokenCallback(listener: SessionListener) : Callback {
    private var listener: SessionListener

    init {
        this.listener = listener
    }

    /**
     * Logs only, since SessionListener has no failure method, so a caller waiting on
     * onSessionToken gets no callback here.
     */
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Helpers.logDebug("FaceTecSDK", "Exception raised while attempting HTTPS call.")
        // OkHttp fails a cancelled call with the message "Canceled", so only other failures log
        // the session-start message.
        if (e.message != "Canceled") {
            Helpers.logDebug("Session could not be started due to an unexpected issue during the network request.")
        }
    }

    /**
     * OkHttp calls this on a background thread, so onSessionToken also runs off the main thread.
     */
    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so its text is kept before the body is closed.
        val responseString = response.body!!.string()
        response.body!!.close()
        // Stays empty unless the key is present, and only an assigned value is ever passed on.
        var sessionToken = ""
        try {
            val responseJSON = JSONObject(responseString)
            // Only a response carrying sessionToken reaches the listener; a missing key or an
            // unparsable body is just logged.
            if (responseJSON.has("sessionToken")) {
                sessionToken = responseJSON.getString("sessionToken")
                listener.onSessionToken(sessionToken)
            } else {
                Helpers.logDebug("Session could not be started due to an unexpected issue during the network request.")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Helpers.logDebug("Exception raised while attempting to parse JSON result.")
            Helpers.logDebug("Session could not be started due to an unexpected issue during the network request.")
        }
    }
}
