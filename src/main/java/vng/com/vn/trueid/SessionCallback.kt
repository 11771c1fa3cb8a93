/*
 * Handles the OkHttp result of a session request and reports a data string or null to a
 * FaceTecStartListener. Network failures, unparseable JSON, and missing or short data all report
 * null.
 */
package vng.com.vn.trueid

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import vng.com.vn.trueid.utils.Helpers

class SessionCallback(private val callback: FaceTecStartListener) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Helpers.logDebug("Exception raised while attempting HTTPS call.")

        // Cancelled calls still report null but skip the second log message.
        if (e.message != "Canceled") {
            Helpers.logDebug("Session could not be started due to an unexpected issue during the network request.")
        }
        callback.onResult(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // The whole body is read into a string before parsing, because string() consumes it and it
        // can't be read again.
        val responseString = response.body!!.string()
        response.body!!.close()
        try {
            val responseJSON = JSONObject(responseString)
            // Only a data value longer than 100 characters is passed on; a value of 100 characters
            // or fewer, or no value at all, reports null.
            if (responseJSON.has("data") && responseJSON.getString("data").length > 100) {
                callback.onResult(responseJSON.getString("data"))
            } else {
                Helpers.logDebug("can not find the key")
                callback.onResult(null)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onResult(null)
        }
    }
}
