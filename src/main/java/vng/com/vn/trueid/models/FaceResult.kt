/*
 * Holds a face check outcome whose defaults come from the last error in SessionState, and renders
 * it as a map or JSON.
 */
package vng.com.vn.trueid.models

import org.json.JSONObject
import vng.com.vn.trueid.SessionState
import vng.com.vn.trueid.TrueID
import vng.com.vn.trueid.TrueIdClient

/**
 * Defaults are evaluated at construction; clientID is filled only when the last error code is 1,
 * and requestId only when a last error exists.
 */
data class FaceResult(
    var code: Int = SessionState.lastError?.code ?: TrueError(0).code,
    var errorMesssage: String =
        SessionState.lastError?.message ?: TrueError(0).message,

    var clientID: String? =
        if (SessionState.lastError?.code == 1) TrueID.configInfo.appId else null,
    var requestId: String? = if (SessionState.lastError == null) null else TrueIdClient.api.requestId,
    var facesdkResult :  Map<String, Any>? = null,
    var livenessCheck : Boolean?,
    var rawImage : String? = null,

    ) {
    fun toJson(): JSONObject{
         return JSONObject(this.toMap())
    }

    fun toMap(): Map<String, Any?>{

        // Any code but 1 yields just code and errorMesssage; with 1, a null facesdkResult becomes
        // an empty map and a null rawImage an empty string.
        return   if(this.code!=1){
            mapOf<String, Any?>(
                "code" to this.code,
                "errorMesssage" to  this.errorMesssage,
            )
        }

            else mapOf<String, Any?>(
                "facesdkResult" to (this.facesdkResult ?: emptyMap()),
                "code" to this.code,
                "errorMesssage" to this.errorMesssage,
                "clientId" to this.clientID,
                "requestId" to this.requestId,
                "rawImage" to (this.rawImage ?: ""),
                "livenessCheck" to this.livenessCheck
            )


    }

}
