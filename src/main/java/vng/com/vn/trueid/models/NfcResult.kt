/*
 * Wraps an optional NfcInfo with a status code and message for export as a map or JSONObject.
 */
package vng.com.vn.trueid.models

import org.json.JSONObject
import vng.com.vn.trueid.SessionState

class NfcResult (
    var nfcInfo: NfcInfo?,
    var code: Int = SessionState.lastError?.code ?: TrueError(0).code,
    var errorMesssage: String = SessionState.lastError?.message ?: TrueError(0).message
) {
    fun toMap(): Map<String, Any?> {
        // Only code 1 nests nfcInfo as its own map; other codes store the object unconverted.
        return if (code != 1) {
            mapOf(
                "code" to code,
                "errorMesssage" to errorMesssage,
                "nfcInfo" to nfcInfo,
            )
        } else {
            mapOf(
                "code" to code,
                "errorMesssage" to errorMesssage,
                "nfcInfo" to nfcInfo?.toMap(),
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject(this.toMap())
    }
}
