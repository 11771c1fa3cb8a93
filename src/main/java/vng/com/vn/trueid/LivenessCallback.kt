/*
 * A single-method callback interface, and the session result it gets is never null.
 */
package vng.com.vn.trueid

import com.facetec.sdk.FaceTecSessionResult

/**
 * Gets every liveness session result that ZoomProcessor receives.
 */
interface LivenessCallback {
    fun onSessionResult(sessionResult: FaceTecSessionResult)
}
