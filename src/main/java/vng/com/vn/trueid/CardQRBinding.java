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

import vng.com.vn.trueid.views.CardQRMaskView;

/**
 * Holds final references to the views of the card QR screen, each set once in the constructor.
 */
public final class CardQRBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final CardQRMaskView cardMaskView;

    @NonNull
    public final AppCompatImageView cardImage;

    @NonNull
    public final AppCompatImageView qrImage;

    @NonNull
    public final AppCompatTextView titleText;

    @NonNull
    public final LinearLayout bottomPanel;

    @NonNull
    public final AppCompatTextView hintText;

    @NonNull
    public final AppCompatButton nextButton;

    /**
     * Arguments are positional: nextButton comes before the image views, though it is declared
     * last. The AppCompatImageView parameters share a type, so a swapped pair still compiles.
     */
    public CardQRBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton backButton, @NonNull AppCompatButton nextButton, @NonNull ConstraintLayout containerLayout, @NonNull ImageView imageView, @NonNull CardQRMaskView cardMaskView, @NonNull AppCompatImageView cardImage, @NonNull AppCompatImageView qrImage, @NonNull AppCompatTextView titleText, @NonNull LinearLayout bottomPanel, @NonNull AppCompatTextView hintText) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.nextButton = nextButton;
        this.cardMaskView = cardMaskView;
        this.cardImage = cardImage;
        this.qrImage = qrImage;
        this.titleText = titleText;
        this.bottomPanel = bottomPanel;
        this.hintText = hintText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
