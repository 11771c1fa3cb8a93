// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

public class FaceTecFeedbackCustomization {
    public int backgroundColors;
    public int textColor;
}
