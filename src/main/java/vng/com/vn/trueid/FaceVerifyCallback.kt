/*
 * Handles the face verification result for a SelfiePassiveFragment. On success it stops the camera
 * and completes the mask on the UI thread, then asks the shared view model for the next screen. On
 * error it stops the oval countdown. For codes above 400 it ends the session; otherwise it counts
 * a failure through registerFailure. Below the limit, it shows the message with either a retake
 * button or an automatic reset.
 */
package vng.com.vn.trueid

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

/**
 * Callback nhận kết quả xác thực khuôn mặt và cập nhật UI của SelfiePassiveFragment.
 */
internal class FaceVerifyCallback(
    private val owner: SelfiePassiveFragment
) : TrueIdClient.TokenListener {

    override fun onSuccess(value: String) {
        Helpers.logDebug("===== face verify success:", value)
        owner.getCurrentActivity().runOnUiThread {
            owner.viewBinding!!.maskView.stopTask = true
            owner.cameraSource?.stop()
            owner.viewBinding!!.maskView.process = 1f
            owner.viewBinding!!.maskView.percent = 1f
            owner.viewBinding!!.viewCheck.setGone()
        }
        // Called outside the runOnUiThread block, so it does not wait for the mask updates when
        // this callback arrives off the main thread.
        owner.viewModel.goToNextScreen()
    }

    override fun onError(error: TrueError) {
        owner.getCurrentActivity().runOnUiThread {
            owner.viewBinding!!.maskView.percent = -1f
            owner.viewBinding!!.viewCheck.setGone()
            owner.countDownOval.cancel()
        }
        // Codes above 400, e.g. 401, end the flow at once without using a retry; 400 and below
        // take the retry path.
        if (error.code > 400) {
            SessionState.lastError = error
            owner.viewModel.finishEkyc(null)
        } else if (!owner.registerFailure()) {
            owner.getCurrentActivity().runOnUiThread {
                owner.onFaceLost()
                owner.viewBinding!!.faceResultLabel.setText("")
                owner.viewBinding!!.errorView.makeVisible()
                owner.viewBinding!!.errorMessage.setHtmlText(error.message)

                if (TrueID.isImageConfirmation()) {
                    owner.viewBinding!!.btnRetakePhoto.run {
                        isEnabled = true
                        alpha = 1f
                    }
                    owner.viewBinding!!.btnRetakePhoto.setVisible()
                    val defaultColor =
                        if (Helpers.isInitialized()) Helpers.activity.getString(R.color.true_text_button_color) else "#FFFFFF"
                    // Chỉ dùng màu cấu hình khi có dạng #RRGGBB hoặc #AARRGGBB
                    val colorKey = "textButtonColor"
                    val configColor = if (TrueID.configUI.has(colorKey) && TrueID.configUI.getString(colorKey).let { color ->
                            color.startsWith("#") && (color.length == 7 || color.length == 9)
                        }
                    ) TrueID.configUI.getString(colorKey) else null
                    owner.viewBinding!!.btnRetakePhoto.setTextColor(
                        Color.parseColor(configColor ?: defaultColor))
                    owner.viewBinding!!.btnRetakePhoto.background = owner.createFilledDrawable()
                } else {
                    // Without image confirmation the capture resets by itself after errorTime
                    // seconds, e.g. 3 gives 3000 ms.
                    Handler(Looper.getMainLooper()).postDelayed({
                        owner.resetCapture()
                    }, TrueID.errorTime() * 1000L)
                }
            }
            Helpers.logDebug("===== face verify fail:", error.message)
        }
        // Cleared on every error path, including lockout and the over-400 case; onSuccess leaves
        // it unchanged.
        owner.isSubmitting = false
    }
}
