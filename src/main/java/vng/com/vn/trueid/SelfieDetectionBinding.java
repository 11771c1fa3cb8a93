/*
 * Holds final references to the views of a selfie screen: back and retake buttons, a captured
 * image, a SelfieDetectionView, error text with its layout, a watermark icon, a progress layout
 * and a title. The constructor only stores views it is handed, and getRoot returns the
 * ConstraintLayout passed first.
 */
package vng.com.vn.trueid;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import vng.com.vn.trueid.views.SelfieDetectionView;

public final class SelfieDetectionBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton btnBack;

    @NonNull
    public final ImageView capturedImageView;

    /**
     * Typed SelfieDetectionView, whereas the field of the same name in CardQRBinding is a
     * CardQRMaskView; code copied between the two screens must follow the type.
     */
    @NonNull
    public final SelfieDetectionView cardMaskView;

    @NonNull
    public final AppCompatTextView errorMessage;

    /**
     * errorView is a LinearLayout with no text of its own, so the error text goes on errorMessage.
     */
    @NonNull
    public final LinearLayout errorView;

    @NonNull
    public final AppCompatImageView icoWatermark;

    @NonNull
    public final LinearLayout progressBarLayout;

    @NonNull
    public final AppCompatTextView titleTop;

    @NonNull
    public final AppCompatButton btnRetakePhoto;

    /**
     * Arguments are positional: btnRetakePhoto is passed third though declared last. The
     * AppCompatTextView and LinearLayout parameters share types, so keeping this order is the only
     * guard against binding the wrong view.
     */
    public SelfieDetectionBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton btnBack, @NonNull AppCompatButton btnRetakePhoto, @NonNull ConstraintLayout rootLayout, @NonNull ImageView capturedImageView, @NonNull SelfieDetectionView cardMaskView, @NonNull AppCompatTextView errorMessage, @NonNull LinearLayout errorView, @NonNull AppCompatImageView icoWatermark, @NonNull LinearLayout progressBarLayout, @NonNull AppCompatTextView titleTop) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnRetakePhoto = btnRetakePhoto;
        this.capturedImageView = capturedImageView;
        this.cardMaskView = cardMaskView;
        this.errorMessage = errorMessage;
        this.errorView = errorView;
        this.icoWatermark = icoWatermark;
        this.progressBarLayout = progressBarLayout;
        this.titleTop = titleTop;
    }

    /**
     * Returns the ConstraintLayout passed as the first argument, typed as View for ViewBinding.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
