/*
 * Holds the root layout and the CameraX PreviewView of a camera preview screen, both set once by
 * the constructor.
 */
package vng.com.vn.trueid;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class PreviewBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final PreviewView previewView;

    public PreviewBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout containerLayout, @NonNull PreviewView previewView) {
        this.rootView = rootView;
        this.previewView = previewView;
    }

    /**
     * Covariant return: callers get a ConstraintLayout without a cast while ViewBinding is still
     * satisfied.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
