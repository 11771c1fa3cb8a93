/*
 * Provides the shared camera screen for photographing an ID card. It lays a card mask over the
 * camera preview, freezes a preview frame on capture, and manages the button states for
 * confirming, retaking and uploading. Data goes from captureBitmap to onBitmapCaptured, which
 * stores and shows the bitmap, then to updateConfirmButtons, which either waits for the user or
 * calls showCaptureState at once; subclasses override showCaptureState to upload. cardLayout and
 * capturedBitmap are the shared state, and most view changes are posted to the UI thread and
 * skipped when the layout is null.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.view.View
import vng.com.vn.trueid.utils.Helpers

open class CardCaptureFragment : CameraFragment() {

    /**
     * Null until onDisplayIdUpdated inflates it and again after onDestroyView, so callers either
     * guard it with ?.let or require it with !!.
     */
    var cardLayout: CardLayoutBinding? = null
    /**
     * Set by onBitmapCaptured and cleared by clearCapturedImage. Subclasses read it when the photo
     * is accepted.
     */
    var capturedBitmap: Bitmap? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onDestroyView() {
        // Cleared before super, so later callbacks that check cardLayout skip their view work once
        // the view is gone.
        cardLayout = null
        super.onDestroyView()
    }

    /**
     * Can run more than once. Each run throws away the old card overlay and builds a new one, so
     * theme and listeners are applied again to the new views.
     */
    override fun onDisplayIdUpdated() {
        // Remove the previously inflated card layout
        cardLayout?.root?.let {
            // Without this removal, each call would stack another overlay on the root.
            binding!!.root.removeView(it)
        }

        val inflater = LayoutInflater.from(requireContext())
        // attachToRoot is true, so the new layout is added to the fragment's root right away.
        cardLayout = CardLayoutBinding.inflate(inflater, binding!!.root, true)

        // Apply font to TextViews
        cardLayout!!.titleTop.applyCustomFont()
        cardLayout!!.messageTop.applyCustomFont()
        cardLayout!!.errorMessage.applyCustomFont()
        cardLayout!!.btnTakePhoto.applyCustomFont()
        cardLayout!!.btnRetakePhoto.applyCustomFont()
        cardLayout!!.btnUseThisPhoto.applyCustomFont()

        // The theme is posted to the UI thread, while listeners are bound directly; subclasses
        // also set their texts inside bindClickListeners.
        applyThemeToViews()
        bindClickListeners()
    }

    open fun applyThemeToViews() {
        cardLayout?.let { cardBinding ->
            hostActivity.runOnUiThread { applyTheme(cardBinding, this) }
        }
    }

    open fun bindClickListeners() {
        cardLayout?.let { cardBinding ->
            cardBinding.btnBack.setOnClickListener { v -> onCloseClick(this@CardCaptureFragment, v) }
            // Chụp lại
            cardBinding.btnRetakePhoto.setOnClickListener { v -> onRetakeClick(this@CardCaptureFragment, v) }
            // Sử dụng ngay
            cardBinding.btnUseThisPhoto.setOnClickListener { v -> onUseClick(this@CardCaptureFragment, v) }
            // Chụp ảnh
            cardBinding.btnTakePhoto.setOnClickListener { v -> onTakePhotoClick(this@CardCaptureFragment, v) }
        }
    }

    open fun captureBitmap() {
        // A null result is ignored, which leaves the screen in its capture state.
        val bitmap = binding!!.previewView.getBitmap()
        if (bitmap != null) {
            onBitmapCaptured(bitmap)
        }
    }

    override fun onVolumeDown() {
        // Do nothing
    }

    /**
     * Called when the captured photo is accepted; hides the action buttons.
     */
    open fun showCaptureState() {
        // Only button changes happen here. An override that uploads calls super first.
        cardLayout?.let { cardBinding ->
            hostActivity.runOnUiThread { applyButtonTextColor(cardBinding, this) }
        }
    }

    open fun onBitmapCaptured(bitmap: Bitmap) {
        // Stored before the UI post, so showCapturedImage reads this frame and not an older one.
        capturedBitmap = bitmap

        cardLayout?.let { cardBinding ->
            hostActivity.runOnUiThread {
                showCapturedImage(cardBinding, this)
            }
        }

        // Its UI work is queued after the preview update above, so the confirm buttons appear only
        // once the frozen frame is shown and the other buttons are cleared.
        updateConfirmButtons()
    }

    /**
     * Shows the "Sử dụng ngay" / "Chụp lại" buttons when image confirmation is
     * enabled, otherwise accepts the captured photo right away.
     */
    open fun updateConfirmButtons() {
        // The confirmation check runs on the UI thread, so with confirmation off, showCaptureState
        // and any subclass override of it are called from that thread.
        cardLayout?.let { cardBinding ->
            hostActivity.runOnUiThread {
                showConfirmButtons(this, cardBinding)
            }
        }
    }

    /**
     * Clears the captured image and resets UI so the user can take a new photo.
     */
    fun clearCapturedImage() {
        // Nulled first so that showRetakeState puts null into previewImage, which clears the
        // frozen frame.
        capturedBitmap = null
        cardLayout?.let { cardBinding ->
            hostActivity.runOnUiThread {
                showRetakeState(cardBinding, this)
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun hideOverlayOnUi() {
        // Paired with dismissDialogOnUi, which turns the mask's uploading flag off and hides the
        // progress bar again.
        hostActivity.runOnUiThread { showUploadingState(this) }
    }

    override fun dismissDialogOnUi() {
        cardLayout?.cardMaskView?.uploading = false
        cardLayout?.progressBar?.let { it.setGone() }
    }

    companion object {

        // ─── Button listeners ─────────────────────────────────────────────────

        private fun onCloseClick(fragment: CardCaptureFragment, v: View) {
            fragment.viewModel.abort()
        }

        private fun onRetakeClick(fragment: CardCaptureFragment, v: View) {
            fragment.clearCapturedImage()
        }

        // "Sử dụng ngay"
        private fun onUseClick(fragment: CardCaptureFragment, v: View) {
            fragment.showCaptureState()
        }

        // "Chụp ảnh"
        private fun onTakePhotoClick(fragment: CardCaptureFragment, v: View) {
            fragment.captureBitmap()
        }

        // ─── View state helpers ───────────────────────────────────────────────

        // Show uploading overlay on camera preview
        private fun showUploadingState(fragment: CardCaptureFragment) {
            fragment.cardLayout?.cardMaskView?.uploading = true
            fragment.cardLayout?.progressBar?.makeVisible()
        }

        // Hide the buttons and apply text color to the retake button
        private fun applyButtonTextColor(cardBinding: CardLayoutBinding, fragment: CardCaptureFragment) {
            // All three buttons are hidden while the photo is in use. The retake button is
            // restyled as a filled button, which is how it looks when an upload error makes it
            // visible again.
            cardBinding.btnUseThisPhoto.setGone()
            cardBinding.btnRetakePhoto.setGone()
            cardBinding.btnTakePhoto.setGone()
            cardBinding.btnRetakePhoto.background = fragment.createFilledDrawable()
            // Retake Button Color: a "#RRGGBB" or "#AARRGGBB" value from the UI config wins over the default
            val defaultColor = if (Helpers.isInitialized())
                Helpers.activity.getString(R.color.true_text_button_color) else "#FFFFFF"
            val key = "textButtonColor"
            // Only the leading '#' and a length of 7 or 9 are checked. "#1A2B3C" and "#801A2B3C"
            // pass, while "1A2B3C" and "#FFF" fall back to the default.
            val isValidColor = if (TrueID.configUI.has(key)) {
                val color = TrueID.configUI.getString(key)
                color.startsWith("#") && (color.length == 7 || color.length == 9)
            } else {
                false
            }
            val configColor = if (isValidColor) TrueID.configUI.getString(key) else null
            cardBinding.btnRetakePhoto.setTextColor(Color.parseColor(configColor ?: defaultColor))
        }

        // Shows captured bitmap in preview and hides the error view, the buttons and the top message
        private fun showCapturedImage(cardBinding: CardLayoutBinding, fragment: CardCaptureFragment) {
            cardBinding.previewImage.setImageBitmap(fragment.capturedBitmap)
            cardBinding.errorView.setGone()
            cardBinding.btnTakePhoto.setGone()
            cardBinding.btnUseThisPhoto.setGone()
            cardBinding.btnRetakePhoto.setGone()
            // Invisible rather than gone, so the message keeps its space and the layout doesn't
            // shift.
            cardBinding.messageTop.setInvisible()
        }

        private fun showConfirmButtons(fragment: CardCaptureFragment, cardBinding: CardLayoutBinding) {
            // With confirmation off the photo is accepted at once, so the use button is hidden.
            // Otherwise both buttons wait for the user.
            if (!TrueID.isImageConfirmation()){
                fragment.showCaptureState()
                cardBinding.btnUseThisPhoto.setGone()
            } else {
                cardBinding.btnUseThisPhoto.makeVisible()
                cardBinding.btnRetakePhoto.makeVisible()
            }
        }

        private fun showRetakeState(cardBinding: CardLayoutBinding, fragment: CardCaptureFragment) {
            // capturedBitmap is null here after clearCapturedImage, so this clears the frozen
            // image.
            cardBinding.previewImage.setImageBitmap(fragment.capturedBitmap)
            cardBinding.btnRetakePhoto.setInvisible()
            cardBinding.btnTakePhoto.setVisible()
            // Reverses the filled style and text colour set by applyButtonTextColor. The alpha and
            // isEnabled resets below undo the fade and disable applied when a back photo was
            // accepted.
            cardBinding.btnRetakePhoto.background = fragment.createBorderDrawable()
            cardBinding.btnRetakePhoto.setTextColor(ThemeHolder.theme.secondaryColor)
            cardBinding.btnUseThisPhoto.alpha = 1f
            cardBinding.btnUseThisPhoto.setGone()
            // Any earlier upload error is hidden for the new attempt.
            cardBinding.errorView.setInvisible()
            cardBinding.messageTop.setVisible()
            cardBinding.btnUseThisPhoto.isEnabled = true
        }

        // ─── Theme ────────────────────────────────────────────────────────────

        private fun applyTheme(cardBinding: CardLayoutBinding, fragment: CardCaptureFragment) {
            val theme = ThemeHolder.theme

            // Nút đóng
            cardBinding.btnBack.setVectorPathColor(fragment.hostActivity, R.drawable.true_ic_close, "close_color", theme.closeColor)
            // The mask frame is only valid after layout, so the margins that depend on it wait for
            // the first global layout pass.
            cardBinding.cardMaskView.getViewTreeObserver().addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // Example: a frame bottom of 800 with spacing 16 gives messageTop a top margin of
                // 816. A frame height of 400 puts the card centre at 600, and an errorView height
                // of 120 puts viewProgressStatus at 600 - 60 = 540. errorView gets frame.left +
                // spacing on both sides.
                override fun onGlobalLayout() {
                    // Removed at once, so these margins are set once per theme application and not
                    // on every layout pass.
                    cardBinding.cardMaskView.getViewTreeObserver().removeOnGlobalLayoutListener(this)

                    // messageTop — đặt dưới card
                    cardBinding.messageTop.setMarginsAndLayout(
                        theme.defaultSpacing,
                        cardBinding.cardMaskView.getFrame().bottom.toInt() + theme.defaultSpacing,
                        theme.defaultSpacing, 0
                    )

                    // viewProgressStatus — centered on the card
                    cardBinding.viewProgressStatus.setTopMargin(
                        (cardBinding.cardMaskView.getFrame().bottom.toInt() - cardBinding.cardMaskView.getFrame()
                            .height() / 2).toInt() - cardBinding.errorView.getHeight() / 2
                    )

                    // errorView — căn giữa card
                    cardBinding.errorView.setMarginsAndLayout(
                        cardBinding.cardMaskView.getFrame().left.toInt() + theme.defaultSpacing,
                        0,
                        cardBinding.cardMaskView.getFrame().left.toInt() + theme.defaultSpacing, 0
                    )
                }
            })

            //Button Close
            cardBinding.btnBack.setPadding(
                theme.defaultSpacing, fragment.getStatusBarHeight(),
                theme.defaultSpacing, theme.defaultSpacing
            )
            //Text Color
            cardBinding.titleTop.setTextColor(theme.titleColor)
            cardBinding.messageTop.setTextColor(theme.textColor)

            //CardMaskView
            cardBinding.cardMaskView.setMaskColor(theme.backgroundColor)
            cardBinding.cardMaskView.setRoundRadius(theme.borderRadius)

            //Error View
            cardBinding.errorMessage.setTextColor(theme.errorTextColor)

            //Button Color
            cardBinding.btnTakePhoto.background = fragment.createFilledDrawable()
            cardBinding.btnTakePhoto.setTextColor(theme.textButtonColor)
            cardBinding.btnUseThisPhoto.background = fragment.createFilledDrawable()
            cardBinding.btnUseThisPhoto.setTextColor(theme.textButtonColor)

            //Button Margins
            cardBinding.btnRetakePhoto.setMarginsAndLayout(theme.defaultSpacing, 0, theme.defaultSpacing,theme.smallSpacing)
            // Only the take-photo button uses buttonMarginBottom. Retake and use share
            // smallSpacing.
            cardBinding.btnTakePhoto.setMarginsAndLayout(theme.defaultSpacing, 0, theme.defaultSpacing,theme.buttonMarginBottom)
            cardBinding.btnUseThisPhoto.setMarginsAndLayout(theme.defaultSpacing, 0, theme.defaultSpacing,theme.smallSpacing)

            // Retake is outlined in secondaryColor while take and use are filled, the same look
            // that showRetakeState restores.
            cardBinding.btnRetakePhoto.background = fragment.createBorderDrawable()
            cardBinding.btnRetakePhoto.setTextColor(theme.secondaryColor)

            //Watermark
            cardBinding.icoWatermark.setImageResource(fragment.getWatermarkResId())
            // The icon is always set, then hidden when the watermark is turned off.
            if (!TrueID.isShowWatermark()) cardBinding.icoWatermark.setGone()
        }
    }
}
