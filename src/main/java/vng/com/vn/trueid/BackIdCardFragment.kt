/*
 * Runs the back-side card scan, which reads the card's MRZ from camera frames. onDisplayIdUpdated
 * inflates the card layout into the parent binding, applies fonts and theme, and sets the
 * back-side texts. bindUseCases then builds a text-recognition processor, attaches it as the image
 * analyzer, and binds preview, capture and analysis to the lifecycle. Each frame goes to
 * analyzeFrame, which sizes the overlay once and passes the frame to the processor. An MRZ result
 * moves the flow on only while SessionState.mrzInfo is still unset, and the processor is stopped
 * on pause and on destroy.
 */
package vng.com.vn.trueid

import android.graphics.RectF
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.jmrtd.lds.icao.MRZInfo
import vng.com.vn.trueid.utils.Helpers

open class BackIdCardFragment : CameraFragment() {
    /**
     * Null until onDisplayIdUpdated runs and again after onDestroyView. Methods that post work to
     * the UI thread copy it into a local first.
     */
    var viewBinding: CardLayoutBinding? = null
    /**
     * Set by bindUseCases. It stays null if the processor can't be built, and then no analyzer is
     * attached.
     */
    var textProcessor: ImageAnalyzer? = null
    /**
     * Set when the analyzer is attached so that the next frame sizes the graphic overlay.
     * analyzeFrame clears it after doing so.
     */
    var orientationPending = false

    override fun onVolumeDown() {
        // ignore
    }

    override fun onDestroyView() {
        // With the reference cleared, applyThemeOnUi and setupBackSide do nothing once the view is
        // gone.
        viewBinding = null
        super.onDestroyView()
    }

    override fun onDisplayIdUpdated() {
        // Any card layout from an earlier call is removed first, so repeated display updates don't
        // stack layouts. The new one is attached straight to binding's root.
        if (viewBinding?.root != null) {
            binding!!.root.removeView(viewBinding!!.root)
        }
        viewBinding =
            CardLayoutBinding.inflate(
                LayoutInflater.from(requireContext()),
                binding!!.root,
                true
            )
        ViewUtils.applyCustomFont(viewBinding!!.titleTop)
        ViewUtils.applyCustomFont(viewBinding!!.messageTop)
        ViewUtils.applyCustomFont(viewBinding!!.errorMessage)
        ViewUtils.applyCustomFont(viewBinding!!.btnTakePhoto)
        ViewUtils.applyCustomFont(viewBinding!!.btnRetakePhoto)
        ViewUtils.applyCustomFont(viewBinding!!.btnUseThisPhoto)
        // The theme is posted to the UI thread, while setupBackSide runs on the calling thread.
        // The two may therefore apply in either order.
        applyThemeOnUi()
        setupBackSide()
    }

    open fun applyThemeOnUi() {
        val vb = viewBinding
        if (vb != null) {
            // The runnable styles the binding captured here, even if viewBinding changes before it
            // runs.
            hostActivity.runOnUiThread { applyStyles(vb, this) }
        }
    }

    open fun setupBackSide() {
        val vb = viewBinding
        if (vb != null) {
            vb.btnBack.setOnClickListener { onCloseClick(this, it) }
            // Resets the mask progress and hides the action row. Only the back button is wired on
            // this side.
            vb.cardMaskView.setProgress(0)
            ViewUtils.setTextFromResource(vb.titleTop, R.string.true_id_back_side_photo)
            ViewUtils.setTextFromResource(vb.messageTop, R.string.true_id_back_side_message)
            ViewUtils.setGone(vb.viewAction)
        }
    }

