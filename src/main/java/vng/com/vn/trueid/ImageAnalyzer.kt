/*
 * A two-method contract: processImage gets each CameraX ImageProxy with a non-null overlay, and
 * stop is the only other call.
 */
package vng.com.vn.trueid

import androidx.camera.core.ImageProxy
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay

/**
 * Receives the CameraX frames of the MRZ step.
 */
interface ImageAnalyzer {
    fun processImage(image: ImageProxy, graphicOverlay: GraphicOverlay)

    fun stop()
}
