/*
 * Holds the outcome of a verification session and serializes it to a map or JSON. Defaults are
 * read from SessionState.lastError when an instance is built, so that error must be set before
 * construction.
 */
package vng.com.vn.trueid.models

import org.json.JSONObject
import vng.com.vn.trueid.SessionState
import vng.com.vn.trueid.TrueID
import vng.com.vn.trueid.TrueIdClient

/**
 * With no lastError, code and message come from TrueError(0), and clientID and requestId stay
 * null. The app id is filled only when lastError's code is 1.
 */
data class VerificationResult(
    var code: Int = SessionState.lastError?.code ?: TrueError(0).code,
    var errorMesssage: String = SessionState.lastError?.message ?: TrueError(0).message,
    var clientID: String? = if(SessionState.lastError?.code != 1) null else TrueID.configInfo.appId,
    var requestId: String? = if(SessionState.lastError == null) null else TrueIdClient.api.requestId,
    var idInfo: Person? = null,
    var ekycResult: Map<String, Any>? = null,
    var decision: Decision? = null,
    var faceMatching: FaceMatching? = null,
    var livenessCheck: Boolean?,
    var nfcInfo: NfcInfo?,
    var nfcStatus: Int = NFCStatus.IGNORED.state,
    var rawImage: RawImage? = null,
) {
    fun toJson(): JSONObject {
        // Wraps toMap, so the keys match it exactly.
        return JSONObject(this.toMap())
    }

    fun toMap(): Map<String, Any?> {
        // Any code other than 1 yields only code and message. Code 1 yields every field: null
        // ekycResult becomes an empty map, and clientID is written under key "clientId".
        return if(code != 1) mapOf<String, Any?>(
            "code" to code,
            "errorMesssage" to errorMesssage
        )
        else mapOf (
            "idInfo" to idInfo?.toMap(),
            "ekycResult" to (ekycResult ?: mapOf()),
            "code" to code,
            "errorMesssage" to errorMesssage,
            "clientId" to clientID,
            "requestId" to requestId,
            "rawImage" to rawImage?.toMap(),
            "decision" to decision?.toMap(),
            "faceMatching" to faceMatching?.toMap(),
            "nfcInfo" to nfcInfo?.toMap(),
            "livenessCheck" to livenessCheck,
            "nfcStatus" to nfcStatus
        )
    }
}
