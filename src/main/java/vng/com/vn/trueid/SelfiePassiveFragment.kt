/*
 * Runs the passive selfie step: it shows the camera preview, captures one frame of it, and either
 * lets the user confirm that frame or submits it on its own through a countdown. In onResume, once
 * camera permissions are granted, a CameraSource is paired with a SelfieFaceDetector. The detector
 * reports back through onFaceGood, onFaceLost and updateFaceFeedbackAsync, which switch the check
 * icons and the take button. A capture sets capturedBitmap, and from then on face feedback stops
 * changing the screen. ProgressCountDownTimer then sends a cropped copy to scanSelfie once, with
 * isSubmitting guarding against a second send, until resetCapture clears that state for a retake.
 */
package vng.com.vn.trueid

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import com.devs.vectorchildfinder.VectorChildFinder
import java.io.IOException
import vng.com.vn.trueid.utils.Helpers
import vng.com.vn.trueid.utils.facedetector.BitmapCopyListener
import vng.com.vn.trueid.utils.facedetector.CameraSourcePreview
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay
import vng.com.vn.trueid.views.SelfiePassiveMaskView

/**
 * The camera, detector and countdown callbacks can run off the UI thread, so every view change
 * here is posted with hostActivity.runOnUiThread.
 */
class SelfiePassiveFragment : BaseVerifyFragment() {

    /**
     * Set in onCreateView. Most methods dereference it with !!, so they assume the view has been
     * created.
     */
    var viewBinding: TrueidCameraUiPassiveBinding? = null
    /**
     * Created on the first onResume that has camera permission, released in onDestroy, and set
     * back to null when the preview fails to start, so the next onResume builds a new one.
     */
    var cameraSource: CameraSource? = null

    var lastTickTime: Long = 0
    /**
     * Reset to 0 by resetCapture. startAutoCapture compares lastCheckTime against it.
     */
    var countdownStartTime: Long = 0
    var lastCheckTime: Long = 0

    /**
     * Gates both capturePhoto and startAutoCapture. A false value blocks every capture path.
     */
    var isAvailableTakePhoto = true

    val logTag: String = "SelfiePassiveFragment"
    // Captured bitmap for UI interaction
    private var capturedBitmap: Bitmap? = null
    /**
     * Set just before scanSelfie is called, so that later ticks do not send again. It is cleared
     * only by resetCapture.
     */
    var isSubmitting: Boolean = false

    /**
     * Marks both checks as passed, using the theme's success color on the "check_color" path, and
     * enables the take button at full opacity.
     */
    override fun onFaceGood() {
        hostActivity.runOnUiThread {
            viewBinding?.let { b ->
                b.faceResultLabel.setTextFromResource(R.string.true_good_face)
                b.faceResultLabel.setTextColor(Color.GREEN)
                b.ck1.setImageResource(R.drawable.true_checked)
                b.ck1.setVectorPathColor(hostActivity, R.drawable.true_checked, "check_color", ThemeHolder.theme.detectSuccessColor)
                b.ck2.setImageResource(R.drawable.true_checked)
                b.ck2.setVectorPathColor(hostActivity, R.drawable.true_checked, "check_color", ThemeHolder.theme.detectSuccessColor)
                b.btnTakePhoto.isEnabled = true
                b.btnTakePhoto.alpha = 1f
            }
        }
    }

    /**
     * Hides all three action buttons. resetCapture calls this first and then shows the take button
     * again.
     */
    override fun onFaceLost() {
        hostActivity.runOnUiThread {
            hideButtons()
        }
    }

