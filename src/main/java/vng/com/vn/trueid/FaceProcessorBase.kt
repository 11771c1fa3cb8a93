/*
 * Runs camera frames through a face detector one at a time and turns each result into overlay
 * graphics and face-check callbacks. processFrame stores the newest frame as pending, and starts
 * work only when no frame is in flight. processLatestFrame moves the pending frame into the
 * processing slot and calls detectFaces, which wraps the NV21 bytes in an InputImage and hands it
 * to the detector. Success and failure listeners run through taskExecutor, and the completion
 * listener calls processLatestFrame again to take the next frame. The pending/processing pairs are
 * guarded by the instance monitor; the latency counters are updated on each successful result, and
 * a timer zeroes the per-second counter.
 */
package vng.com.vn.trueid

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.annotation.GuardedBy
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import vng.com.vn.trueid.utils.Helpers
import vng.com.vn.trueid.utils.facedetector.BitmapGraphic
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay
import vng.com.vn.trueid.views.SelfiePassiveMaskView
import java.nio.ByteBuffer
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * T is the result type of the detection task. detectFaces casts this to SelfieFaceDetector, so
 * only that subclass can run detection through this base.
 */
abstract class FaceProcessorBase<T>(context: Context) : FrameProcessor {
    /**
     * Scheduled in init to zero runsPerSecond every second.
     */
    protected val timer = Timer()
    lateinit var activityManager: ActivityManager
    /**
     * Every success, failure and completion listener added in this class is dispatched through
     * this wrapper around the main-thread executor.
     */
    internal val taskExecutor = CancellableExecutor(TaskExecutors.MAIN_THREAD)
    /**
     * While true, processLatestFrame still moves the pending frame into the processing slot but
     * does not start detection on it.
     */
    protected var stopped = false
    /**
     * Counts successful detections since the last reset. It is checked before it is incremented,
     * so after each result it lies between 1 and NUM_RUNS_TIL_STATS_RESET, and the averages never
     * divide by zero.
     */
    private var runCount = 0
    private var totalFrameLatency: Long = 0
    private var maxFrameLatency: Long = 0
    /**
     * Starts at Long.MAX_VALUE so the first sample always replaces it through coerceAtMost.
     */
    private var minFrameLatency = java.lang.Long.MAX_VALUE
    private var totalDetectorLatency: Long = 0
    private var maxDetectorLatency: Long = 0
    private var minDetectorLatency = java.lang.Long.MAX_VALUE
    /**
     * Counts successful results since the timer last zeroed it. The stats are logged only when it
     * equals 1, which is the first result in each one-second window.
     */
    private var runsPerSecond = 0

    /**
     * The newest frame not yet taken for detection. Each processFrame call overwrites it, so
     * frames that arrive while one is in flight are dropped except for the last one.
     */
    @GuardedBy("this")
    private var pendingFrame: FrameMetadata? = null

    @GuardedBy("this")
    private var pendingBuffer: ByteBuffer? = null

    /**
     * The frame whose detection is in flight. While it or processingBuffer is non-null,
     * processFrame only queues.
     */
    @GuardedBy("this")
    private var processingFrame: FrameMetadata? = null

    @GuardedBy("this")
    private var processingBuffer: ByteBuffer? = null

