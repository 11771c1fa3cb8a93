/*
 * Handles capture of the card's front side. bindClickListeners sets the front-side texts, wires
 * four buttons and sets up the "FRONT" step bar. Take-photo captures a bitmap, and use-this-photo
 * calls showCaptureState. That method disables the use button, crops the capture to the mask
 * frame, Base64-encodes it and posts it with the session token to the configured front endpoint.
 * IdCardResultParser reduces the reply to a token: on success the image and token are stored and
 * the flow moves on, and on error the message is shown in the layout.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.view.View
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

class FrontIdCardFragment : CardCaptureFragment() {
    override fun bindClickListeners() {
        // Without a layout, no texts, listeners or step bar are set up.
        if (cardLayout != null) {
            ViewUtils.setTextFromResource(cardLayout!!.titleTop, R.string.true_id_front_side_photo)
            ViewUtils.setTextFromResource(cardLayout!!.messageTop, R.string.true_id_front_side_message)
            ViewUtils.setTextFromResource(cardLayout!!.btnTakePhoto, R.string.true_id_front_take_photo)
            // Back aborts the flow, retake clears the captured image, use-this-photo runs the
            // upload, and take-photo captures.
            cardLayout!!.btnBack.setOnClickListener { onCloseClick(this, it) }
            cardLayout!!.btnRetakePhoto.setOnClickListener { onRetakeClick(this, it) }
            cardLayout!!.btnUseThisPhoto.setOnClickListener { onUseClick(this, it) }
            cardLayout!!.btnTakePhoto.setOnClickListener { onTakePhotoClick(this, it) }
            setupStepBar(
                cardLayout!!.progressBarLayout,
                "FRONT"
            )
        }
    }

    override fun showCaptureState() {
        super.showCaptureState()
        val vb = cardLayout
        if (vb != null) {
            // Disables and dims the use button so further taps can't send another upload.
            hostActivity.runOnUiThread { dimButton(vb) }
        }
        val bitmap = capturedBitmap
        // Without a captured bitmap, the button is still disabled but nothing is sent.
        if (bitmap != null) {
            hideOverlayOnUi()
            val cardData: Bitmap =
                cardLayout!!.cardMaskView.cropToFrame(bitmap)

            val listener: TrueIdClient.TokenListener = object : TrueIdClient.TokenListener {
                override fun onSuccess(token: String) {
                    dismissDialogOnUi()
                    cardLayout?.successIcon?.let { ViewUtils.makeVisible(it) }
                    // Both values are stored before gotoNextStep, so the next step can read them.
                    SessionState.faceImage = cardData
                    SessionState.documentNumber = token
                    gotoNextStep()
                }

                override fun onError(error: TrueError) {
                    dismissDialogOnUi()
                    cardLayout?.let { vb ->
                        hostActivity.runOnUiThread {
                            ViewUtils.makeVisible(vb.errorView)
                            ViewUtils.setHtmlText(vb.errorMessage, error.message)
                            ViewUtils.setVisible(vb.btnRetakePhoto)
                        }
                    }
                    // Only codes above 400 end the eKYC, with the error kept in lastError. For
                    // example, 401 finishes the session, while 400 leaves the retake button for
                    // another try. registerFailure runs on every error.
                    if (error.code > 400) {
                        SessionState.lastError = error
                        viewModel.finishEkyc()
                    }
                    registerFailure()
                }

            }
            val url = TrueID.configInfo.configEndPoint.front
            // The body has one field, id_card, holding the cropped card image as Base64.
            val contentMap = mapOf("id_card" to Helpers.saveBitmapAsBase64(cardData))
            val parser = IdCardResultParser(listener)
            TrueIdClient.api.requestWithToken(url, contentMap, parser)
        }
    }

    companion object {
        private fun onCloseClick(frontIdCardFragment: FrontIdCardFragment, view: View) {
            frontIdCardFragment.viewModel.abort()
        }

        private fun onRetakeClick(frontIdCardFragment: FrontIdCardFragment, view: View) {
            frontIdCardFragment.clearCapturedImage()
        }

        private fun onUseClick(frontIdCardFragment: FrontIdCardFragment, view: View) {
            frontIdCardFragment.showCaptureState()
        }

        private fun onTakePhotoClick(frontIdCardFragment: FrontIdCardFragment, view: View) {
            frontIdCardFragment.captureBitmap()
        }

        private fun dimButton(binding: CardLayoutBinding) {
            // The button is both faded to 60% and disabled.
            binding.btnUseThisPhoto.alpha = 0.6f
            binding.btnUseThisPhoto.isEnabled = false
        }
    }
}