    /**
     * Puts the screen back into the "not ready" state: an error-colored hint (move closer, or
     * frame your face), both check icons unchecked in the primary color, and the take button
     * disabled at half opacity. It does nothing while a submit is in flight or after a frame has
     * been captured, so detector callbacks cannot overwrite the review screen. Any exception
     * inside is only logged.
     */
    fun updateFaceFeedbackAsync(isMoveCloser: Boolean) {
        try {
            hostActivity.runOnUiThread {
                if (isSubmitting) return@runOnUiThread
                if (capturedBitmap == null) {
                    viewBinding!!.let { b ->
                        if (isMoveCloser) {
                            b.faceResultLabel.setTextFromResource(R.string.true_feedback_move_phone_closer)
                        } else {
                            b.faceResultLabel.setTextFromResource(R.string.true_presession_frame_your_face)
                        }
                    }
                    viewBinding!!.faceResultLabel.setTextColor(ThemeHolder.theme.errorTextColor)
                    viewBinding?.let { b ->
                        b.ck1.setImageResource(R.drawable.true_check)
                        // The drawable is set first and its "check_color" path recolored
                        // afterward. invalidate() is needed to redraw the icon with the new
                        // stroke.
                        val vectorChildFinder = VectorChildFinder(context, R.drawable.true_check, b.ck1)
                        val pathName = "check_color"
                        val path = vectorChildFinder.findPathByName(pathName)
                        path.strokeColor = ThemeHolder.theme.primaryColor
                        b.ck1.invalidate()

                        b.ck2.setImageResource(R.drawable.true_check)
                        val helpIcon = VectorChildFinder(context, R.drawable.true_check, b.ck2)
                        val pathNameHelp = "check_color"
                        val pathHelp = helpIcon.findPathByName(pathNameHelp)
                        pathHelp.strokeColor = ThemeHolder.theme.primaryColor
                        b.ck2.invalidate()

                        b.btnTakePhoto.isEnabled = false
                        b.btnTakePhoto.alpha = 0.5f
                    }
                }
            }
        } catch (e: Exception) {
            Helpers.logDebug("Use case binding failed", e)
        }
    }

