/*
 * Groups the passive selfie screen's views by role. These are the camera preview with its graphic
 * overlay and mask, the check marks and result text, and the error and progress rows. The rest are
 * a captured-image view with take, retake and use buttons, and a countdown label. getRoot exposes
 * the top ConstraintLayout.
 */
package vng.com.vn.trueid;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import vng.com.vn.trueid.utils.facedetector.CameraSourcePreview;
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay;
import vng.com.vn.trueid.views.SelfiePassiveMaskView;

/**
 * Holds direct references to the views of the passive selfie screen. Every field is final and is
 * set once in the constructor.
 */
public final class TrueidCameraUiPassiveBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * An image button, so unlike the three AppCompatButtons it cannot be swapped with them in the
     * constructor without a compile error.
     */
    @NonNull
    public final AppCompatImageButton btnBack;

    @NonNull
    public final CameraSourcePreview previewView;

    @NonNull
    public final AppCompatImageView ck1;

    @NonNull
    public final AppCompatImageView ck2;

    /**
     * A SelfiePassiveMaskView, whose clear-area shape comes from a MaskType ordinal.
     */
    @NonNull
    public final SelfiePassiveMaskView maskView;

    @NonNull
    public final AppCompatTextView errorMessage;

    @NonNull
    public final LinearLayout errorView;

    @NonNull
    public final AppCompatTextView titleTop;

    @NonNull
    public final TextView faceResultLabel;

    @NonNull
    public final LinearLayout progressBarLayout;

    @NonNull
    public final LinearLayout viewCheck;

    /**
     * The same GraphicOverlay type that FaceGraphic and TextGraphic draw on.
     */
    @NonNull
    public final GraphicOverlay graphicOverlay;

    /**
     * btnRetakePhoto, btnTakePhoto and btnUseThisPhoto share one type, so only their names tell
     * them apart.
     */
    @NonNull
    public final AppCompatButton btnRetakePhoto;

    @NonNull
    public final AppCompatButton btnTakePhoto;

    @NonNull
    public final AppCompatButton btnUseThisPhoto;

    /**
     * A plain ImageView, unlike the AppCompat image views above.
     */
    @NonNull
    public final ImageView capturedImageView;

    /**
     * Like faceResultLabel, a plain TextView rather than an AppCompatTextView.
     */
    @NonNull
    public final TextView pulseCountDown;

    /**
     * Arguments are taken by position, in an order unlike the field declarations. Three
     * AppCompatButtons and several LinearLayouts share a type, so swapping two of them still
     * compiles and binds the wrong view.
     */
    public TrueidCameraUiPassiveBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton btnBack, @NonNull AppCompatButton btnRetakePhoto, @NonNull AppCompatButton btnTakePhoto, @NonNull AppCompatButton btnUseThisPhoto, @NonNull ConstraintLayout rootLayout, @NonNull ImageView capturedImageView, @NonNull AppCompatImageView ck1, @NonNull AppCompatImageView ck2, @NonNull AppCompatTextView errorMessage, @NonNull LinearLayout errorView, @NonNull TextView faceResultLabel, @NonNull GraphicOverlay graphicOverlay, @NonNull SelfiePassiveMaskView maskView, @NonNull CameraSourcePreview previewView, @NonNull LinearLayout progressBarLayout, @NonNull TextView pulseCountDown, @NonNull AppCompatTextView titleTop, @NonNull LinearLayout viewAction, @NonNull LinearLayout viewCheck) {
        // rootView and rootLayout are both ConstraintLayouts, so swapping them also compiles.
        // getRoot returns whichever came first.
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnRetakePhoto = btnRetakePhoto;
        this.btnTakePhoto = btnTakePhoto;
        this.btnUseThisPhoto = btnUseThisPhoto;
        this.capturedImageView = capturedImageView;
        this.ck1 = ck1;
        this.ck2 = ck2;
        this.errorMessage = errorMessage;
        this.errorView = errorView;
        this.faceResultLabel = faceResultLabel;
        this.graphicOverlay = graphicOverlay;
        this.maskView = maskView;
        this.previewView = previewView;
        this.progressBarLayout = progressBarLayout;
        this.pulseCountDown = pulseCountDown;
        this.titleTop = titleTop;
        this.viewCheck = viewCheck;
    }

    /**
     * Returns the rootView given to the constructor, as ViewBinding requires.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
