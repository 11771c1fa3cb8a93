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
public final class SelfiePassiveBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final CameraSourcePreview cameraPreview;

    @NonNull
    public final AppCompatImageView statusIcon;

    @NonNull
    public final AppCompatImageView helpIcon;

    @NonNull
    public final SelfiePassiveMaskView maskView;

    @NonNull
    public final AppCompatTextView titleText;

    @NonNull
    public final LinearLayout bottomPanel;

    @NonNull
    public final AppCompatTextView counterText;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final LinearLayout footerPanel;

    @NonNull
    public final LinearLayout instructionPanel;

    @NonNull
    public final GraphicOverlay graphicOverlay;

    @NonNull
    public final AppCompatButton startButton;

    @NonNull
    public final AppCompatButton confirmButton;

    @NonNull
    public final AppCompatButton retryButton;

    @NonNull
    public final ImageView previewImage;

    @NonNull
    public final TextView instructionText;

    /**
     * Arguments are taken by position, in an order unlike the field declarations. Three
     * AppCompatButtons and several LinearLayouts share a type, so swapping two of them still
     * compiles and binds the wrong view.
     */
    public SelfiePassiveBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton backButton, @NonNull AppCompatButton startButton, @NonNull AppCompatButton confirmButton, @NonNull AppCompatButton retryButton, @NonNull ConstraintLayout previewContainer, @NonNull ImageView previewImage, @NonNull AppCompatImageView statusIcon, @NonNull AppCompatImageView helpIcon, @NonNull AppCompatTextView titleText, @NonNull LinearLayout bottomPanel, @NonNull TextView messageText, @NonNull GraphicOverlay graphicOverlay, @NonNull SelfiePassiveMaskView maskView, @NonNull CameraSourcePreview cameraPreview, @NonNull LinearLayout footerPanel, @NonNull TextView instructionText, @NonNull AppCompatTextView counterText, @NonNull LinearLayout contentPanel, @NonNull LinearLayout instructionPanel) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.startButton = startButton;
        this.confirmButton = confirmButton;
        this.retryButton = retryButton;
        this.previewImage = previewImage;
        this.statusIcon = statusIcon;
        this.helpIcon = helpIcon;
        this.titleText = titleText;
        this.bottomPanel = bottomPanel;
        this.messageText = messageText;
        this.graphicOverlay = graphicOverlay;
        this.maskView = maskView;
        this.cameraPreview = cameraPreview;
        this.footerPanel = footerPanel;
        this.instructionText = instructionText;
        this.counterText = counterText;
        this.instructionPanel = instructionPanel;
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
