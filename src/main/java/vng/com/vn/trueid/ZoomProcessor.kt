/*
 * Launches a FaceTec liveness session as soon as it is constructed, then handles the session
 * result the SDK hands back. A session that did not complete successfully cancels the pending
 * "APIRequest"-tagged HTTP calls and the SDK callback. A completed session is packed into a JSON
 * body and posted to the liveness endpoint. The upload reports progress to the SDK's progress bar,
 * and LivenessResponseCallback either passes the returned blob to the SDK or cancels. tryCount and
 * proceeded are written back onto the processor by that response callback.
 */
package vng.com.vn.trueid

import android.content.Context

import com.facetec.sdk.FaceTecFaceScanProcessor
import com.facetec.sdk.FaceTecFaceScanResultCallback
import com.facetec.sdk.FaceTecSDK
import com.facetec.sdk.FaceTecSessionActivity
import com.facetec.sdk.FaceTecSessionResult
import com.facetec.sdk.FaceTecSessionStatus
import com.facetec.sdk.FaceTecCustomization

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import vng.com.vn.trueid.networks.ApiClient
import vng.com.vn.trueid.utils.Helpers

class ZoomProcessor(
    sessionToken: String,
    context: Context,
    @JvmField val livenessCallback: LivenessCallback
) :
    FaceScanBase(),
    FaceTecFaceScanProcessor {
    /**
     * The SDK calls this once per scan and waits; every path must end in cancel() or an enqueued
     * request whose callback later calls cancel() or proceedToNextStep().
     */
    override fun processSessionWhileFaceTecSDKWaits(
        sessionResult: FaceTecSessionResult,
        faceScanResultCallback: FaceTecFaceScanResultCallback
    ) {
        // Forwarded before the status check, so the listener sees the result of every session,
        // including unsuccessful ones.
        this.livenessCallback.onSessionResult(sessionResult)

        if (sessionResult.status != FaceTecSessionStatus.SESSION_COMPLETED_SUCCESSFULLY) {
            // The shared client is created on demand so its dispatcher can be inspected for calls
            // to cancel.
            if (ApiClient.client == null) {
                ApiClient.client =
                    ApiClient.clientFactory.createBuilder("").build()
            }
            val client: OkHttpClient? = ApiClient.client

            // Queued and running calls are walked separately because the dispatcher lists them
            // apart; only requests tagged "APIRequest" are cancelled.
            for (call: Call in client!!.dispatcher.queuedCalls()) {
                if (call.request().tag() == "APIRequest")
                    call.cancel()
            }

            for (call: Call in client.dispatcher.runningCalls()) {
                if (call.request().tag() == "APIRequest")
                    call.cancel()
            }

            faceScanResultCallback.cancel()
            return
        }

        // Get the required values from FaceTecSessionResult and create the JSON Payload to send to the Server.
        val parameters = JSONObject()
        // Only JSONException is caught; on it the error is logged and the request is still built
        // with whatever fields were put before the failure.
        try {
            parameters.put(
                "faceScan",
                sessionResult.faceScanBase64
            )               // Set the 3D FaceScan.
            parameters.put(
                "auditTrailImage",
                sessionResult.auditTrailCompressedBase64[0]
            )         // Set one of the Audit Trail images.
            parameters.put(
                "lowQualityAuditTrailImage",
                sessionResult.lowQualityAuditTrailCompressedBase64[0]
            )   // Set one of the Low-Quality Audit Trail images.

            // Every configHeader entry is copied into the body after the scan fields, so a key
            // with the same name replaces that scan field.
            if ((TrueID.configHeader.length()) > 0) {
                for (key in TrueID.configHeader.keys()) {
                    parameters.put(key, TrueID.configHeader.optString(key))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Helpers.logDebug("Exception raised while attempting to create JSON payload for upload.")
        }

        // Build the request to perform the Liveness Check.
        val requestBuilder = Request.Builder().url("${FaceTecCustomizationBuilder.zoomServerBaseUrl}/liveness-3d")
            .header("Content-Type", "application/json")
            .header("X-Device-Key", TrueID.configInfo.zoomLicenseKey)
            .header("User-Agent", FaceTecSDK.createFaceTecAPIUserAgentString(sessionResult.sessionId))
            .header(
                "X-User-Agent",
                FaceTecSDK.createFaceTecAPIUserAgentString(sessionResult.sessionId)
            )
            .header("clientid", TrueID.configInfo.appId)
            .header("requestid", TrueIdClient.api.requestId)
            .header(
                "authorization",
                TrueIdClient.AccessToken.getCachedToken()?.let {
                    // A cached token with a non-empty accessToken wins; an empty one, or no cached
                    // token, falls back to TrueID.accessToken.
                    if (it.accessToken.isNotEmpty())
                        "Bearer ${it.accessToken}"
                    else
                        "Bearer ${TrueID.accessToken}"
                } ?: "Bearer ${TrueID.accessToken}"
            )
            .post(
                ProgressRequestBody(
                    RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), parameters.toString()),
                    UploadProgressListener(faceScanResultCallback)
                )
            )

        // This is checked again because on the success path the client may not have been created
        // yet.
        if (ApiClient.client == null) {
            ApiClient.client =
                ApiClient.clientFactory.createBuilder("").build()
        }
        ApiClient.client?.newCall(requestBuilder.build())
            ?.enqueue(LivenessResponseCallback(faceScanResultCallback, this))
    }

    /*
     * Reports the upload progress to the FaceTec progress bar.
     */
    class UploadProgressListener(private val callback: FaceTecFaceScanResultCallback) :
        ProgressRequestBody.ProgressListener {
        /**
         * Progress is a fraction, not a percentage: 512 bytes written of 2048 gives 0.25.
         */
        override fun onProgress(bytesWritten: Long, contentLength: Long) {
            val uploadProgressPercent = bytesWritten.toFloat() / contentLength.toFloat()
            callback.uploadProgress(uploadProgressPercent)
        }
    }

    /*
     * Handles the liveness response. The response is expected to contain a Boolean "wasProcessed"
     * and a String "scanResultBlob"; when processed, the blob is passed back to the SDK via the
     * callback's proceedToNextStep(), otherwise the session is cancelled.
     */
    class LivenessResponseCallback(
        private val callback: FaceTecFaceScanResultCallback,
        private val processor: ZoomProcessor
    ) : Callback {
        /**
         * Any network failure ends the SDK session by cancelling it.
         */
        override fun onFailure(call: Call, e: IOException) {
            Helpers.logDebug("Exception raised while attempting HTTPS call.")
            callback.cancel()
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read fully into a string before it is closed.
            val responseString = response.body!!.string()
            response.body!!.close()
            try {
                val responseJSON = JSONObject(responseString)
                val wasProcessed = responseJSON.getBoolean("wasProcessed")
                val scanResultBlob = responseJSON.getString("scanResultBlob")
                // tryCount is raised only after both "wasProcessed" and "scanResultBlob" parse. A
                // missing field throws JSONException and cancels the session without counting.
                processor.tryCount++
                if (wasProcessed) {
                    // Custom success message.
                    FaceTecCustomization.overrideResultScreenSuccessMessage =
                        Helpers.resources.getString(R.string.true_liveness_confirmed)
                    // The success message must be set before proceedToNextStep so that the result
                    // screen shows it. proceeded keeps whatever value proceedToNextStep returns.
                    processor.proceeded = callback.proceedToNextStep(scanResultBlob)
                } else {
                    callback.cancel()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Helpers.logDebug("Exception raised while attempting to parse JSON result.")
                callback.cancel()
            } finally {
                // Runs on every parsed or failed response, so the current count is logged even
                // after a cancel.
                Helpers.logError("Try count : " + processor.tryCount)
            }
        }
    }

    @JvmField
    var proceeded = false
    @JvmField
    var tryCount = 0

    /**
     * Field initializers run before this block. The SDK session starts during construction, so
     * processSessionWhileFaceTecSDKWaits can only be reached after this object exists.
     */
    init {
        // Launch the FaceTec Session for 3D FaceScan Liveness Detection.
        FaceTecSessionActivity.createAndLaunchSession(context, this, sessionToken)
        tryCount = 0
    }
}
