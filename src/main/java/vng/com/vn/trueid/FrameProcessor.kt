/*
 * Defines the per-frame processing contract and the metadata for each frame. The buffer and
 * metadata may arrive null, but the overlay to draw on never does.
 */
package vng.com.vn.trueid

import java.nio.ByteBuffer
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay

/**
 * Receives the camera's preview frames from CameraSource.
 */
interface FrameProcessor {
    fun processFrame(frameData: ByteBuffer?, frameMetadata: FrameMetadata?, graphicOverlay: GraphicOverlay)

    fun stop()
}

/**
 * Size and rotation of one NV21 preview frame.
 */
class FrameMetadata(val width: Int, val height: Int, val rotation: Int)
