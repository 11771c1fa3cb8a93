// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

public class FaceTecOvalCustomization {
    public int strokeColor;
    public int progressColor1;
    public int progressColor2;
}
