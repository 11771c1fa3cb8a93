package vng.com.vn.trueid

import android.graphics.Color
import android.util.Log
import vng.com.vn.trueid.models.SecurityEx
import vng.com.vn.trueid.utils.Helpers

/**
 * Callbacks from SelfieFaceDetector that update the fragment's timing and capture state.
 */
class FaceDetectionCallback(val owner: SelfiePassiveFragment) :
    SelfieFaceDetector.SelfieListener {

    override fun onReady() {
        // A lastTickTime of 0 means no timeout window is running. The first onReady starts one.
        // E.g. starting at 10,000 ms, TIME_OUT fires on any onReady at 70,000 ms or later.
        if (owner.lastTickTime == 0L) {
            owner.lastTickTime = System.currentTimeMillis()
        }
        // Check if time out
        if (owner.lastTickTime > 0 && System.currentTimeMillis() - owner.lastTickTime >= 60000) {
            // stop task if time out
            owner.viewBinding!!.maskView.stopTask = true
            owner.viewModel.onSecurityError(SecurityEx.TIME_OUT)
        }
    }

    /**
     * The face passed every check, so capture is allowed. It resets the timeout window,
     * enables taking a photo and starts auto capture.
     */
    override fun onFaceAccepted() {
        owner.lastTickTime = 0
        Log.e(owner.logTag, "FaceDetectorProcessor success ")
        owner.lastCheckTime = System.currentTimeMillis()
        owner.isAvailableTakePhoto = true
        owner.startAutoCapture()
        owner.onFaceGood()
    }

    override fun onEyesStateChanged(eyesOpen: Boolean) {
        owner.isAvailableTakePhoto = false
        owner.countdownStartTime = System.currentTimeMillis()

        owner.stopCountDown()
        owner.updateFaceFeedbackAsync(eyesOpen)
    }

    override fun onMultipleFaces() {
        // Resetting to 0 makes the next onReady start a fresh 60 s window. Capture stays blocked
        // until onFaceAccepted runs again.
        owner.lastTickTime = 0
        owner.stopCountDown()
        owner.isAvailableTakePhoto = false

        owner.countdownStartTime = System.currentTimeMillis()

        // Views may be touched only on the UI thread, and this callback may arrive elsewhere.
        owner.hostActivity.runOnUiThread { showFaceErrorText(owner) }

    }

    override fun onEyesClosed() {
        owner.lastTickTime = 0
        owner.stopCountDown()
        owner.isAvailableTakePhoto = false
        owner.countdownStartTime = System.currentTimeMillis()

        owner.hostActivity.runOnUiThread { showEyesClosedError(owner) }
    }

    companion object {
        fun showEyesClosedError(owner: SelfiePassiveFragment) {
            ViewUtils.setTextFromResource(owner.viewBinding!!.faceResultLabel, R.string.true_eyes_close)
            // Falls back to white when Helpers is not initialized.
            val defaultColor = if (!Helpers.isInitialized()) "#FFFFFF" else {
                Helpers.activity.getString(R.color.true_error_color)
            }
            // Configured color is used only when it is a "#RRGGBB" or "#AARRGGBB" value
            val key = "errorTextColor"
            val isValidColor = if (TrueID.configUI.has(key)) {
                val color = TrueID.configUI.getString(key)
                // Only the shape is checked. "#FF0000" (7 chars) and "#80FF0000" (9 chars) pass,
                // while "FF0000" and "#F00" fall back to the default.
                color.startsWith("#") && (color.length == 7 || color.length == 9)
            } else false
            val configColor = if (isValidColor) TrueID.configUI.getString(key) else null
            owner.viewBinding!!.faceResultLabel.setTextColor(
                Color.parseColor(configColor ?: defaultColor)
            )
        }

        fun showFaceErrorText(owner: SelfiePassiveFragment) {
            ViewUtils.setTextFromResource(owner.viewBinding!!.faceResultLabel, R.string.true_error_than_a_face)
            val defaultColor = if (!Helpers.isInitialized()) "#FFFFFF" else {
                Helpers.activity.getString(R.color.true_error_color)
            }
            // Configured color is used only when it is a "#RRGGBB" or "#AARRGGBB" value
            val key = "errorTextColor"
            val isValidColor = if (TrueID.configUI.has(key)) {
                val color = TrueID.configUI.getString(key)
                color.startsWith("#") && (color.length == 7 || color.length == 9)
            } else false
            val configColor = if (isValidColor) TrueID.configUI.getString(key) else null
            owner.viewBinding!!.faceResultLabel.setTextColor(
                Color.parseColor(configColor ?: defaultColor)
            )
        }

    }
}