    /**
     * Captures a frame from the camera preview
     */
    fun capturePhoto() {
        Log.e(logTag,"capturePhoto isAvailableTakePhoto "+ isAvailableTakePhoto+" isRunManual "+false+" currBitmap "+ (capturedBitmap==null))
        // Ignores the request once a frame is already held, so repeated taps or auto-capture calls
        // take at most one picture until resetCapture.
        if (!isAvailableTakePhoto || capturedBitmap != null) return
        Log.e(logTag,"takePhoto isAvailableTakePhoto")
        val cameraPreview = viewBinding?.previewView ?: return
        // onBitmapCaptured skips a null result. onCaptureFailed does nothing, so after a failed
        // copy capturedBitmap stays null and another capture can be attempted.
        val callback = object : CameraSourcePreview.CaptureCallback {
            override fun onBitmapCaptured(bitmap: Bitmap?) {
                bitmap?.let { onPhotoCaptured(it) }
            }

            override fun onCaptureFailed() {
            }
        }
        // The bitmap is sized to the SurfaceView as it is laid out right now. PixelCopy fills it
        // with what the surface currently shows.
        val bitmap = Bitmap.createBitmap(cameraPreview.surfaceView.width, cameraPreview.surfaceView.height, Bitmap.Config.ARGB_8888)
        // PixelCopy exists only from API 24 (N). On older devices the empty bitmap is made but
        // never filled, and no capture happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val surfaceView = cameraPreview.surfaceView
            PixelCopy.request(surfaceView, bitmap, BitmapCopyListener(cameraPreview, callback, bitmap), surfaceView.handler)
        }
    }

    /**
     * Handles a captured photo
     */
    fun onPhotoCaptured(bitmap: Bitmap) {
        // This guard repeats the one in capturePhoto, because the copy result arrives
        // asynchronously and a second result must not replace the first frame.
        if (capturedBitmap != null) return
        capturedBitmap = bitmap
        SessionState.livenessMode = LivenessDetectionMode.Passive
        Log.e(logTag," onImageSaved onImageSaved onImageSaved")
        hostActivity.runOnUiThread {
            showCapturedPreview()
        }
        // Removes whatever fragment is tagged "CameraView" from the host. resetCapture does the
        // same.
        FragmentHelper.remover.removeFragment(hostActivity, cameraTag)
        if(TrueID.isImageConfirmation()) {
            // With confirmation enabled, stopTask is raised on the mask view. resetCapture lowers
            // it again.
            viewBinding!!.maskView.stopTask = true
        }
    }

    /**
     * Runs on the UI thread (posted from onPhotoCaptured). It hides the pulse label and removes
     * the take button before the captured image is shown.
     */
    private fun showCapturedPreview(){
        viewBinding!!.pulseCountDown.setInvisible()
        viewBinding!!.btnTakePhoto.setGone()
        viewBinding?.let {
            hostActivity.runOnUiThread {
                showCapturedImage(it)
            }
        }
    }
    /**
     * Dims and disables all three buttons while the countdown runs, so no retake or second submit
     * can start mid-countdown. resetCapture turns them back on.
     */
    private fun disableButtons() {
        viewBinding!!.apply {
            btnTakePhoto.alpha = 0.5f
            btnTakePhoto.isEnabled = false
            btnUseThisPhoto.alpha = 0.5f
            btnUseThisPhoto.isEnabled = false
            btnRetakePhoto.alpha = 0.5f
            btnRetakePhoto.isEnabled = false
        }
    }

    private fun hideButtons() {
        viewBinding!!.btnTakePhoto.setGone()
        viewBinding!!.btnUseThisPhoto.setGone()
        viewBinding!!.btnRetakePhoto.setGone()
    }

    /**
     * Shows the frozen frame. Then it either offers Retake / Use this photo when
     * TrueID.isImageConfirmation() is true, or starts the 4000 ms countdown that submits on its
     * own.
     */
    private fun showCapturedImage(it: TrueidCameraUiPassiveBinding) {
        it.capturedImageView.setImageBitmap(capturedBitmap)
        viewBinding!!.capturedImageView.setVisible()

        if (TrueID.isImageConfirmation()) {
            // Show review action buttons when confirmation is enabled
            viewBinding!!.btnRetakePhoto.setVisible()
            viewBinding!!.btnUseThisPhoto.setVisible()
        } else {
            // Auto-submit: start the countdown that submits the photo
            Log.e(logTag," onImageSaved onImageSaved auto submit")
            startCountDown(4000L)
        }
    }

    /**
     * Returns to live capture: it clears the held frame, the submit flag and the timing fields,
     * and restores the mask, the buttons and their theme styling. When called on the UI thread,
     * onFaceLost hides the buttons first, and the block below then shows the take button again.
     * The final updateFaceFeedbackAsync(false) runs with capturedBitmap already null, so it
     * disables the take button until onFaceGood enables it.
     */
    fun resetCapture() {
        onFaceLost()
        isSubmitting = false
        capturedBitmap = null
        lastCheckTime = 0
        countdownStartTime = 0
        // Reset UI
        viewBinding!!.apply {
            viewCheck.setVisible()
            maskView.percent = 0F
            maskView.stopTask = false
            // -1 is written here as the mask's progress on a reset.
            maskView.process = -1.0f
            faceResultLabel.text = ""
            capturedImageView.setInvisible()
            capturedImageView.setImageBitmap(capturedBitmap)
            FragmentHelper.remover.removeFragment(hostActivity, cameraTag)
            errorView.setInvisible()
            btnRetakePhoto.setGone()
            btnRetakePhoto.setTextColor(ThemeHolder.theme.secondaryColor)
            btnRetakePhoto.background = createBorderDrawable()
            btnTakePhoto.setVisible()
            btnTakePhoto.isEnabled = true
            btnTakePhoto.alpha = 1f
            btnUseThisPhoto.isEnabled = true
            btnUseThisPhoto.alpha = 1f
            btnRetakePhoto.isEnabled = true
            btnRetakePhoto.alpha = 1f
        }
        updateFaceFeedbackAsync(false)
    }
    /**
     * When the base class's tryClick(countDownMs) returns true, nothing starts. Otherwise the
     * buttons are disabled and the timer is (re)started. The timer is built only on the first
     * call, so its duration and 100 ms tick come from that first countDownMs, and later calls
     * restart the same timer.
     */
    fun startCountDown(countDownMs: Long) {
        Log.e(logTag," initProgress initProgress initProgress "+countDownMs)
        if(tryClick(countDownMs))
        {
            Log.e(logTag," initProgress initProgress checkClick ")
            return
        }
        Log.d(logTag," this::countDownOval.isInitialized")
        if (!this::countDownOval.isInitialized) {
            Log.e(logTag," this::countDownOval.isInitialized")
            countDownOval = ProgressCountDownTimer(countDownMs,this)
        }
        hostActivity.runOnUiThread {
            disableButtons()
        }
        Log.d(logTag," initProgress countDownOval.start()")
        countDownOval.start()
    }

    /**
     * Stays uninitialized until the first startCountDown call. The isInitialized check there
     * prevents an access before assignment.
     */
    lateinit var countDownOval: CountDownTimer
    /**
     * Returns while a frame is held or when manual selfie is on. Otherwise it shows the pulse
     * label and captures only once at least 800 ms separate countdownStartTime and lastCheckTime.
     * For example, with countdownStartTime 1000 and lastCheckTime 1500 the gap is 500, so it
     * returns with the label still shown. At 1800 it captures and hides the label.
     */
    fun startAutoCapture() {
        // With isManualSelfie the picture is taken only by the button.
        if(capturedBitmap!=null || TrueID.isManualSelfie()) return
        Log.i(logTag, "startAutoCaptureCountDown isCountDown" + false)
        viewBinding!!.pulseCountDown.setVisible()
        val countDown = 800L
        if (!isAvailableTakePhoto || lastCheckTime - countdownStartTime < countDown) {
            return
        }
        capturePhoto()
        hostActivity.runOnUiThread {
            hideCountDownLabel()
        }
    }
    /**
     * Ticks every 100 ms. On each tick progress = millisUntilFinished / countDownMs. With 4000 ms,
     * a tick at 3900 gives 0.975 and a tick at 700 gives 0.175. Submitting is therefore possible
     * only while at least 800 ms remain (progress ≥ 0.2), and the mask fill shrinks toward 0.
     */
    private class ProgressCountDownTimer(private val countDownMs:Long,val selfiePassiveFragment: SelfiePassiveFragment) : CountDownTimer(countDownMs, 100) {
        override fun onTick(millisUntilFinished: Long) {
            selfiePassiveFragment.hostActivity.runOnUiThread {
                val progress = (millisUntilFinished.toDouble() / countDownMs).toFloat()
                if(progress>=0.2f) {
                    Log.e(selfiePassiveFragment.logTag," initProgress initProgress initProgress "+progress)
                    val selfieToken = SessionState.selfieToken
                    val currentBitmap = selfiePassiveFragment.capturedBitmap
                    // Submits only when no portrait image and no selfie token exist yet, a frame
                    // is held, and no request is in flight. Because isSubmitting is set below, at
                    // most one request goes out per capture, normally on the first tick.
                    if (SessionState.portraitImage == null && (selfieToken == null || selfieToken.isEmpty()) && currentBitmap!=null && !selfiePassiveFragment.isSubmitting) {
                        if (currentBitmap != null) {
                            try {
                                // Crops the held frame around its center to 900×1200, passing 0.5f
                                // and 0.4f, and encodes the crop as Base64 for the request. The
                                // full frame stays in capturedBitmap.
                                val croppedBitmap = BitmapUtils.cropCenter(
                                    currentBitmap,
                                    900,
                                    1200,
                                    0.5f,
                                    0.4f
                                )
                                Log.e(
                                    selfiePassiveFragment.logTag,
                                    " submitPhoto submitPhoto submitPhoto submitPhoto submitPhoto"
                                )
                                selfiePassiveFragment.isSubmitting = true
                                TrueIdClient.api.scanSelfie(
                                    Helpers.saveBitmapAsBase64(croppedBitmap),
                                    FaceVerifyCallback(selfiePassiveFragment)
                                )
                            } catch (ex: java.lang.Exception) {
                                TrueID.trackingCrash(ex)
                            }
                        }
                    }
                }
                // clickLocked is set on every tick and is not cleared anywhere in this timer.
                selfiePassiveFragment.clickLocked = true
                // Set the progress to the view
                selfiePassiveFragment.viewBinding?.maskView?.percent = progress
            }
        }
        /**
         * Clears the mask fill when time runs out. The submit itself has already happened on an
         * earlier tick.
         */
        override fun onFinish() {
            Log.e(selfiePassiveFragment.logTag," initProgress onFinish()")
            selfiePassiveFragment.viewBinding?.maskView?.percent = 0f
            cancel()
        }
    }
    /**
     * Only writes a log entry.
     */
    fun stopCountDown() {
        Log.i(logTag, "stopCountDown")
    }
    private fun hideCountDownLabel() {
        viewBinding!!.pulseCountDown.setInvisible()
    }

    /**
     * Tag of the fragment that onPhotoCaptured and resetCapture remove from the host activity.
     */
    private val cameraTag = "CameraView"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Binds views by hand: missingId is advanced before each lookup, so when a lookup returns
        // null, return@bind leaves the block with missingId naming that view. Execution then falls
        // through to the exception below. If every view is found, the method returns from inside
        // the block.
        val view = inflater.inflate(R.layout.trueid_camera_ui_passive, container, false)
        // Look up every required child view; the first missing id is reported below
        var missingId = R.id.btnBack
        run bind@{
            val btnBack = ViewBindings.findChildViewById<AppCompatImageButton>(view, missingId) ?: return@bind
            missingId = R.id.btnRetakePhoto
            val btnRetakePhoto = ViewBindings.findChildViewById<AppCompatButton>(view, missingId) ?: return@bind
            missingId = R.id.btnTakePhoto
            val btnTakePhoto = ViewBindings.findChildViewById<AppCompatButton>(view, missingId) ?: return@bind
            missingId = R.id.btnUseThisPhoto
            val btnUseThisPhoto = ViewBindings.findChildViewById<AppCompatButton>(view, missingId) ?: return@bind
            // The inflated root must be a ConstraintLayout. It is passed twice to the binding: as
            // root and for the second layout parameter.
            val rootLayout = view as ConstraintLayout
            missingId = R.id.capturedImageView
            val capturedImageView = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind
            missingId = R.id.ck1
            val ck1 = ViewBindings.findChildViewById<AppCompatImageView>(view, missingId) ?: return@bind
            missingId = R.id.ck2
            val ck2 = ViewBindings.findChildViewById<AppCompatImageView>(view, missingId) ?: return@bind
            missingId = R.id.errorMessage
            val errorMessage = ViewBindings.findChildViewById<AppCompatTextView>(view, missingId) ?: return@bind
            missingId = R.id.errorView
            val errorView = ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind
            missingId = R.id.faceResultLabel
            val faceResultLabel = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind
            missingId = R.id.graphic_overlay
            val graphicOverlay = ViewBindings.findChildViewById<GraphicOverlay>(view, missingId) ?: return@bind
            missingId = R.id.mask_view
            val maskView = ViewBindings.findChildViewById<SelfiePassiveMaskView>(view, missingId) ?: return@bind
            missingId = R.id.preview_view
            val previewView = ViewBindings.findChildViewById<CameraSourcePreview>(view, missingId) ?: return@bind
            missingId = R.id.progressBarLayout
            val progressBarLayout = ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind
            missingId = R.id.pulseCountDown
            val pulseCountDown = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind
            missingId = R.id.titleTop
            val titleTop = ViewBindings.findChildViewById<AppCompatTextView>(view, missingId) ?: return@bind
            missingId = R.id.viewAction
            val viewAction = ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind
            missingId = R.id.viewCheck
            val viewCheck = ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind
            viewBinding = TrueidCameraUiPassiveBinding(
                rootLayout, btnBack, btnRetakePhoto, btnTakePhoto, btnUseThisPhoto, rootLayout,
                capturedImageView, ck1, ck2, errorMessage, errorView, faceResultLabel, graphicOverlay,
                maskView, previewView, progressBarLayout, pulseCountDown, titleTop, viewAction, viewCheck
            )
            return viewBinding!!.root
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: ".plus(resourceName))
    }

    /**
     * Order: setupListeners wires clicks and margins, applyTheme posts the colors, and then the
     * custom font goes onto the text views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        applyTheme()
        viewBinding?.let {
            it.titleTop.applyCustomFont()
            it.pulseCountDown.applyCustomFont()
            it.faceResultLabel.applyCustomFont()
            it.errorMessage.applyCustomFont()
            it.btnRetakePhoto.applyCustomFont()
        }
    }
    /**
     * Returns early when there is no binding. The take button starts at half opacity here, but
     * stays enabled until a face callback changes it.
     */
    override fun applyTheme() {
        val b = viewBinding ?: return

        hostActivity.runOnUiThread {
            b.btnBack.setVectorPathColor(
                hostActivity,
                R.drawable.true_ic_close,
                "close_color",
                ThemeHolder.theme.closeColor
            )
            b.titleTop.setTextColor(ThemeHolder.theme.titleColor)
            b.faceResultLabel.setTextColor(ThemeHolder.theme.textColor)

            b.btnTakePhoto.alpha = 0.5f
            b.btnTakePhoto.background = createFilledDrawable()
            b.btnTakePhoto.setTextColor(ThemeHolder.theme.textButtonColor)
            b.btnUseThisPhoto.background = createFilledDrawable()
            b.btnUseThisPhoto.setTextColor(ThemeHolder.theme.textButtonColor)
            b.btnRetakePhoto.setTextColor(ThemeHolder.theme.secondaryColor)
            b.btnRetakePhoto.background = createBorderDrawable()

            b.errorMessage.setTextColor(ThemeHolder.theme.errorTextColor)
            // "SELIFE" is passed to setupStepBar exactly as written.
            setupStepBar(b.progressBarLayout,"SELIFE")
        }
    }

    /**
     * Restarts the camera each time the fragment resumes. Without every permission it requests
     * them, posts 1 to progressLiveData and stops there.
     */
    override fun onResume() {
        super.onResume()
        Helpers.logDebug("onResume")
        if (!CameraFragment.PERMISSIONS_REQUIRED.all {
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }) {
            requestPermissions(CameraFragment.PERMISSIONS_REQUIRED, CameraFragment.PERMISSIONS_REQUEST_CODE)
            viewModel?.progressLiveData?.postValue(1)
            return
        }
        if (cameraSource == null) {
            // Reuses the source kept from an earlier resume. Only the first resume, or one after a
            // failed start, creates a new one.
            cameraSource = CameraSource(hostActivity, viewBinding?.graphicOverlay)
        }
        try {
            // Using passive face detector
            Helpers.logDebug("Using Face Detector Processor")
            val source = cameraSource!!
            // Set image processor
            val detector = SelfieFaceDetector(
                hostActivity,
                viewBinding!!.maskView, FaceDetectionCallback(this)
            )
            // A new detector is built on every resume. Under processorLock the overlay is cleared
            // and the old processor stopped before the new one is installed, so frames never reach
            // a stopped detector.
            synchronized(source.processorLock) {
                source.graphicOverlay.clear()
                source.frameProcessor?.stop()
                source.frameProcessor = detector
            }
        } catch (err: Exception) {
            Helpers.logDebug("Can not create image processor: ", err)
            Toast.makeText(
                hostActivity,
                "Can not create image processor: " + err.message,
                Toast.LENGTH_LONG
            ).show()
        }

        if (cameraSource != null) {
            try {
                if (viewBinding!!.previewView == null) {
                    Helpers.logDebug("resume: Preview is null")
                }
                if (viewBinding!!.graphicOverlay == null) {
                    Helpers.logDebug("resume: graphOverlay is null")
                }
                cameraSource?.let { source ->
                    synchronized(source) {
                        // Zoom is reset to 1 under the source's own lock.
                        source.zoom = 1
                    }
                }
                val preview = viewBinding?.previewView!!
                val source = cameraSource
                // The preview gets its overlay and source before start is requested.
                // startCameraIfReady starts them when the preview is ready.
                preview.graphicOverlay = viewBinding!!.graphicOverlay
                preview.cameraSource = source
                if (source != null) {
                    preview.startRequested = true
                    preview.startCameraIfReady()
                }
            } catch (err: IOException) {
                Helpers.logDebug("Unable to start camera source.", err)
                cameraSource!!.release()
                cameraSource = null
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the camera held by the preview. The source object is kept for the next onResume
        // and released only in onDestroy.
        viewBinding!!.previewView.cameraSource?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraSource?.release()
    }

    /**
     * Use this photo starts the same 4000 ms submit countdown as auto-submit. Retake does nothing
     * when tryClick() returns true. Back aborts via the view model.
     */
    override fun setupListeners() {
        viewBinding?.let { b ->
            b.titleTop.setTextFromResource(R.string.true_selfie_photo)
            b.btnBack.setOnClickListener { onBackButtonClick(it) }
            b.btnTakePhoto.setOnClickListener { onTakePhotoClick(it) }
            b.btnUseThisPhoto.setOnClickListener { onCountDownClick(it) }
            b.btnRetakePhoto.setOnClickListener { onRetakeClick(it) }
            val t = ThemeHolder.theme
            b.btnRetakePhoto.setMargins(t.defaultSpacing, 0, t.defaultSpacing, t.smallSpacing)
            b.btnBack.setPadding(
                t.defaultSpacing,
                getStatusBarHeight(),
                t.defaultSpacing,
                t.defaultSpacing
            )
            b.btnTakePhoto.setMargins(t.defaultSpacing, 0, t.defaultSpacing, t.buttonMarginBottom)
            b.btnUseThisPhoto.setMargins(t.defaultSpacing, 0, t.defaultSpacing, t.smallSpacing)
            // The listener removes itself on the first layout, so the margins are set once, when
            // the mask's oval position is known. For example, if the oval bottom is 600 px and
            // dpToPx turns the spacing (configUI "defaultSpacing", else 18) into 36 px, then
            // viewCheck and errorView both get a 636 px top margin.
            b.root.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    b.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val bottom = b.maskView.getOvalRect().bottom + Helpers.dpToPx(if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18)
                    b.viewCheck.setMargins(0, bottom.toInt(), 0, 0)
                    b.errorView.setMargins(0, bottom.toInt(), 0, 0)
                }
            })
        }
    }

    private fun onBackButtonClick(view: View) {
        viewModel?.abort()
    }

    private fun onTakePhotoClick(view: View) {
        capturePhoto()
    }

    private fun onCountDownClick(view: View) {
        startCountDown(4000L)
    }

    private fun onRetakeClick(view: View) {
        if (tryClick()) return
        resetCapture()
    }

    companion object
}
