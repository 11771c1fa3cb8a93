/*
 * Runs camera frames through on-device ML Kit text recognition and scans the recognised text for
 * the machine-readable zone of an ID card or passport. processImage wraps each CameraX frame as an
 * InputImage and hands it to the recognizer owned by the TextRecognitionProcessor subclass. It
 * attaches success and failure listeners, dispatched through a wrapped main-thread executor, and
 * closes the frame once the task completes. onTextSuccess updates latency statistics, logs them at
 * most once per one-second window and draws element boxes. It also concatenates element text into
 * the processor's scannedTextBuffer, matches it against the processor's line patterns and reports
 * each MRZInfo it builds, while a timer thread zeroes the per-second run counter that this path
 * reads.
 */
package vng.com.vn.trueid

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text

import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import org.jmrtd.lds.icao.MRZInfo

import vng.com.vn.trueid.models.DocType
import vng.com.vn.trueid.utils.Helpers
import vng.com.vn.trueid.utils.facedetector.BitmapGraphic
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay

/**
 * Subclasses supply the recognizer result type T, but processImage and onTextSuccess cast this
 * instance to TextRecognitionProcessor and the result to Text, so any other subclass or result
 * type fails with ClassCastException.
 */
abstract class VisionProcessorBase<T>(context: Context) : ImageAnalyzer {
    /**
     * A java.util.Timer runs its tasks on its own background thread; the init block schedules it
     * to fire at time 0 and every 1000 ms after construction.
     */
    val timer = Timer()
    /**
     * Wraps the Play services main-thread executor; both listeners attached in addTextListeners
     * are dispatched through it.
     */
    private val executor = CancellableExecutor(TaskExecutors.MAIN_THREAD)
    /**
     * Checked at the start of processImage; while true, an incoming frame is returned from without
     * being analysed.
     */
    private var busy = false

    /**
     * Frames counted since the last reset; it is the divisor of both averages and rolls over at
     * DEBUG_FRAME_LIMIT.
     */
    private var frameCount = 0
    private var totalFrameLatency: Long = 0
    private var maxFrameLatency: Long = 0
    /**
     * Minimums start at Long.MAX_VALUE so the first coerceAtMost adopts the first measured
     * latency, as maximums starting at 0 adopt it through coerceAtLeast.
     */
    private var minFrameLatency: Long = Long.MAX_VALUE
    private var totalDetectorLatency: Long = 0
    private var maxDetectorLatency: Long = 0
    private var minDetectorLatency: Long = Long.MAX_VALUE
    /**
     * Successes since the timer last zeroed it; statistics are logged when it reaches 1, so at
     * most once per one-second window.
     */
    private var runsInLastSecond = 0

    /**
     * Looked up once at construction for the memory report in onTextSuccess.
     */
    private var activityManager: ActivityManager =
        context.getSystemService((Context.ACTIVITY_SERVICE)) as ActivityManager

