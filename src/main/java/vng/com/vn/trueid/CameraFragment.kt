/*
 * Shows a CameraX preview and sets up still capture and frame analysis for a verification step,
 * with open hooks that subclasses override. onViewCreated checks the camera permission and then
 * calls prepareCamera, which waits for the preview view to be laid out and records its display id.
 * It then starts the camera provider; when the provider is ready, a lens is chosen and
 * bindUseCases binds all three use cases to this fragment's lifecycle. A display listener keeps
 * capture and analysis rotation in step with the recorded display. gotoNextStep unbinds the
 * cameras shortly before asking the view model for the next screen.
 */
package vng.com.vn.trueid

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import vng.com.vn.trueid.models.SecurityEx
import vng.com.vn.trueid.utils.Helpers

open class CameraFragment : BaseVerifyFragment() {

    companion object PermissionHelper {
        /**
         * True only when every entry in PERMISSIONS_REQUIRED is granted, so adding a permission to
         * the array makes it required here too.
         */
        fun hasCameraPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * onRequestPermissionsResult ignores any result whose request code differs from this one.
         */
        const val PERMISSIONS_REQUEST_CODE = 10

        val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)

        /**
         * The security guards (SWITCH_APP among them) hold unless the host turned them off.
         */
        fun isSecurityEnabled(context: Context) = !TrueID.isDisableSecurity()
    }

    protected var binding: PreviewBinding? = null
    /**
     * Stays -1 until updateDisplayId runs. Until then, onDisplayChanged matches no display.
     */
    protected var displayId: Int = -1

    /**
     * Starts as the back lens, but onCameraProviderReady overwrites it before the first bind.
     */
    protected var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    /**
     * These stay null until bindUseCases builds them, so the display listener skips them through
     * safe calls until then.
     */
    protected var preview: Preview? = null
    protected var imageCapture: ImageCapture? = null
    protected var imageAnalysis: ImageAnalysis? = null

    protected var camera: Camera? = null
    protected var cameraProvider: ProcessCameraProvider? = null
    /**
     * Lazy and built from requireContext(), so the first access must come while the fragment is
     * attached.
     */
    val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Created in onViewCreated and shut down in onDestroyView.
     */
    protected lateinit var cameraExecutor: ExecutorService
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {

        }

        override fun onDisplayRemoved(displayId: Int) {

        }

        // Only the display recorded in displayId counts. Preview rotation is set when it is built,
        // while capture and analysis are updated here so that new images match the current
        // orientation.
        override fun onDisplayChanged(displayId: Int) {
            view?.let { view ->
                if (displayId == this@CameraFragment.displayId) {
                    Helpers.logDebug("Rotation changed: ${view.display.rotation}")
                    imageCapture?.targetRotation = view.display.rotation
                    imageAnalysis?.targetRotation = view.display.rotation
                }
            } ?: Unit
        }
    }

    protected lateinit var cameraSelector: CameraSelector

    private val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reads the key code from the int extra "key_event_extra" (0 when absent) and reacts
            // only to volume-down.
            when (intent.getIntExtra("key_event_extra", 0)) {
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    onVolumeDown()
                }
            }
        }
    }

    /**
     * Hook for subclasses; the base class does nothing on volume-down.
     */
    open fun onVolumeDown() {
        // not implemented
    }
    /**
     * Cameras are unbound after 100 ms by postStartStep, and the next screen is requested after
     * delay ms (default 1000). With a delay under 100 ms, navigation comes first.
     */
    fun gotoNextStep(delay: Long = 1000) {
        Helpers.logDebug("gotoNextStep $delay")
        postStartStep()
        Handler(Looper.getMainLooper()).postDelayed({
            viewModel.goToNextScreen()
        }, delay)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Undoes the executor and the listener set up in onViewCreated.
        cameraExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.trueid_fragment_camera, container, false)
        val root = view as ConstraintLayout
        val viewFinderId = R.id.viewFinder
        // Inflation fails loudly when the layout has no viewFinder PreviewView, because every
        // camera step depends on binding.previewView.
        val previewView = ViewBindings.findChildViewById<PreviewView>(view, viewFinderId)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(viewFinderId)
            )
        binding = PreviewBinding(root, root, previewView)
        return root
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraExecutor = Executors.newSingleThreadExecutor()

        // A null handler delivers display callbacks on the calling thread's looper.
        displayManager.registerDisplayListener(displayListener, null)

        // Without the permission, the camera starts only from onRequestPermissionsResult, and
        // progress is set to 1 while the user decides.
        if (!PermissionHelper.hasCameraPermissions(requireContext())) {
            requestPermissions(
                PERMISSIONS_REQUIRED, PermissionHelper.PERMISSIONS_REQUEST_CODE
            )
            viewModel?.progressLiveData?.postValue(1)
        } else {
            prepareCamera()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PermissionHelper.PERMISSIONS_REQUEST_CODE) {
            // Only the first result is checked. An empty array, as on a cancelled request, counts
            // as denied: progress goes to -1 and PERMISSION_DENIED is reported.
            if (PackageManager.PERMISSION_GRANTED == grantResults.firstOrNull()) {
                Toast.makeText(context, "Permission request granted", Toast.LENGTH_LONG).show()
                prepareCamera()
            } else {
                val deniedToast = Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG)
                deniedToast.show()
                viewModel.progressLiveData.postValue(-1)
                viewModel.onSecurityError(SecurityEx.PERMISSION_DENIED)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebind the camera with the updated display metrics
        bindUseCases()
    }

    /**
     * Posting to the preview view defers the work until the view is attached, so display is
     * available when updateDisplayId reads it.
     */
    final override fun prepareCamera() {
        binding!!.previewView.post {
            updateDisplayId()
        }
    }

    /**
     * Needs cameraProvider to be set (it throws IllegalStateException otherwise). All three use
     * cases share one aspect ratio and the current rotation, and each call rebuilds them from
     * scratch.
     */
    open fun bindUseCases() {
        val metrics = DisplayMetrics().also {
            binding!!.previewView.display.getRealMetrics(it)
        }

        Helpers.logDebug("Screen metrics: ${metrics.widthPixels} x ${metrics.heightPixels}")

        val screenAspectRatio = computeAspectRatio(metrics.widthPixels, metrics.heightPixels)
        Helpers.logDebug("Preview aspect ratio: $screenAspectRatio")

        val rotation = binding!!.previewView.display.rotation
        // The local copy lets the rest of the method treat the provider as non-null.
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        // lensFacing comes from onCameraProviderReady, so the selector matches a camera the
        // provider reported.
        cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        preview = Preview.Builder().setTargetAspectRatio(screenAspectRatio).setTargetRotation(rotation)
            .build()

        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(screenAspectRatio).setTargetRotation(rotation).build()

        // KEEP_ONLY_LATEST drops older frames while the analyzer is busy, so analysis always sees
        // the newest frame.
        imageAnalysis = ImageAnalysis.Builder().setTargetAspectRatio(screenAspectRatio)
            .setTargetRotation(rotation).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()


        // Unbinding first clears use cases from an earlier call, so a rebind (for example after a
        // configuration change) does not add to what is already bound.
        cameraProvider.unbindAll()

        try {
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, *listOfNotNull(preview, imageCapture, imageAnalysis)
                    .toTypedArray()
            )

            // Attached only after a successful bind. If binding throws, the error is only logged,
            // and the preview gets no surface and camera keeps its previous value.
            preview?.setSurfaceProvider(binding!!.previewView.surfaceProvider)
        } catch (exc: Exception) {
            Helpers.logError("Use case binding failed", exc)
        }
    }

    final override fun startCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main thread, so bindUseCases touches the views from the UI
        // thread.
        cameraProviderFuture.addListener({
            onCameraProviderReady(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * The 100 ms delay lets anything already queued on the main thread run before the cameras are
     * released.
     */
    final override fun postStartStep() {
        Handler(Looper.getMainLooper()).postDelayed({
            unbindCameras()
        }, 100)

    }

    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // The listener fires only after the future has completed, so get() does not wait here.
        cameraProvider = cameraProviderFuture.get()
        // select lensFacing depending on the available cameras
        lensFacing = when {
            // Back is preferred. The front camera is used only when no back camera is found, and
            // with neither the method throws before binding anything.
            cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) == true -> CameraSelector.LENS_FACING_BACK
            cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) == true -> CameraSelector.LENS_FACING_FRONT
            else -> throw IllegalStateException("Back and front camera are unavailable")
        }
        bindUseCases()
    }

    /**
     * Tied to viewLifecycleOwner, so updates stop when the view is destroyed.
     */
    fun observeCameraState(cameraInfo: CameraInfo) {
        cameraInfo.cameraState.observe(viewLifecycleOwner) { cameraState ->
            onCameraStateChanged(cameraState)
        }
    }

    /**
     * Only logs. Camera state and errors do not change the flow of the step.
     */
    private fun onCameraStateChanged(cameraState: CameraState) {
        when (cameraState.type) {
            CameraState.Type.PENDING_OPEN -> {
                Helpers.logDebug("CameraState: Pending Open")
            }
            CameraState.Type.OPENING -> {
                Helpers.logDebug("CameraState: Opening")
            }
            CameraState.Type.OPEN -> {
                Helpers.logDebug("CameraState: Open")
            }
            CameraState.Type.CLOSING -> {
                Helpers.logDebug("CameraState: Closing")
            }
            CameraState.Type.CLOSED -> {
                Helpers.logDebug("CameraState: Closed")
            }
            null -> {}
            else -> {}
        }

        cameraState.error?.let { error ->
            when (error.code) {
                CameraState.ERROR_STREAM_CONFIG -> {
                    Helpers.logError("Stream config error")
                }
                CameraState.ERROR_CAMERA_IN_USE -> {
                    Helpers.logError("Camera in use")
                }
                CameraState.ERROR_MAX_CAMERAS_IN_USE -> {
                    Helpers.logError("Max cameras in use")
                }
                CameraState.ERROR_OTHER_RECOVERABLE_ERROR -> {
                    Helpers.logError("Other recoverable error")
                }
                CameraState.ERROR_CAMERA_DISABLED -> {
                    Helpers.logError("Camera disabled")
                }
                CameraState.ERROR_CAMERA_FATAL_ERROR -> {
                    Helpers.logError("Fatal error")
                }
                // Unlike the other error codes, this one is logged at debug level.
                CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED -> {
                    Helpers.logDebug("Do not disturb mode enabled")
                }
            }
        }
    }

    private fun unbindCameras() {
        cameraProvider?.unbindAll()
    }

    /**
     * Any failure reading the display, such as a view without one, falls back to id 0.
     */
    private fun updateDisplayId() {
        displayId = try {
            binding!!.previewView.display.displayId
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

        // onDisplayIdUpdated runs before the provider starts, so subclasses see the new displayId
        // before any use case is bound.
        onDisplayIdUpdated()

        startCameraProvider()

    }

    open fun onDisplayIdUpdated() {}

    /**
     * Takes the long side over the short side and picks whichever standard ratio is closer. For
     * example, 1080x2400 gives 2.22, which is 0.89 from 4:3 and 0.44 from 16:9, so the result is
     * 16:9. 1536x2048 gives 1.33, so the result is 4:3.
     */
    fun computeAspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        // Ties go to 4:3. A single zero side makes the ratio infinite, which compares equal on
        // both sides and so also gives 4:3.
        if (abs(previewRatio - 4.0 / 3.0) <= abs(previewRatio - 16.0 / 9.0)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    fun getWatermarkResId(): Int {
        val theme = ThemeHolder.theme

        return when (theme.isDarkColor(theme.backgroundColor)) {
            true -> R.drawable.trueid_watermark_white // Background is dark, use light logo
            false -> R.drawable.trueid_watermark_dark // Background is light, use dark logo
        }
    }
}
