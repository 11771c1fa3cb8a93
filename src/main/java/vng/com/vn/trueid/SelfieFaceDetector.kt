/*
 * Sets up an ML Kit face detector with classification enabled, and holds the mask view and
 * listener that face results go to. Stopping sets the task executor's shutdown flag, resets stats,
 * cancels the timer and closes the detector.
 */
package vng.com.vn.trueid

import android.content.Context
import android.util.Log
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import vng.com.vn.trueid.utils.Helpers
import vng.com.vn.trueid.views.SelfiePassiveMaskView

class SelfieFaceDetector(context: Context, _maskView: SelfiePassiveMaskView, _listener: SelfieListener): FaceProcessorBase<List<Face?>?>(context) {

    val detector: FaceDetector

    lateinit var maskView: SelfiePassiveMaskView
    lateinit var listener: SelfieListener

    init {
        val options = FaceDetectorOptions.Builder()
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setPerformanceMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build()
        detector = FaceDetection.getClient(options)
        // attachView fills the lateinit maskView and listener, so both are set once construction
        // finishes; a later call replaces them.
        attachView(_maskView, _listener)
        Log.v("LogTagForTest", "Face detector options: $options")
    }

    var detectionRunning: Boolean = false
    /**
     * 14 dp converted to pixels for the current screen density.
     */
    val minFaceSize: Int = Helpers.dpToPx(14)
    var livenessPassed: Boolean = false
    val maxHeadAngle: Int = 15

    override fun stop() {
        taskExecutor.shutdown.set(true)
        stopped = true
        resetStats()
        timer.cancel()
        detector.close()
    }

    fun attachView(maskView: SelfiePassiveMaskView, listener: SelfieListener) {
        this.maskView = maskView
        this.listener = listener
    }

    fun isEyesOpen(face: Face): Boolean {
        // When the eyes-open check is on, both eyes must exceed 0.5, so 0.8 and 0.4 fails; the
        // probabilities come from classification mode, and the !! throws if either is missing.
        return if (TrueID.isSelfieEyesOpen()) face.leftEyeOpenProbability!! > 0.5f && face.rightEyeOpenProbability!! > 0.5f else true
    }

    fun absoluteAngle(f: Float): Float {
        var a = f
        // Negating positives before abs gives the magnitude either way: 20 becomes -20 and then
        // 20, and -20 stays -20 and then becomes 20.
        if (a > 0) a *= -1.0f
        return Math.abs(a)
    }

    interface SelfieListener {
        fun onReady()
        fun onMultipleFaces()
        fun onFaceAccepted()
        fun onEyesClosed()
        fun onEyesStateChanged(eyesOpen: Boolean)
    }
}
