// Stand-in for the FaceTec liveness SDK, which is not served here.
// It holds only what this library calls.

package com.facetec.sdk;

import android.content.Context;

public final class FaceTecSessionActivity {

    private FaceTecSessionActivity() {
    }

    /** A session needs an initialised SDK, which this stand-in never is, so this always throws. */
    public static void createAndLaunchSession(Context context,
            FaceTecFaceScanProcessor processor, String sessionToken) {
        // FaceTec instead starts the session screen.
        throw new IllegalStateException("FaceTec SDK is not initialised");
    }
}
