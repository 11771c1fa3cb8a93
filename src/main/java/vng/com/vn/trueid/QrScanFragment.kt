/*
 * Runs the QR-scanning camera step: it lays a scan overlay over the camera preview, decodes QR
 * text into document data and moves to the next step. onDisplayIdUpdated inflates the overlay,
 * collects its required views into qrLayout, binds texts and listeners, and themes it on the UI
 * thread. bindUseCases sets up the CameraX preview and analysis use cases; each decoded string is
 * split into fields and stored in SessionState. qrLayout is shared state: bindUseCases
 * dereferences it with !!, so the overlay must exist first, and the analyzer callback ignores
 * results once onDestroyView has cleared it.
 */
package vng.com.vn.trueid

import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import vng.com.vn.trueid.utils.Helpers
import vng.com.vn.trueid.views.CardQRMaskView

class QrScanFragment : CameraFragment() {
    companion object{

    }

    /**
     * Set in onDisplayIdUpdated; null before that and after onDestroyView.
     */
    private var qrLayout: CardQRBinding? = null

    override fun onDisplayIdUpdated() {
        // A repeated display update removes the previous overlay first, so overlays do not stack.
        qrLayout?.let { if (it.root != null) binding!!.root.removeView(it.root) }
        val layoutInflater = LayoutInflater.from(requireContext())
        val root = binding!!.root
        val view = layoutInflater.inflate(R.layout.trueid_camera_ui_qr_container, root, false)
        root.addView(view)

        // Yields the id of the first required view that is missing
        val missingId: Int = run {
            val backButton = ViewBindings.findChildViewById<AppCompatImageButton>(view, R.id.btnBack)
                ?: return@run R.id.btnBack
            val nextButton = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.btnSkip)
                ?: return@run R.id.btnSkip
            // The inflated root must be a ConstraintLayout, or this cast throws
            // ClassCastException.
            val layout = view as ConstraintLayout
            val capturedImageView = ViewBindings.findChildViewById<ImageView>(view, R.id.capturedImageView)
                ?: return@run R.id.capturedImageView
            val cardMaskView = ViewBindings.findChildViewById<CardQRMaskView>(view, R.id.cardMaskView)
                ?: return@run R.id.cardMaskView
            val cardImage = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.icoWatermark)
                ?: return@run R.id.icoWatermark
            val imageView = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.logoQR)
                ?: return@run R.id.logoQR
            val messageTop = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.messageTop)
                ?: return@run R.id.messageTop
            val progressBarLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.progressBarLayout)
                ?: return@run R.id.progressBarLayout
            val titleTop = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.titleTop)
                ?: return@run R.id.titleTop
            // The same ConstraintLayout is passed both as the root and as the layout argument.
            qrLayout = CardQRBinding(
                layout,
                backButton,
                nextButton,
                layout,
                capturedImageView,
                cardMaskView,
                cardImage,
                imageView,
                messageTop,
                progressBarLayout,
                titleTop
            )

            bindTextsAndListeners()
            qrLayout?.let {
                it.titleTop.applyCustomFont()
                it.messageTop.applyCustomFont()
                it.nextButton.applyCustomFont()
            }
            applyThemeOnUiThread()
            // Because run is inline, this return leaves onDisplayIdUpdated itself, so the throw
            // below is reached only when a lookup returned its id early.
            return
        }
        // getResourceName yields the full "package:type/name" form for the error message.
        val missingName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $missingName")
    }

    fun applyThemeOnUiThread() {
        qrLayout?.let {
            hostActivity.runOnUiThread {
                applyTheme(it,this)
            }
        }
    }

    private fun applyTheme(binding: CardQRBinding, activity: QrScanFragment) {
        binding.backButton.setVectorPathColor(
            activity.hostActivity,
            R.drawable.true_ic_close,
            "close_color",
            ThemeHolder.theme.closeColor
        )
        // The message margins depend on the mask frame, which is known only after layout; the
        // listener removes itself so it runs once. Because it runs after layout, it overrides the
        // messageTop margins set further down. With no defaultSpacing configured, every spacing
        // here is 18dp.
        binding.cardMaskView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.cardMaskView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                Log.e("trueid", " cardMaskView onImageSaved : " + System.currentTimeMillis())
                val logoSpacing = if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18
                binding.qrImage.setMargin(Helpers.dpToPx(logoSpacing))
                val startSpacing = if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18
                val startSpacingPx = Helpers.dpToPx(startSpacing)
                // The message's top margin equals the mask's bottom edge, which places the message
                // directly under the cutout.
                val maskBottom = binding.cardMaskView.frame.bottom.toInt()
                val endSpacing = if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18
                binding.messageTop.setMargins(startSpacingPx, maskBottom, Helpers.dpToPx(endSpacing), 0)

            }
        })
        // The top padding equals the status bar height, which keeps the close icon clear of the
        // status bar.
        binding.backButton.setPadding(ThemeHolder.theme.defaultSpacing,activity.getStatusBarHeight(),ThemeHolder.theme.defaultSpacing,ThemeHolder.theme.defaultSpacing )

        binding.titleTop.setTextColor(ThemeHolder.theme.titleColor)
        binding.messageTop.setTextColor(ThemeHolder.theme.textColor)
        binding.cardMaskView.setMaskColor(ThemeHolder.theme.backgroundColor)
        binding.cardMaskView.setRoundRadius(ThemeHolder.theme.borderRadius)
        binding.nextButton.setTextColor(ThemeHolder.theme.secondaryColor)
        binding.nextButton.setMargins( ThemeHolder.theme.defaultSpacing, 0, ThemeHolder.theme.defaultSpacing, ThemeHolder.theme.buttonMarginBottom)
        binding.nextButton.background = activity.createBorderDrawable()
        // The skip button is hidden whenever an NFC listener has been initialized.
        if (TrueID.isInitNFCListener()) binding.nextButton.setGone()
        binding.messageTop.setMargins(ThemeHolder.theme.defaultSpacing, Helpers.dpToPx(20), ThemeHolder.theme.defaultSpacing, 0)
        binding.icoWatermark.setImageResource(activity.getWatermarkResId())
        if (!TrueID.isShowWatermark()) binding.icoWatermark.setGone()

        activity.setupStepBar(binding.progressBarLayout, "SCANQR")
    }

    private fun onBackClicked(activity: QrScanFragment, view: View) {
        // Back aborts the flow through the view model; skip moves on without a scanned code.
        activity.viewModel.abort()
    }

    private fun onSkipClicked(activity: QrScanFragment, view: View) {
        activity.gotoNextStep()
    }

    fun bindTextsAndListeners() {
        qrLayout?.let {
            it.titleTop.setTextFromResource(R.string.true_id_qr_scan)
            it.messageTop.setTextFromResource(R.string.true_id_qr_scan_message)
            it.backButton.setOnClickListener {
                onBackClicked(this@QrScanFragment, it)
            }
            it.nextButton.setOnClickListener {
                onSkipClicked(this@QrScanFragment, it)
            }
        }

    }

    override fun onDestroyView() {
        // Cleared before super, so analyzer callbacks that arrive after this see null and do
        // nothing.
        qrLayout = null
        super.onDestroyView()
    }

    override fun bindUseCases() {
        val displayMetrics = DisplayMetrics()
        // getRealMetrics includes the system bar areas, so the full physical screen drives the
        // aspect ratio.
        binding!!.previewView.display.getRealMetrics(displayMetrics)

        Helpers.logDebug("Screen metrics: ${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}")
        val screenAspectRatio = computeAspectRatio(displayMetrics.widthPixels, displayMetrics.heightPixels)
        Helpers.logDebug("Preview aspect ratio: $screenAspectRatio")
        val rotation = binding!!.previewView.display.rotation
        val cameraProvider =
            cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(lensFacing).build()

        preview =
            Preview.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build()

        val viewFinderSize = Size(binding!!.previewView.width, binding!!.previewView.height)

        // KEEP_ONLY_LATEST drops frames while the analyzer is still busy, so only the newest frame
        // is analyzed.
        imageAnalysis =
            ImageAnalysis.Builder()
                .setTargetResolution(viewFinderSize)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetRotation(rotation)
                .build()
                .also {
                    it.setAnalyzer(
                        cameraExecutor,
                        QrCodeAnalyzer({onQrCodesDetected ->
                            Helpers.logDebug("Qr raw : $onQrCodesDetected")
                            Helpers.logDebug("rawValue: $onQrCodesDetected")
                            // A result is acted on only while tryClick returns false and the
                            // overlay still exists; the mrzInfo check limits it to the first
                            // successful parse.
                            if (!tryClick() && qrLayout != null){
                                if (SessionState.mrzInfo == null){
                                    Helpers.logDebug("showDataQr : ${onQrCodesDetected}")
                                    try {
                                        // QR fields are separated by '|'; with seven fields the date sits one place later
                                        val list = onQrCodesDetected.replace("O","0").replace("||","|").split("|")
                                        list.forEach {
                                            Helpers.logDebug("list it $it")
                                        }
                                        val documentNumber = list[0].substring(3,12)
                                        var dataGD = list[2]
                                        if (list.size == 7){
                                            dataGD = list[3]
                                        }
                                        // Both dates come from the same field; the expiry value is
                                        // that date passed through adjustBirthDay.
                                        val dateOfBirthDay = formatToShortDate(dataGD)
                                        val expiryDate = adjustBirthDay(formatToShortDate(dataGD))
                                        Helpers.logDebug("documentNumber $documentNumber")
                                        Helpers.logDebug("dateOfBirthDay $dateOfBirthDay")
                                        Helpers.logDebug("expiryDate $expiryDate")
                                        SessionState.ocrSessionId = onQrCodesDetected
                                        SessionState.mrzInfo = Helpers.buildMrzInfo(documentNumber,dateOfBirthDay,expiryDate)
                                        gotoNextStep(500)
                                    }catch (it: Exception){
                                        it.printStackTrace()
                                    }
                                }
                            }
                        }, qrLayout!!.cardMaskView.frame,viewFinderSize)
                    )
                }

        // Unbinding first releases earlier use cases before these are bound to the fragment's
        // lifecycle.
        cameraProvider.unbindAll()

        try {
            // Bind use cases to camera
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageAnalysis)

            preview?.setSurfaceProvider(binding!!.previewView.surfaceProvider)

            // cameraInfo is forced non-null; a failure here is caught and logged like a failed
            // binding.
            observeCameraState(camera?.cameraInfo!!)
        } catch (exc: Exception) {
            Helpers.logError("Use case binding failed", exc)
        }
    }
}
