// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

import android.content.Context;

/**
 * Entry points of the SDK. The licence check always refuses, so the SDK never becomes
 * initialised.
 */
public final class FaceTecSDK {

    private static volatile FaceTecSDKStatus status = FaceTecSDKStatus.NOT_INITIALIZED;
    private static volatile FaceTecCustomization customization;
    private static volatile FaceTecCustomization dynamicDimmingCustomization;
    private static volatile FaceTecCustomization lowLightCustomization;
    private static volatile FaceTecAuditTrailType auditTrailType;

    private FaceTecSDK() {
    }

    /** Told whether initialisation succeeded. */
    public abstract static class InitializeCallback {
        public abstract void onCompletion(boolean successful);
    }

    /** Always refuses the licence and reports failure, whatever it is given. */
    public static void initializeInProductionMode(Context context, String keyText,
            String licenseKey, String publicKey, InitializeCallback callback) {
        // The FaceTec SDK instead checks the keys and reports true once they are accepted.
        status = FaceTecSDKStatus.INITIALIZATION_REFUSED;
        if (callback != null) {
            callback.onCompletion(false);
        }
    }

    public static FaceTecSDKStatus getStatus(Context context) {
        return status;
    }

    public static String createFaceTecAPIUserAgentString(String sessionId) {
        return "facetec-sdk-stand-in/" + (sessionId == null ? "" : sessionId);
    }

    public static void setCustomization(FaceTecCustomization value) {
        // Only stored and never read here; the FaceTec SDK applies it to the screens of later
        // sessions.
        customization = value;
    }

    public static void setDynamicDimmingCustomization(FaceTecCustomization value) {
        dynamicDimmingCustomization = value;
    }

    public static void setLowLightCustomization(FaceTecCustomization value) {
        lowLightCustomization = value;
    }

    public static void setAuditTrailType(FaceTecAuditTrailType value) {
        auditTrailType = value;
    }
}
