/*
 * Holds final references to the views of a card QR screen so callers reach each one through a
 * field. Nothing is inflated or looked up here: the constructor stores views it is handed, and
 * getRoot returns the ConstraintLayout passed first.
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

import vng.com.vn.trueid.views.CardQRMaskView;

public final class CardQRBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final CardQRMaskView cardMaskView;

    @NonNull
    public final AppCompatImageView icoWatermark;

    @NonNull
    public final AppCompatImageView qrImage;

    @NonNull
    public final AppCompatTextView messageTop;

    @NonNull
    public final LinearLayout progressBarLayout;

    @NonNull
    public final AppCompatTextView titleTop;

    @NonNull
    public final AppCompatButton nextButton;

    /**
     * Parameters are positional and several share a type, such as the two AppCompatImageViews and
     * the two AppCompatTextViews, so swapping icoWatermark with qrImage or messageTop with
     * titleTop still compiles and binds the wrong view.
     */
    public CardQRBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageButton backButton, @NonNull AppCompatButton nextButton, @NonNull ConstraintLayout containerLayout, @NonNull ImageView capturedImageView, @NonNull CardQRMaskView cardMaskView, @NonNull AppCompatImageView icoWatermark, @NonNull AppCompatImageView qrImage, @NonNull AppCompatTextView messageTop, @NonNull LinearLayout progressBarLayout, @NonNull AppCompatTextView titleTop) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.nextButton = nextButton;
        this.cardMaskView = cardMaskView;
        this.icoWatermark = icoWatermark;
        this.qrImage = qrImage;
        this.messageTop = messageTop;
        this.progressBarLayout = progressBarLayout;
        this.titleTop = titleTop;
    }

    /**
     * Typed as View to meet the ViewBinding contract; the rootView field keeps the narrower
     * ConstraintLayout type for callers who need it.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
