// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

/** How a processor tells the SDK what became of a FaceScan. */
public interface FaceTecFaceScanResultCallback {
    void cancel();

    void uploadProgress(float progress);

    /** Returns whether the SDK accepted the scan result blob. */
    boolean proceedToNextStep(String scanResultBlob);
}
