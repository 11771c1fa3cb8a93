// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

/** Receives a finished session and sends its FaceScan on. */
public interface FaceTecFaceScanProcessor {
    void processSessionWhileFaceTecSDKWaits(FaceTecSessionResult sessionResult,
            FaceTecFaceScanResultCallback faceScanResultCallback);
}
