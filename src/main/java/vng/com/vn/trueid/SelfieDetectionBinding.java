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

/**
 * Holds final references to the views of the selfie detection screen, each set once in the
 * constructor.
 */
public final class SelfieDetectionBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final ImageView previewImage;

    @NonNull
    public final SelfieDetectionView detectionView;

    @NonNull
    public final AppCompatTextView titleText;

    @NonNull
    public final LinearLayout bottomPanel;

    @NonNull
    public final AppCompatImageView statusIcon;

    @NonNull
    public final LinearLayout hintPanel;

    @NonNull
    public final AppCompatTextView hintText;

    @NonNull
    public final AppCompatButton nextButton;

    /**
     * Arguments are positional: nextButton is passed third though declared last. The
     * AppCompatTextView and LinearLayout parameters share types, so keeping this order is the only
     * guard against binding the wrong view.
     */
    public SelfieDetectionBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton backButton, @NonNull AppCompatButton nextButton, @NonNull ConstraintLayout previewContainer, @NonNull ImageView previewImage, @NonNull SelfieDetectionView detectionView, @NonNull AppCompatTextView titleText, @NonNull LinearLayout bottomPanel, @NonNull AppCompatImageView statusIcon, @NonNull LinearLayout hintPanel, @NonNull AppCompatTextView hintText) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.nextButton = nextButton;
        this.previewImage = previewImage;
        this.detectionView = detectionView;
        this.titleText = titleText;
        this.bottomPanel = bottomPanel;
        this.statusIcon = statusIcon;
        this.hintPanel = hintPanel;
        this.hintText = hintText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