    override fun bindUseCases() {
        super.bindUseCases()
        // If the processor can't be built, the method returns before the analyzer is attached and
        // before any use cases are bound. The screen then shows no camera from this method.
        textProcessor = try {
            Log.i("TrueID", "Using Custom Object Detector (with object labeler) Processor")
            TextRecognitionProcessor(hostActivity, TextRecognizerOptions.Builder().build(), object : TextRecognitionProcessor.MrzListener {
                override fun onMrz(mrzInfo: MRZInfo?) {
                    if (mrzInfo != null) {
                        Helpers.logDebug("Scanned Text Buffer Passport ->>>> Doc Number: $mrzInfo")
                        Helpers.logDebug("TextRecognitionProcessor $mrzInfo")
                        // Results arrive for many frames, and this guard lets only the first
                        // stored MRZ move the flow on. postStartStep runs before the value is
                        // stored and before navigation.
                        if (SessionState.mrzInfo == null) {
                            postStartStep()
                            SessionState.mrzInfo = mrzInfo
                            viewModel.goToNextScreen()
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // The failure is shown only when debugging is on; otherwise it is silent.
            if (Helpers.debugEnabled) {
                Toast.makeText(
                    hostActivity, "Can not create image processor: " + e.localizedMessage,
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        // Raised before frames start arriving, so the first analyzed frame sets the overlay size.
        orientationPending = true
        // The analyzer runs on the main executor, so analyzeFrame and its overlay updates run on
        // the main thread.
        imageAnalysis?.setAnalyzer(ContextCompat.getMainExecutor(hostActivity)) { imageProxy: ImageProxy ->
            analyzeFrame(this, imageProxy)
        }
        try {
            camera = cameraProvider?.bindToLifecycle(
                this, cameraSelector,
                preview, imageCapture, imageAnalysis
            )
            preview?.setSurfaceProvider(binding!!.previewView.surfaceProvider)
        } catch (e: Exception) {
            // A binding failure is only logged. The processor and analyzer stay set up, but frames
            // may never arrive.
            Helpers.logError("Use case binding failed", e)
        }
        val vb = viewBinding
        // Debug only: the test image view and the overlay are placed and sized to the mask's
        // detection frame. For example, a frame with top 300 and size 800x500 gives both views a
        // top margin of 300 and a size of 800x500.
        if (Helpers.debugEnabled && vb != null) {
            val scanRegion: RectF = vb.cardMaskView.frameDetect
            Helpers.logError("trueid image  frameDetect : width = ${scanRegion.width()} height ${scanRegion.height()}")

            ViewUtils.makeVisible(vb.capturedImageViewTest)
            ViewUtils.makeVisible(vb.graphicOverlay)
            ViewUtils.setTopMargin(vb.capturedImageViewTest, scanRegion.top.toInt())
            ViewUtils.setTopMargin(vb.graphicOverlay, scanRegion.top.toInt())
            vb.capturedImageViewTest.layoutParams.height = scanRegion.height().toInt()
            vb.capturedImageViewTest.layoutParams.width = scanRegion.width().toInt()
            vb.graphicOverlay.layoutParams.height = scanRegion.height().toInt()
            vb.graphicOverlay.layoutParams.width = scanRegion.width().toInt()
        }
    }

    override fun onPause() {
        super.onPause()
        // onDestroy also stops the processor, so stop can be called twice in one lifecycle.
        if (textProcessor != null) {
            textProcessor!!.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (textProcessor != null) {
            textProcessor!!.stop()
        }
    }

    companion object {
        private fun onCloseClick(backIdCardFragment: BackIdCardFragment, view: View) {
            backIdCardFragment.viewModel.abort()
        }

        /**
         * Applies colors, paddings, drawables and margins from ThemeHolder.theme. Margins that
         * depend on the mask's frame wait for a global layout pass, because the frame is only
         * known after layout.
         */
        private fun applyStyles(binding: CardLayoutBinding, fragment: BackIdCardFragment) {
            val theme = ThemeHolder.theme
            ViewUtils.setVectorPathColor(
                binding.btnBack,
                fragment.hostActivity,
                R.drawable.true_ic_close,
                "close_color",
                theme.closeColor
            )
            binding.cardMaskView.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself first, so it runs once and later layouts
                        // don't apply the margins again.
                        binding.cardMaskView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val frame: RectF = binding.cardMaskView.frame
                        // Places the message just under the frame. With frame.bottom 900 and
                        // defaultSpacing 16, the top margin is 916.
                        ViewUtils.setMarginsAndLayout(
                            binding.messageTop,
                            theme.defaultSpacing,
                            frame.bottom.toInt() + theme.defaultSpacing,
                            theme.defaultSpacing,
                            0
                        )
                        // Centers the progress view on the frame's middle, shifted up by half of
                        // errorView's height. With bottom 900, height 400 and errorView height 80,
                        // the margin is 700 - 40 = 660.
                        ViewUtils.setTopMargin(
                            binding.viewProgressStatus,
                            (frame.bottom.toInt() - frame.height() / 2).toInt() - binding.errorView.height / 2
                        )
                        // Insets errorView on both sides by frame.left plus defaultSpacing.
                        ViewUtils.setMarginsAndLayout(
                            binding.errorView,
                            frame.left.toInt() + theme.defaultSpacing,
                            0,
                            frame.left.toInt() + theme.defaultSpacing,
                            0
                        )
                    }
                })
            // The top padding equals the status bar height, so the close icon sits below the
            // status bar.
            binding.btnBack.setPadding(
                theme.defaultSpacing,
                fragment.getStatusBarHeight(),
                theme.defaultSpacing,
                theme.defaultSpacing
            )
            binding.titleTop.setTextColor(theme.titleColor)
            binding.messageTop.setTextColor(theme.textColor)
            binding.cardMaskView.setMaskColor(theme.backgroundColor)
            binding.cardMaskView.setRoundRadius(theme.borderRadius)
            binding.errorMessage.setTextColor(theme.errorTextColor)

            binding.btnTakePhoto.background = fragment.createFilledDrawable()
            binding.btnTakePhoto.setTextColor(theme.textButtonColor)
            binding.btnUseThisPhoto.background = fragment.createFilledDrawable()
            binding.btnUseThisPhoto.setTextColor(theme.textButtonColor)
            ViewUtils.setMarginsAndLayout(
                binding.btnRetakePhoto, theme.defaultSpacing, 0, theme.defaultSpacing,
                theme.smallSpacing
            )
            ViewUtils.setMarginsAndLayout(
                binding.btnTakePhoto, theme.defaultSpacing, 0, theme.defaultSpacing,
                theme.buttonMarginBottom
            )
            ViewUtils.setMarginsAndLayout(
                binding.btnUseThisPhoto, theme.defaultSpacing, 0, theme.defaultSpacing,
                theme.smallSpacing
            )
            binding.btnRetakePhoto.background = fragment.createBorderDrawable()
            binding.btnRetakePhoto.setTextColor(theme.secondaryColor)

            // Watermark
            binding.icoWatermark.setImageResource(fragment.getWatermarkResId())
            // The watermark image is always set, and the view is hidden afterwards when watermarks
            // are turned off.
            if (!TrueID.isShowWatermark()) {
                ViewUtils.setGone(binding.icoWatermark)
            }
        }

        private fun analyzeFrame(backIdCardFragment: BackIdCardFragment, imageProxy: ImageProxy) {
            // The overlay gets the frame size in upright orientation. For 90 or 270 degrees, width
            // and height are swapped, so a 640x480 frame rotated 90 becomes 480x640. Front-lens
            // frames are flagged as mirrored.
            if (backIdCardFragment.orientationPending) {
                // The front camera's image is mirrored.
                val mirrored = backIdCardFragment.lensFacing == CameraSelector.LENS_FACING_FRONT
                val rotation = imageProxy.imageInfo.rotationDegrees
                if (rotation == 0 || rotation == 180) {
                    backIdCardFragment.viewBinding!!.graphicOverlay
                        .setImageSize(imageProxy.width, imageProxy.height, mirrored)
                } else {
                    backIdCardFragment.viewBinding!!.graphicOverlay
                        .setImageSize(imageProxy.height, imageProxy.width, mirrored)
                }
                backIdCardFragment.orientationPending = false
            }

            // Only MlKitException is caught here; it is logged and shown as a short toast. Other
            // exceptions leave the analyzer.
            try {
                backIdCardFragment.textProcessor!!.processImage(imageProxy, backIdCardFragment.viewBinding!!.graphicOverlay)
            } catch (e: MlKitException) {
                Helpers.logError("Failed to process image. Error: " + e.localizedMessage)
                Toast.makeText(
                    backIdCardFragment.hostActivity,
                    e.localizedMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
