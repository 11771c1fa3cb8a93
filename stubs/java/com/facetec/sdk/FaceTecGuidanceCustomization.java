// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

public class FaceTecGuidanceCustomization {
    public int backgroundColors;
    public int foregroundColor;
    public int buttonBackgroundNormalColor;
    public int buttonBackgroundDisabledColor;
    public int buttonBackgroundHighlightColor;
    public int buttonTextNormalColor;
    public int buttonTextDisabledColor;
    public int buttonTextHighlightColor;
    public int retryScreenImageBorderColor;
    public int retryScreenOvalStrokeColor;
}