    init {
        this.activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Delay 0 and period 1000 ms: the first reset runs at once, and later resets run about
        // once a second on the timer's own thread.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runsPerSecond = 0
            }
        }, 0L, 1000L)
    }

    /**
     * For example, if frames A, B and C arrive while A is being detected, B is replaced by C and C
     * runs after A completes. A call with a null buffer or null metadata clears the pending slot.
     */
    @Synchronized
    override fun processFrame(frameData: ByteBuffer?, frameMetadata: FrameMetadata?, graphicOverlay: GraphicOverlay) {
        pendingBuffer = frameData
        pendingFrame = frameMetadata
        if (processingBuffer == null && processingFrame == null) {
            processLatestFrame(graphicOverlay)
        }
    }

    /**
     * Called from processFrame when idle and from onBufferDone after each detection. If nothing is
     * pending, both processing fields become null, and the chain waits until the next processFrame
     * call restarts it.
     */
    @Synchronized
    fun processLatestFrame(graphicOverlay: GraphicOverlay) {
        this.processingBuffer = this.pendingBuffer
        this.processingFrame = this.pendingFrame
        this.pendingBuffer = null
        this.pendingFrame = null
        // Both the buffer and the metadata must be present. If either is missing, no detection
        // starts and no completion callback follows.
        if (processingBuffer != null && processingFrame != null && !this.stopped) {
            this.detectFaces(this.processingBuffer as ByteBuffer, this.processingFrame as FrameMetadata, graphicOverlay)
        }
    }

    /**
     * runsPerSecond is not touched here; only the timer resets it.
     */
    protected fun resetStats() {
        runCount = 0
        totalFrameLatency = 0
        maxFrameLatency = 0
        minFrameLatency = java.lang.Long.MAX_VALUE
        totalDetectorLatency = 0
        maxDetectorLatency = 0
        minDetectorLatency = java.lang.Long.MAX_VALUE
    }

    private fun detectFaces(frameData: ByteBuffer, frameMetadata: FrameMetadata, graphicOverlay: GraphicOverlay) {
        // Taken before the InputImage is built, so frame latency covers image wrapping plus
        // detection.
        val frameStartMs = SystemClock.elapsedRealtime()
        val originalCameraImage: Bitmap? = null
        val context = graphicOverlay.context
        val reportDetections = true
        // The buffer is read as NV21 with the width, height and rotation from the metadata, so its
        // contents must match those values.
        val image = InputImage.fromByteBuffer(
            frameData,
            frameMetadata.width,
            frameMetadata.height,
            frameMetadata.rotation,
            ImageFormat.NV21
        )
        // This cast requires the concrete processor to be a SelfieFaceDetector. onBufferDone runs
        // when detection ends, whether it succeeds or fails, so the next frame is taken either way.
        attachListeners(
            (this as SelfieFaceDetector).detector.process(image) as Task<T>,
            graphicOverlay,
            originalCameraImage,
            reportDetections,
            frameStartMs
        ).addOnCompleteListener(
            taskExecutor,
            OnCompleteListener { onBufferDone(this@FaceProcessorBase, graphicOverlay, it) })
    }

    /**
     * Adds the success and failure listeners and returns the same task, so detectFaces can chain
     * the completion listener onto it.
     */
    private fun attachListeners(
        detectionTask: Task<T>,
        graphicOverlay: GraphicOverlay,
        originalCameraImage: Bitmap?,
        reportDetections: Boolean,
        frameStartMs: Long
    ): Task<T> {
        // Taken when the listeners are attached, after detector.process has already been called in
        // detectFaces.
        val detectorStartMs = SystemClock.elapsedRealtime()
        return detectionTask.addOnSuccessListener(
            taskExecutor,
            OnSuccessListener { faces ->
                onFacesDetected(
                    frameStartMs,
                    detectorStartMs,
                    this,
                    graphicOverlay,
                    originalCameraImage,
                    reportDetections,
                    faces
                )
            }).addOnFailureListener(taskExecutor, OnFailureListener { onDetectionFailed(graphicOverlay, this, it) })
    }

    companion object {
        private const val TAG = "VisionProcessorBase"
        /**
         * When a result arrives with runCount already at 500, all stats are reset first, so that
         * result is counted as run 1 of a new window.
         */
        private const val NUM_RUNS_TIL_STATS_RESET = 500

        /**
         * A static helper that takes the processor as a parameter and reads and writes its private
         * counters directly. It runs on the task executor for each successful detection.
         */
        private fun onFacesDetected(
            frameStartMs: Long,
            detectorStartMs: Long,
            faceProcessorBase: FaceProcessorBase<*>,
            graphicOverlay: GraphicOverlay,
            originalCameraImage: Bitmap?,
            reportDetections: Boolean,
            faces: Any?
        ) {
            val endMs = SystemClock.elapsedRealtime()
            // Example: frameStartMs 1000, detectorStartMs 1005 and endMs 1040 give a frame latency
            // of 40 ms and a detector latency of 35 ms.
            val currentFrameLatency = endMs - frameStartMs
            val currentDetectorLatency = endMs - detectorStartMs
            if (faceProcessorBase.runCount >= NUM_RUNS_TIL_STATS_RESET) {
                faceProcessorBase.resetStats()
            }
            faceProcessorBase.runCount++
            faceProcessorBase.runsPerSecond++
            faceProcessorBase.totalFrameLatency += currentFrameLatency
            faceProcessorBase.maxFrameLatency =
                currentFrameLatency.coerceAtLeast(faceProcessorBase.maxFrameLatency)
            faceProcessorBase.minFrameLatency =
                currentFrameLatency.coerceAtMost(faceProcessorBase.minFrameLatency)
            faceProcessorBase.totalDetectorLatency += currentDetectorLatency
            faceProcessorBase.maxDetectorLatency =
                currentDetectorLatency.coerceAtLeast(faceProcessorBase.maxDetectorLatency)
            faceProcessorBase.minDetectorLatency =
                currentDetectorLatency.coerceAtMost(faceProcessorBase.minDetectorLatency)
            if (faceProcessorBase.runsPerSecond == 1) {
                Helpers.logDebug(TAG, "Num of Runs: ${faceProcessorBase.runCount}")
                Helpers.logDebug(
                    TAG,
                    "Frame latency: max=${faceProcessorBase.maxFrameLatency}, min=${faceProcessorBase.minFrameLatency}, avg=${faceProcessorBase.totalFrameLatency / faceProcessorBase.runCount}"
                )
                Helpers.logDebug(
                    TAG,
                    "Detector latency: max=${faceProcessorBase.maxDetectorLatency}, min=${faceProcessorBase.minDetectorLatency}, avg=${faceProcessorBase.totalDetectorLatency / faceProcessorBase.runCount}"
                )
                val mi = ActivityManager.MemoryInfo()
                faceProcessorBase.activityManager.getMemoryInfo(mi)
                // Divides bytes by 1024 × 1024 to get whole megabytes; the remainder is dropped.
                val availableMegs = mi.availMem / 1048576L
                Log.d(TAG, "Memory available in system: $availableMegs MB")
            }
            // Removes the previous frame's graphics before this result's graphics are added.
            graphicOverlay.clear()
            originalCameraImage?.let {
                Log.e(TAG, "Memory available in system: @@@@@@@@@@@@@MB")
                graphicOverlay.addGraphic(BitmapGraphic(graphicOverlay, it))
            }
            // Only a SelfieFaceDetector gets face drawing and face checks, and its result is
            // treated as a List of Face.
            if (faceProcessorBase is SelfieFaceDetector) {
                val faces = faces as List<Face>
                for (face in faces) {
                    graphicOverlay.addGraphic(FaceGraphic(graphicOverlay, face))
                    if (Helpers.debugEnabled) {
                        if (face != null) {
                            Log.v("LogTagForTest", "face bounding box: ${face.boundingBox.flattenToString()}")
                            Log.v("LogTagForTest", "face Euler Angle X: ${face.headEulerAngleX}")
                            Log.v("LogTagForTest", "face Euler Angle Y: ${face.headEulerAngleY}")
                            Log.v("LogTagForTest", "face Euler Angle Z: ${face.headEulerAngleZ}")
                            // types and names are parallel arrays read by the same index, so they
                            // must keep the same length and order.
                            val types = intArrayOf(
                                FaceLandmark.MOUTH_BOTTOM, FaceLandmark.MOUTH_RIGHT,
                                FaceLandmark.MOUTH_LEFT, FaceLandmark.RIGHT_EYE,
                                FaceLandmark.LEFT_EYE, FaceLandmark.RIGHT_EAR,
                                FaceLandmark.LEFT_EAR, FaceLandmark.RIGHT_CHEEK,
                                FaceLandmark.LEFT_CHEEK, FaceLandmark.NOSE_BASE
                            )
                            val names = arrayOf(
                                "MOUTH_BOTTOM", "MOUTH_RIGHT", "MOUTH_LEFT",
                                "RIGHT_EYE", "LEFT_EYE", "RIGHT_EAR",
                                "LEFT_EAR", "RIGHT_CHEEK", "LEFT_CHEEK", "NOSE_BASE"
                            )
                            var i = 0
                            while (i < types.size) {
                                val landmark = face.getLandmark(types[i])
                                if (landmark == null) {
                                    Log.v("LogTagForTest", "No landmark of type: ${names[i]} has been detected")
                                } else {
                                    val landmarkPosition = landmark.position
                                    val landmarkPositionStr = String.format(Locale.US, "x: %f , y: %f", landmarkPosition.x, landmarkPosition.y)
                                    Log.v("LogTagForTest", "Position for face landmark: ${names[i]} is :$landmarkPositionStr")
                                }
                                i++
                            }
                            Log.v("LogTagForTest", "face left eye open probability: " + face.leftEyeOpenProbability)
                            Log.v("LogTagForTest", "face right eye open probability: " + face.rightEyeOpenProbability)
                            Log.v("LogTagForTest", "face smiling probability: " + face.smilingProbability)
                            Log.v("LogTagForTest", "face tracking id: ${face.trackingId}")
                        }
                    }
                }
                // The scale setup runs only while detectionRunning is false. Setting it to true
                // here makes later results skip this block.
                if (!faceProcessorBase.detectionRunning) {
                    faceProcessorBase.detectionRunning = true
                    val maskView = faceProcessorBase.maskView
                    val cameraWidth = graphicOverlay.width
                    val cameraHeight = graphicOverlay.height
                    val frameMargin = 0
                    val imageWidth = graphicOverlay.imageWidth
                    val imageHeight = graphicOverlay.imageHeight
                    Log.d("setUpScale", "cameraWidth $cameraWidth cameraHeight $cameraHeight imageWidth $imageWidth imageHeight $imageHeight")
                    // touchX and touchY hold the scale from image pixels to overlay pixels, and
                    // are computed only when either one is 0. Example: an overlay of 1080×1920 and
                    // an image of 480×640 give touchX 2.25 and touchY 3.0. minHeight gets the
                    // margin 0, frameMargin gets the overlay width and minWidth gets the overlay
                    // height; the box mapping below uses these as the offset and the width.
                    if (maskView.touchX == 0f || maskView.touchY == 0f) {
                        maskView.touchX = cameraWidth.toFloat() / imageWidth.toFloat()
                        maskView.touchY = cameraHeight.toFloat() / imageHeight.toFloat()
                        maskView.minHeight = frameMargin
                        maskView.frameMargin = cameraWidth
                        maskView.minWidth = cameraHeight
                    }
                    Log.d("setUpScale", "_scaleX ${maskView.touchX} _scaleY ${maskView.touchY} realWidth ${maskView.frameMargin} realHeight ${maskView.minWidth}")
                }
                // Exactly one face goes through the position and size checks. Zero faces or
                // several faces take the else branch.
                if (faces.size == 1) {
                    graphicOverlay.imageHeight
                    Log.i("FaceDetectorProcessor", "detectFace detectFace ")
                    // maskView is a lateinit property of SelfieFaceDetector
                    val maskViewReady = try {
                        faceProcessorBase.maskView
                        true
                    } catch (e: UninitializedPropertyAccessException) {
                        false
                    }
                    if (maskViewReady) {
                        val face = faces[0]
                        // A face stays straight only if absoluteAngle of each Euler angle is at
                        // most maxHeadAngle.
                        var isFaceStraight = true
                        // Checks X, then Z, then Y. Only the first angle whose absoluteAngle value
                        // exceeds maxHeadAngle is logged, and any one of them marks the face as not
                        // straight.
                        if (faceProcessorBase.absoluteAngle(face.headEulerAngleX) > faceProcessorBase.maxHeadAngle) {
                            Log.e(
                                "FaceDetectorProcessor",
                                "detectLeftOrRightTurn(face.headEulerAngleX) ${faceProcessorBase.absoluteAngle(
                                    face.headEulerAngleX
                                )} face.headEulerAngleX ${face.headEulerAngleX}"
                            )
                            isFaceStraight = false
                        }
                        else if (faceProcessorBase.absoluteAngle(face.headEulerAngleZ) > faceProcessorBase.maxHeadAngle) {
                            Log.e(
                                "FaceDetectorProcessor",
                                "detectLeftOrRightTurn(face.headEulerAngleZ) ${faceProcessorBase.absoluteAngle(
                                    face.headEulerAngleZ
                                )} face.headEulerAngleZ ${face.headEulerAngleZ}"
                            )
                            isFaceStraight = false
                        }
                        else if (faceProcessorBase.absoluteAngle(face.headEulerAngleY) > faceProcessorBase.maxHeadAngle) {
                            Log.e(
                                "FaceDetectorProcessor",
                                "detectLeftOrRightTurn(face.headEulerAngleY) ${faceProcessorBase.absoluteAngle(
                                    face.headEulerAngleY
                                )} face.headEulerAngleY ${face.headEulerAngleY}"
                            )
                            isFaceStraight = false
                        }
                        if (isFaceStraight) {
                            val maskView = faceProcessorBase.maskView
                            // Face box mapped into view coordinates, mirrored horizontally
                            val centerX = maskView.frameMargin - face.boundingBox.centerX()
                                .toFloat() * maskView.touchX + maskView.minHeight.toFloat()
                            val centerY = face.boundingBox.centerY().toFloat() * maskView.touchY
                            val halfWidth = (face.boundingBox.width()
                                .toFloat() / 2.0f) * maskView.touchX
                            val halfHeight = (face.boundingBox.height()
                                .toFloat() / 2.0f) * maskView.touchY
                            // Example with touchX 2.25, frameMargin 1080 and minHeight 0: a box
                            // with centerX 240 and width 200 maps to centerX 1080 − 540 = 540 and
                            // halfWidth 225, so detectLeft is 315 and detectRight is 765.
                            maskView.detectLeft = centerX - halfWidth
                            maskView.detectTop = centerY - halfHeight
                            maskView.detectRight = centerX + halfWidth
                            maskView.detectBottom = centerY + halfHeight
                            // Redraws the mask with the new detect edges. getDetectFrame is read
                            // only after all four edges are set.
                            maskView.invalidate()
                            val newRect = RectF(faceProcessorBase.maskView.getDetectFrame())
                            val currentChildRect = faceProcessorBase.maskView.getOvalRect()
                            Log.d("Trueid", " faceInChildOval deltaWidth : ${faceProcessorBase.minFaceSize} parent Width ${currentChildRect.width()} parent height ${currentChildRect.height()}")
                            // True only when the oval is non-empty and the face rectangle lies
                            // inside it with at least minFaceSize of space on every side. Example:
                            // an oval from left 100 to right 900 with minFaceSize 20 needs the
                            // face's left edge at or above 120 and its right edge at or below 880.
                            val startFaceInChildOval = currentChildRect.left < currentChildRect.right
                                    && currentChildRect.top < currentChildRect.bottom
                                    && currentChildRect.left + faceProcessorBase.minFaceSize <= newRect.left
                                    && currentChildRect.top + faceProcessorBase.minFaceSize <= newRect.top
                                    && currentChildRect.right - faceProcessorBase.minFaceSize >= newRect.right
                                    && currentChildRect.bottom - faceProcessorBase.minFaceSize >= newRect.bottom

                            // Face width as a fraction of the oval width. Example: an oval 800
                            // wide with a face 560 wide gives 0.7, which is in range; a face 400
                            // wide gives 0.5, which is too small.
                            val faceInChildOval = newRect.width().toFloat() / currentChildRect.width().toFloat()
                            val faceInChildOvalInRange = (faceInChildOval >= 0.6f) && (faceInChildOval <= 0.95f)
                            Log.d("Trueid", "faceInChildOval : $faceInChildOval")
                            // livenessPassed is recomputed for every straight single face. It
                            // becomes true only when the face is narrower than 0.6 of the oval,
                            // and it is reported below when the face fails, as "move closer".
                            faceProcessorBase.livenessPassed = false

                            if (faceInChildOval < 0.6f) {
                                faceProcessorBase.livenessPassed = true
                            }
                            if (faceInChildOval > 0.95f) {
                                faceProcessorBase.livenessPassed = false
                            }
                            // Acceptance needs all three: the face inside the inset oval, a width
                            // ratio from 0.6 to 0.95, and isEyesOpen. On success the mask progress
                            // becomes 1.0, onFaceAccepted fires, and the early return skips the
                            // failure prompts below.
                            if (startFaceInChildOval && faceInChildOvalInRange && faceProcessorBase.isEyesOpen(face)) {
                                Log.i("FaceDetectorProcessor", "success isFaceStraight(face) && faceValidate(face)")
                                faceProcessorBase.maskView.process = 1.0f
                                faceProcessorBase.listener.onFaceAccepted()
                                graphicOverlay.getContext()
                                graphicOverlay.postInvalidate()
                                return
                            }
                        }
                        // Reached when the face is not straight or any acceptance test failed. A
                        // closed-eyes result takes priority over the size prompt.
                        Log.i("FaceDetectorProcessor", "fail isFaceStraight(face) && faceValidate(face) ")
                        if (!faceProcessorBase.isEyesOpen(face)) {
                            faceProcessorBase.maskView.process = 0.0f
                            faceProcessorBase.listener.onEyesClosed()
                        } else {
                            faceProcessorBase.maskView.process = 0.0f
                            // For a face that is not straight, livenessPassed is not recomputed,
                            // so the value reported is whatever the last straight frame left.
                            faceProcessorBase.listener.onEyesStateChanged(eyesOpen = faceProcessorBase.livenessPassed)
                        }
                    } else {
                        // Taken when maskView is not yet initialised: nothing is drawn on the mask
                        // and no listener call is made.
                        Helpers.logDebug("devuser detectFace faceDetectionView")
                    }
                } else {
                    // More than one face and no face lead to different listener calls. With no
                    // face, the frame-your-face prompt is asked for before onReady.
                    faceProcessorBase.maskView.process = 0.0f
                    if (faces.size > 1) {
                        faceProcessorBase.listener.onMultipleFaces()
                    } else {
                        // The zero-face case sends onEyesStateChanged(false) and then onReady.
                        faceProcessorBase.listener.onEyesStateChanged(false)
                        faceProcessorBase.listener.onReady()
                    }
                }
            }
            // Repaints the overlay for every path that did not return early after acceptance.
            graphicOverlay.postInvalidate()
        }

        /**
         * Clears the overlay so no stale boxes remain, then shows and logs the error. The
         * completion listener still calls onBufferDone afterwards, so the next pending frame is
         * still taken after a failure.
         */
        private fun onDetectionFailed(graphicOverlay: GraphicOverlay, faceProcessorBase: FaceProcessorBase<*>, e: Exception) {
            graphicOverlay.clear()
            graphicOverlay.postInvalidate()
            val message = "Failed to process. Error: ${e.localizedMessage}"
            // trimIndent removes the shared indentation, so the toast shows the message on one
            // line and the cause on the next.
            Toast.makeText(
                graphicOverlay.context,
                """
          $message
          Cause: ${e.cause}
          """.trimIndent(),
                Toast.LENGTH_SHORT
            )
                .show()
            Log.d(TAG, message)
            e.printStackTrace()
            Log.e("FaceDetectorProcessor", "Face detection failed $e")
        }

        /**
         * The task result is ignored. Its only job is to restart the frame chain;
         * processLatestFrame is synchronized, so this cannot interleave with processFrame.
         */
        private fun onBufferDone(faceProcessorBase: FaceProcessorBase<*>, graphicOverlay: GraphicOverlay, result: Any?) {
            faceProcessorBase.processLatestFrame(graphicOverlay)
        }
    }
}
