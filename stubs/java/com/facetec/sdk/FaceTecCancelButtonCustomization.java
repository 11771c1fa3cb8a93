// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

public class FaceTecCancelButtonCustomization {

    public enum ButtonLocation {
        TOP_LEFT
    }

    public int customImage;
    private ButtonLocation location;

    public void setLocation(ButtonLocation location) {
        this.location = location;
    }
}
