// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

/** The UI theme handed to FaceTecSDK. A plain holder. */
public class FaceTecCustomization {

    public static String overrideResultScreenSuccessMessage;

    public FaceTecOverlayCustomization overlayCustomization = new FaceTecOverlayCustomization();
    public FaceTecFrameCustomization frameCustomization = new FaceTecFrameCustomization();
    public FaceTecGuidanceCustomization guidanceCustomization = new FaceTecGuidanceCustomization();
    public FaceTecOvalCustomization ovalCustomization = new FaceTecOvalCustomization();
    public FaceTecFeedbackCustomization feedbackCustomization = new FaceTecFeedbackCustomization();
    public FaceTecCancelButtonCustomization cancelButtonCustomization =
            new FaceTecCancelButtonCustomization();
    public FaceTecResultScreenCustomization resultScreenCustomization =
            new FaceTecResultScreenCustomization();
    public FaceTecIDScanCustomization idScanCustomization = new FaceTecIDScanCustomization();
    public FaceTecVocalGuidanceCustomization vocalGuidanceCustomization =
            new FaceTecVocalGuidanceCustomization();
    public FaceTecSecurityWatermarkImage securityWatermarkImage;
}