    init {
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runsInLastSecond = 0
            }
        }, 0, 1000)
    }

    @ExperimentalGetImage
    override fun processImage(image: ImageProxy, graphicOverlay: GraphicOverlay) {
        // Taken before anything else so frame latency covers wrapping the InputImage as well as
        // detection.
        val startMs = SystemClock.elapsedRealtime()
        if (busy) {
            return
        }
        graphicOverlay.context
        var bitmap: Bitmap? = null
        graphicOverlay.context

        // Input image is used for text detection
        val inputImage = InputImage.fromMediaImage(
            image.image!!, image.imageInfo.rotationDegrees
        )
        val needUpscalingSource = true

        @Suppress("UNCHECKED_CAST")
        val task = (this as TextRecognitionProcessor).textRecognizer.process(inputImage) as Task<T>
        // The frame is closed only in the completion listener, after the success or failure
        // listener has been attached, whichever way detection ends.
        addTextListeners(task, graphicOverlay, bitmap, needUpscalingSource, startMs)
            .addOnCompleteListener { finishImage(image, it) }
    }

    /**
     * Closing the ImageProxy returns its buffer to CameraX, which delivers no further frames to
     * the analyzer until it is closed.
     */
    private fun finishImage(image: ImageProxy, task: Task<*>) {
        image.close()
    }

    private fun addTextListeners(
        task: Task<T>,
        graphicOverlay: GraphicOverlay,
        originalCameraImage: Bitmap?,
        needUpscalingSource: Boolean,
        startMs: Long
    ): Task<T> {
        // Stamped after process() has been called: with startMs 1000, this at 1003 and a result at
        // 1040, frame latency is 40 ms and detector latency 37 ms.
        val detectorStartMs = SystemClock.elapsedRealtime()
        return task.addOnSuccessListener(
            executor,
            OnSuccessListener { results: T ->
                onTextSuccess(
                    startMs,
                    detectorStartMs,
                    graphicOverlay,
                    originalCameraImage,
                    needUpscalingSource,
                    results
                )
            })
            .addOnFailureListener(
                executor
            ) { e: Exception -> onTextFailure(graphicOverlay, e) }
    }

    private fun onTextSuccess(
        startMs: Long,
        detectorStartMs: Long,
        graphicOverlay: GraphicOverlay,
        originalCameraImage: Bitmap?,
        needUpscalingSource: Boolean,
        results: T
    ) {
        val endMs = SystemClock.elapsedRealtime()
        val currentLatency = endMs - startMs
        val currentDetectorLatency = endMs - detectorStartMs
        // Once 500 frames are counted, the next success wipes the stats before adding itself, so
        // it becomes frame 1 of a new window.
        if (frameCount >= DEBUG_FRAME_LIMIT) {
            resetStats()
        }
        frameCount++
        runsInLastSecond++
        totalFrameLatency += currentLatency
        maxFrameLatency = maxFrameLatency.coerceAtLeast(currentLatency)
        minFrameLatency = minFrameLatency.coerceAtMost(currentLatency)
        totalDetectorLatency += currentDetectorLatency
        maxDetectorLatency = maxDetectorLatency.coerceAtLeast(currentDetectorLatency)
        minDetectorLatency = minDetectorLatency.coerceAtMost(currentDetectorLatency)

        // Averages use integer division, so 1500 ms total over 30 frames logs avg=50.
        if (runsInLastSecond == 1) {
            Log.d(TAG, "Num of Runs: $frameCount")
            Log.d(
                TAG,
                "Frame latency: max=" + maxFrameLatency.toString() + ", min=" + minFrameLatency.toString() + ", avg=" + totalFrameLatency / frameCount
            )
            Log.d(
                TAG, "Detector latency: max=" + maxDetectorLatency.toString() + ", min=" + minDetectorLatency.toString() + ", avg=" + totalDetectorLatency / frameCount
            )
            val mi = ActivityManager.MemoryInfo()
            activityManager!!.getMemoryInfo(mi)
            // 1048576 is 1024 * 1024, converting bytes to MiB: 2147483648 available bytes log as
            // 2048 MB.
            val availableMegs = mi.availMem / 1048576L
            Log.d(TAG, "Memory available in system: $availableMegs MB")
        }
        graphicOverlay.clear()
        if (originalCameraImage != null) {
            graphicOverlay.addGraphic(BitmapGraphic(graphicOverlay, originalCameraImage))
        }

        val processor = this as TextRecognitionProcessor
        val text = results as Text
        Log.d(TEXT_TAG, "On-device Text detection successful")
        // The recognised text is the document's, so it is logged only in debug builds.
        if (Helpers.debugEnabled) {
            Log.v(TEST_LOG_TAG, "Detected text has : " + text.textBlocks.size + " blocks")
            for (i in text.textBlocks.indices) {
                val lines = text.textBlocks[i].lines
                Log.v(TEST_LOG_TAG, String.format("Detected text block %d has %d lines", i, lines.size))
                for (j in lines.indices) {
                    val elements = lines[j].elements
                    Log.v(TEST_LOG_TAG, String.format("Detected text line %d has %d elements", j, elements.size))
                    for (k in elements.indices) {
                        val element = elements[k]
                        Log.v(TEST_LOG_TAG, String.format("Detected text element %d says: %s", k, element.text))
                        Log.v(
                            TEST_LOG_TAG,
                            String.format(
                                "Detected text element %d has a bounding box: %s",
                                k,
                                element.boundingBox!!.flattenToString()
                            )
                        )
                        Log.v(
                            TEST_LOG_TAG,
                            String.format("Expected corner point size is 4, get %d", element.cornerPoints!!.size)
                        )
                        for (point in element.cornerPoints!!) {
                            Log.v(
                                TEST_LOG_TAG,
                                String.format(
                                    "Corner point for element %d is located at: x - %d, y = %d",
                                    k,
                                    point.x,
                                    point.y
                                )
                            )
                        }
                    }
                }
            }
        }

        // Clears the overlay and empties the shared buffer so that matching in this frame starts
        // only from this frame's own text.
        graphicOverlay.clear()
        processor.scannedTextBuffer = ""
        val blocks = text.textBlocks
        for (i in blocks.indices) {
            val lines = blocks[i].lines
            for (j in lines.indices) {
                val elements = lines[j].elements
                for (k in elements.indices) {
                    val element = elements[k]
                    val textGraphic = TextGraphic(graphicOverlay, element)
                    // Boxes are green; Color.alpha(0) evaluates to 0, a fully transparent colour,
                    // for the text paint.
                    textGraphic.rectPaint.color = Color.GREEN
                    textGraphic.textPaint.color = Color.alpha(0)
                    textGraphic.postInvalidate()
                    // Element texts are joined with no separator in block, line, element order,
                    // and both patterns are re-run on the whole buffer after each append; because
                    // the buffer only grows, once both match, every later element in the frame
                    // matches again and rebuilds an MRZInfo.
                    processor.scannedTextBuffer = processor.scannedTextBuffer + element.text
                    val mrzInfo: MRZInfo
                    val docType = processor.docType
                    if (docType == DocType.ID_CARD) {
                        val line1Matcher =
                            Pattern.compile(processor.idCardLine1Regex).matcher(processor.scannedTextBuffer)
                        val line2Matcher =
                            Pattern.compile(processor.idCardLine2Regex).matcher(processor.scannedTextBuffer)
                        // A missing match means the text read so far does not yet hold both lines;
                        // continue moves on to the next element.
                        if (!line1Matcher.find() || !line2Matcher.find()) {
                            continue
                        }
                        val line1 = line1Matcher.group(0)
                        val line2 = line2Matcher.group(0)
                        Helpers.logDebug(TEXT_TAG, "Scanned scannedTextBuffer: ${processor.scannedTextBuffer} ")
                        Helpers.logDebug(TEXT_TAG, "Scanned scannedTextBuffer line1: $line1 ")
                        Helpers.logDebug(TEXT_TAG, "Scanned scannedTextBuffer line2: $line2 ")
                        // Only a first line that contains the processor's idCardMarker is
                        // accepted.
                        if (!line1.contains(processor.idCardMarker)) {
                            continue
                        }
                        // Document number, birth date and expiry date sit at fixed offsets in the MRZ lines
                        val documentNumber = line1.substring(5, 14).replace("O", "0")
                        val dateOfBirth = line2.substring(0, 6)
                        val expiryDate = line2.substring(8, 14)
                        Helpers.logDebug(
                            TEXT_TAG,
                            "Scanned scannedTextBuffer Text Buffer ID Card ->>>> Doc Number: " + documentNumber +
                                " DateOfBirth: " + dateOfBirth + " ExpiryDate: " + expiryDate
                        )
                        // A null from Helpers.buildMrzInfo skips this element without reporting.
                        mrzInfo = Helpers.buildMrzInfo(documentNumber, dateOfBirth, expiryDate) ?: continue
                    } else {
                        // Any document type other than ID_CARD or PASSPORT never reaches
                        // onMrzInfoDetected.
                        if (docType != DocType.PASSPORT) {
                            continue
                        }
                        val line1Matcher =
                            Pattern.compile(processor.passportLine1Regex).matcher(processor.scannedTextBuffer)
                        val line2Matcher =
                            Pattern.compile(processor.passportLine2Regex).matcher(processor.scannedTextBuffer)
                        if (!line1Matcher.find() || !line2Matcher.find()) {
                            continue
                        }
                        // Only the passport path adds the element's box to the overlay, and only
                        // once both patterns have matched.
                        graphicOverlay.addGraphic(textGraphic)
                        val line2 = line2Matcher.group(0)
                        val documentNumber = line2.substring(0, 9).replace("O", "0")
                        val dateOfBirth = line2.substring(13, 19)
                        val expiryDate = line2.substring(21, 27)
                        Helpers.logDebug(
                            TEXT_TAG,
                            "Scanned Text Buffer Passport ->>>> Doc Number: " + documentNumber +
                                " DateOfBirth: " + dateOfBirth + " ExpiryDate: " + expiryDate
                        )
                        mrzInfo = Helpers.buildMrzInfo(documentNumber, dateOfBirth, expiryDate) ?: continue
                    }
                    // Reached for each element whose buffer yields an MRZInfo, so one frame can
                    // report several times.
                    processor.onMrzInfoDetected(mrzInfo)
                }
            }
        }
        graphicOverlay.context
        // Requests a redraw of whatever graphics the overlay now holds.
        graphicOverlay.postInvalidate()
    }

    /**
     * Clears and redraws the overlay, shows a short Toast with the localized message and its cause
     * on the overlay's context, prints the stack trace and logs the error at debug and warning
     * levels.
     */
    private fun onTextFailure(graphicOverlay: GraphicOverlay, e: Exception) {
        graphicOverlay.clear()
        graphicOverlay.postInvalidate()
        val error = "Failed to process. Error: " + e.localizedMessage
        Toast.makeText(
            graphicOverlay.context,
            """
          $error
          Cause: ${e.cause}
          """.trimIndent(),
            Toast.LENGTH_SHORT
        )
            .show()
        Log.d(TAG, error)
        e.printStackTrace()
        Log.w(TEXT_TAG, "Text detection failed.$e")
    }

    /**
     * Called only from onTextSuccess; minimums go back to Long.MAX_VALUE so the next frame sets
     * them, and runsInLastSecond is left to the timer.
     */
    private fun resetStats() {
        frameCount = 0
        totalFrameLatency = 0
        maxFrameLatency = 0
        minFrameLatency = Long.MAX_VALUE
        totalDetectorLatency = 0
        maxDetectorLatency = 0
        minDetectorLatency = Long.MAX_VALUE
    }

    companion object {
        private const val TAG = "VisionProcessorBase"
        private const val TEXT_TAG = "TextRecProcessor"
        private const val TEST_LOG_TAG = "LogTagForTest"
        /**
         * Frames kept in one statistics window before resetStats runs.
         */
        private const val DEBUG_FRAME_LIMIT = 500
    }
}
