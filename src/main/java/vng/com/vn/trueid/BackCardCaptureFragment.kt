/*
 * Drives the back-side step of ID card capture. It relabels the shared card layout, wires its
 * buttons, and when a photo is accepted it crops the captured frame to the card mask and uploads
 * it as base64. A successful reply stores the cropped image in SessionState and moves to the next
 * step. A failed reply shows the error with a retake option and may end the flow. Capture, preview
 * and showing or hiding the uploading overlay come from CardCaptureFragment.
 */
package vng.com.vn.trueid

import android.view.View
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

class BackCardCaptureFragment : CardCaptureFragment() {

    companion object {
        /**
         * These handlers mirror the base class's private ones, which this subclass can't reach,
         * and pass each click on to the fragment given as the argument.
         */
        private fun onCloseClick(fragment: BackCardCaptureFragment, v: View) {
            fragment.viewModel.abort()
        }

        private fun onRetakeClick(fragment: BackCardCaptureFragment, v: View) {
            fragment.clearCapturedImage()
        }

        private fun onUseClick(fragment: BackCardCaptureFragment, v: View) {
            fragment.showCaptureState()
        }

        private fun onTakePhotoClick(fragment: BackCardCaptureFragment, v: View) {
            fragment.captureBitmap()
        }

        /**
         * The base class's retake state undoes this by setting alpha back to 1 and enabling the
         * button again.
         */
        private fun disableUseButton(cardBinding: CardLayoutBinding) {
            // Mờ nút Sử dụng ngay
            cardBinding.btnUseThisPhoto.alpha = 0.6f
            // Disable sử dụng ngay
            cardBinding.btnUseThisPhoto.isEnabled = false
        }
    }

    /**
     * Replaces the base listeners without calling super, so the back-side texts and the "BACK"
     * stepper are set here along with every click handler.
     */
    override fun bindClickListeners() {
        cardLayout?.let { cardBinding ->
            cardBinding.cardMaskView.setCornerDrawable(0)

            // text top
            cardBinding.titleTop.setTextFromResource(R.string.true_id_back_side_photo)
            cardBinding.messageTop.setTextFromResource(R.string.true_id_back_side_message)
            cardBinding.btnTakePhoto.setTextFromResource(R.string.true_id_back_take_photo)

            cardBinding.btnBack.setOnClickListener { v -> onCloseClick(this@BackCardCaptureFragment, v) }
            // Chụp lại
            cardBinding.btnRetakePhoto.setOnClickListener { v -> onRetakeClick(this@BackCardCaptureFragment, v) }
            // Sử dụng ngay
            cardBinding.btnUseThisPhoto.setOnClickListener { v -> onUseClick(this@BackCardCaptureFragment, v) }
            // Chụp ảnh
            cardBinding.btnTakePhoto.setOnClickListener { v -> onTakePhotoClick(this@BackCardCaptureFragment, v) }

            // Setup stepper bar
            setupStepBar(cardBinding.progressBarLayout, "BACK")
        }
    }

    /**
     * Runs when Sử dụng ngay is tapped or, with image confirmation off, right after capture. super
     * hides the buttons first, and the use button is then also faded and disabled.
     */
    override fun showCaptureState() {
        super.showCaptureState()
        // Disable button
        cardLayout?.let { cardBinding ->
            hostActivity.runOnUiThread { disableUseButton(cardBinding) }
        }

        // With no captured bitmap only the button changes happen and nothing is sent.
        val bitmap = capturedBitmap ?: return
        hideOverlayOnUi()

        // Always crop bitmap before sending
        val cardData = cardLayout!!.cardMaskView.cropToFrame(bitmap)

        // The back endpoint receives the cropped card under "id_card". CardTokenCallback reports
        // success only when the reply has result 1 and an "id_card_token" value.
        TrueIdClient.api.requestWithToken(
            TrueID.configInfo.configEndPoint.back,
            mapOf("id_card" to Helpers.saveBitmapAsBase64(cardData)),
            CardTokenCallback("id_card_token", object : TrueIdClient.TokenListener {
                override fun onSuccess(token: String) {
                    dismissDialogOnUi()
                    cardLayout?.successIcon?.let { successIcon ->
                        successIcon.makeVisible()
                    }

                    // The cropped bitmap, not the full preview frame, is what is kept for later
                    // steps.
                    SessionState.documentImage = cardData
                    gotoNextStep()
                }

                override fun onError(error: TrueError) {
                    dismissDialogOnUi()
                    cardLayout?.let { cardBinding ->
                        hostActivity.runOnUiThread {
                            cardBinding.errorView.makeVisible()
                            cardBinding.errorMessage.setHtmlText(error.message)
                            cardBinding.btnRetakePhoto.setVisible()
                        }
                    }

                    // A code above 400 stores the error and ends the flow with it. A lower
                    // code leaves the retake button for another try. registerFailure runs in both
                    // cases.
                    if (error.code > 400) {
                        SessionState.lastError = error
                        viewModel.finishEkyc(null)
                    }
                    registerFailure()
                }
            })
        )
    }
}
