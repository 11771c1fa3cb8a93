// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

public class FaceTecIDScanCustomization {
    public int selectionScreenBackgroundColors;
    public int selectionScreenForegroundColor;
    public int reviewScreenBackgroundColors;
    public int reviewScreenForegroundColor;
    public int reviewScreenTextBackgroundColor;
    public int captureScreenForegroundColor;
    public int captureScreenTextBackgroundColor;
    public int captureScreenBackgroundColor;
    public int captureFrameStrokeColor;
    public int buttonBackgroundNormalColor;
    public int buttonBackgroundDisabledColor;
    public int buttonBackgroundHighlightColor;
    public int buttonTextNormalColor;
    public int buttonTextDisabledColor;
    public int buttonTextHighlightColor;
}
