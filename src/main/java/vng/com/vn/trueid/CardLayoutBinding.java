/*
 * Binds card_layout's views to typed final fields. inflate creates the layout without attaching
 * it, optionally adds it to the parent, and then bind finds each view by its id under the root.
 * All eighteen lookups must succeed, or bind throws and no binding is made. The constructor only
 * stores references, so bind is the way to get a checked instance, and getRoot returns the top
 * ConstraintLayout.
 */
package vng.com.vn.trueid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vng.com.vn.trueid.utils.facedetector.GraphicOverlay;
import vng.com.vn.trueid.views.CardMaskView;

/**
 * Holds final references to the views of card_layout, which the card steps lay over the camera
 * preview, each set once in the constructor.
 */
public final class CardLayoutBinding implements ViewBinding {
    /**
     * The layout's top view itself, which is not looked up by id. bind casts the given root to
     * ConstraintLayout, so a root of any other type throws ClassCastException.
     */
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton btnBack;

    @NonNull
    public final AppCompatButton btnRetakePhoto;

    @NonNull
    public final AppCompatButton btnTakePhoto;

    @NonNull
    public final AppCompatButton btnUseThisPhoto;

    @NonNull
    public final ImageView capturedImageViewTest;

    @NonNull
    public final CardMaskView cardMaskView;

    @NonNull
    public final AppCompatTextView errorMessage;

    @NonNull
    public final LinearLayout errorView;

    @NonNull
    public final GraphicOverlay graphicOverlay;

    @NonNull
    public final AppCompatImageView icoWatermark;

    @NonNull
    public final AppCompatTextView messageTop;

    @NonNull
    public final ImageView previewImage;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final LinearLayout progressBarLayout;

    @NonNull
    public final ImageView successIcon;

    @NonNull
    public final AppCompatTextView titleTop;

    @NonNull
    public final LinearLayout viewAction;

    @NonNull
    public final LinearLayout viewProgressStatus;

