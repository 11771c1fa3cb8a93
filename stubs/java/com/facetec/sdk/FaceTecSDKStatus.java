// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

/** What FaceTecSDK.getStatus reports. Neither value means the SDK is ready. */
public enum FaceTecSDKStatus {
    NOT_INITIALIZED,
    INITIALIZATION_REFUSED
}
