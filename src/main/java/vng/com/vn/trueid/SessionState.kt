/*
 * Holds the current verification session as process-wide mutable fields in the companion, which
 * other classes write during the flow. buildResult and buildNfcResult copy those fields into
 * result objects. reset clears every field, removes the stored and cached access tokens, and
 * rebuilds TrueIdClient.systemParams from device data.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.os.Build
import org.jmrtd.lds.icao.MRZInfo
import vng.com.vn.trueid.models.NfcInfo
import vng.com.vn.trueid.models.NfcResult
import vng.com.vn.trueid.models.Person
import vng.com.vn.trueid.models.RawImage
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.utils.Helpers

/**
 * Để lưu các thông tin, kết quả vào session
 */
class SessionState {

    companion object SessionManager {

        /**
         * Builds the result from the fields as they are at call time, so call it after the person,
         * images, extraParams, livenessPassed and nfcInfo are set. Fields not yet set go in as
         * null or false.
         */
        fun buildResult(): VerificationResult {
            SessionState.verificationResult = null
            var rawImage: RawImage =
                RawImage(
                    faceImage,
                    documentImage,
                    portraitImage
                )
            SessionState.verificationResult =
                VerificationResult(
                    idInfo = person,
                    ekycResult = extraParams,
                    livenessCheck = livenessPassed,
                    nfcInfo = nfcInfo,
                    rawImage = rawImage
                )
            return SessionState.verificationResult!!
        }

        /**
         * When no error is recorded, the code and message come from TrueError(0).
         */
        fun buildNfcResult(): NfcResult {
            return NfcResult(
                nfcInfo,
                lastError?.code ?: TrueError(0).code,
                lastError?.message ?: TrueError(0).message
            )

        }

        fun reset() {
            faceImage = null
            documentNumber = null
            ocrSessionId = null
            documentImage = null
            portraitImage = null
            sessionId = null
            selfieToken = null
            lastError = null

            person = null

            token = ""
            retryCount = 0
            livenessMode = LivenessDetectionMode.None
            livenessPassed = false

            extraParams = null
            verificationResult = null
            nfcInfo = null
            mrzInfo = null

            // The ACCESS_TOKEN entry is removed from the preferences and the in-memory cached
            // token is cleared, so no copy of the old token survives reset.
            val editor = Helpers.prefs.edit()
            editor.remove("ACCESS_TOKEN")
            editor.apply()
            editor.commit()

            TrueIdClient.AccessToken.cachedToken = null

            // systemParams is replaced whole, so any key added since the last reset is dropped.
            // user_id is added only when TrueFace.userId is not empty.
            TrueIdClient.systemParams = mapOf(
                "platform" to "android",
                "os_version" to Build.VERSION.SDK_INT.toString(),
                "device_id" to Helpers.deviceId,
                "app_version" to Helpers.appVersion
            )

            if (TrueFace.userId.isNotEmpty()) {
                TrueIdClient.systemParams = TrueIdClient.systemParams.plus("user_id" to TrueFace.userId)
            }

            Helpers.logDebug("systemParams:", TrueIdClient.systemParams)
        }

        var mrzInfo: MRZInfo? = null

        var nfcInfo: NfcInfo? = null

        var lastError: TrueError? = null

        var person: Person? = null

        var faceImage: Bitmap? = null
        var portraitImage: Bitmap? = null
        var documentImage: Bitmap? = null


        var sessionId: String? = null
        var documentNumber: String? = null
        var ocrSessionId: String? = null
        var selfieToken: String? = null

        var retryCount: Int = 0
        /**
         * token resets to an empty string, not null.
         */
        var token: String = ""
        var livenessMode = LivenessDetectionMode.None
        var livenessPassed = false

        var extraParams: Map<String, Any>? = null

        var verificationResult: VerificationResult? = null
    }
}