    /**
     * Stores the views as given without checking them, since the NonNull marks do not reject null
     * here.
     */
    public CardLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton btnBack, @NonNull AppCompatButton btnRetakePhoto, @NonNull AppCompatButton btnTakePhoto, @NonNull AppCompatButton btnUseThisPhoto, @NonNull ImageView capturedImageViewTest, @NonNull CardMaskView cardMaskView, @NonNull AppCompatTextView errorMessage, @NonNull LinearLayout errorView, @NonNull GraphicOverlay graphicOverlay, @NonNull AppCompatImageView icoWatermark, @NonNull AppCompatTextView messageTop, @NonNull ImageView previewImage, @NonNull ProgressBar progressBar, @NonNull LinearLayout progressBarLayout, @NonNull ImageView successIcon, @NonNull AppCompatTextView titleTop, @NonNull LinearLayout viewAction, @NonNull LinearLayout viewProgressStatus) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnRetakePhoto = btnRetakePhoto;
        this.btnTakePhoto = btnTakePhoto;
        this.btnUseThisPhoto = btnUseThisPhoto;
        this.capturedImageViewTest = capturedImageViewTest;
        this.cardMaskView = cardMaskView;
        this.errorMessage = errorMessage;
        this.errorView = errorView;
        this.graphicOverlay = graphicOverlay;
        this.icoWatermark = icoWatermark;
        this.messageTop = messageTop;
        this.previewImage = previewImage;
        this.progressBar = progressBar;
        this.progressBarLayout = progressBarLayout;
        this.successIcon = successIcon;
        this.titleTop = titleTop;
        this.viewAction = viewAction;
        this.viewProgressStatus = viewProgressStatus;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates card_layout for parent, and adds it to parent when attachToParent holds.
     */
    @NonNull
    public static CardLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false even when it will be attached, so the parent supplies
        // the layout parameters while the returned view is the layout's own root, which is then
        // added by hand.
        View root = inflater.inflate(R.layout.card_layout, parent, false);
        // A true attachToParent requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Finds each view of card_layout under rootView; a missing one throws, naming its id.
     */
    @NonNull
    public static CardLayoutBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so the exception names the view that failed.
        int id;
        id = R.id.btnBack;
        // findChildViewById searches below rootView, not rootView itself. Its generic result is
        // cast to the field's type, so a view of another class under this id throws
        // ClassCastException.
        AppCompatImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
        // Checks run in field order and stop at the first missing view.
        if (btnBack == null) {
            throw missing(rootView, id);
        }
        id = R.id.btnRetakePhoto;
        AppCompatButton btnRetakePhoto = ViewBindings.findChildViewById(rootView, id);
        if (btnRetakePhoto == null) {
            throw missing(rootView, id);
        }
        id = R.id.btnTakePhoto;
        AppCompatButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
        if (btnTakePhoto == null) {
            throw missing(rootView, id);
        }
        id = R.id.btnUseThisPhoto;
        AppCompatButton btnUseThisPhoto = ViewBindings.findChildViewById(rootView, id);
        if (btnUseThisPhoto == null) {
            throw missing(rootView, id);
        }
        id = R.id.capturedImageViewTest;
        ImageView capturedImageViewTest = ViewBindings.findChildViewById(rootView, id);
        if (capturedImageViewTest == null) {
            throw missing(rootView, id);
        }
        id = R.id.cardMaskView;
        CardMaskView cardMaskView = ViewBindings.findChildViewById(rootView, id);
        if (cardMaskView == null) {
            throw missing(rootView, id);
        }
        id = R.id.errorMessage;
        AppCompatTextView errorMessage = ViewBindings.findChildViewById(rootView, id);
        if (errorMessage == null) {
            throw missing(rootView, id);
        }
        id = R.id.errorView;
        LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
        if (errorView == null) {
            throw missing(rootView, id);
        }
        id = R.id.graphicOverlay;
        GraphicOverlay graphicOverlay = ViewBindings.findChildViewById(rootView, id);
        if (graphicOverlay == null) {
            throw missing(rootView, id);
        }
        id = R.id.icoWatermark;
        AppCompatImageView icoWatermark = ViewBindings.findChildViewById(rootView, id);
        if (icoWatermark == null) {
            throw missing(rootView, id);
        }
        id = R.id.messageTop;
        AppCompatTextView messageTop = ViewBindings.findChildViewById(rootView, id);
        if (messageTop == null) {
            throw missing(rootView, id);
        }
        id = R.id.previewImage;
        ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
        if (previewImage == null) {
            throw missing(rootView, id);
        }
        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            throw missing(rootView, id);
        }
        id = R.id.progressBarLayout;
        LinearLayout progressBarLayout = ViewBindings.findChildViewById(rootView, id);
        if (progressBarLayout == null) {
            throw missing(rootView, id);
        }
        id = R.id.successIcon;
        ImageView successIcon = ViewBindings.findChildViewById(rootView, id);
        if (successIcon == null) {
            throw missing(rootView, id);
        }
        id = R.id.titleTop;
        AppCompatTextView titleTop = ViewBindings.findChildViewById(rootView, id);
        if (titleTop == null) {
            throw missing(rootView, id);
        }
        id = R.id.viewAction;
        LinearLayout viewAction = ViewBindings.findChildViewById(rootView, id);
        if (viewAction == null) {
            throw missing(rootView, id);
        }
        id = R.id.viewProgressStatus;
        LinearLayout viewProgressStatus = ViewBindings.findChildViewById(rootView, id);
        if (viewProgressStatus == null) {
            throw missing(rootView, id);
        }
        // The ConstraintLayout cast is only made here, after every lookup has passed.
        return new CardLayoutBinding((ConstraintLayout) rootView, btnBack, btnRetakePhoto, btnTakePhoto, btnUseThisPhoto, capturedImageViewTest, cardMaskView, errorMessage, errorView, graphicOverlay, icoWatermark, messageTop, previewImage, progressBar, progressBarLayout, successIcon, titleTop, viewAction, viewProgressStatus);
    }

    /**
     * Returned rather than thrown, so each caller writes throw and bind's control flow ends
     * visibly. The message carries the id's full resource name in package:id/name form.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
