// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

public class FaceTecResultScreenCustomization {
    public int backgroundColors;
    public int foregroundColor;
    public int activityIndicatorColor;
    public int resultAnimationBackgroundColor;
    public int resultAnimationForegroundColor;
    public int uploadProgressFillColor;
}
