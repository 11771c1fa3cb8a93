/*
 * Builds camera input for tests that have no camera. yuvFrame turns a Bitmap into an ImageProxy
 * whose Image and planes are anonymous objects over the same byte arrays. analyzerOf digs the
 * analyzer out of a step by reflection, so a test can call analyze on such a frame itself. Both
 * close methods do nothing, and the crop setter is ignored.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

/**
 * The camera's part for the scanning steps: a frame as CameraX hands it to an analyzer, and the
 * analyzer a step set on its ImageAnalysis.
 */

/** A YUV_420_888 frame (or one of the given format) whose first plane holds the picture's grey levels; colour is flat. */
fun yuvFrame(picture: Bitmap, format: Int = ImageFormat.YUV_420_888): ImageProxy {
    val w = picture.width
    val h = picture.height
    // getPixels copies ARGB ints row by row with a stride of w, so pixel (x, y) sits at y * w + x.
    val pixels = IntArray(w * h).also { picture.getPixels(it, 0, w, 0, 0, w, h) }
    // The weights 299, 587 and 114 add up to 1000, so white (255, 255, 255) gives 255 and the
    // integer division truncates. toByte stores values above 127 as negative bytes, which is how
    // an unsigned Y sample sits in a signed Byte.
    val luma = ByteArray(w * h) {
        val c = pixels[it]
        ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte()
    }
    // Chroma planes are half width and half height, so a quarter of the pixel count. For 64x48
    // that is 768 bytes. The value 128 is the neutral point, which leaves no colour.
    val chroma = ByteArray(w * h / 4) { 128.toByte() }
    // One chroma array backs both the U and V planes. A row stride of w / 2 with a pixel stride of
    // 1 describes an unpacked planar layout.
    val planes = listOf(luma to w, chroma to w / 2, chroma to w / 2).map { (bytes, stride) ->
        object : Image.Plane(), ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            // ByteBuffer.wrap makes a new buffer at position 0 on every call, so each reader
            // starts at the first byte even after another has read.
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
    }
    val image = object : Image() {
        override fun getFormat() = format
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        // Rotation is zero here and in the ImageInfo, so the analyzer sees the picture upright,
        // exactly as drawn.
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes.toTypedArray()
        override fun close() {}
    }
    val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    return object : ImageProxy {
        override fun close() {}
        /**
         * The crop is always the whole frame.
         */
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = format
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes.toTypedArray()
        override fun getImageInfo() = info
        override fun getImage() = image
    }
}

/** The analyzer the step set on its ImageAnalysis, the one CameraX hands the frames to. */
fun analyzerOf(step: CameraFragment): ImageAnalysis.Analyzer {
    // Reads the step's private imageAnalysis field. A rename of that field makes getDeclaredField
    // throw NoSuchFieldException.
    val analysis = CameraFragment::class.java.getDeclaredField("imageAnalysis")
        .apply { isAccessible = true }.get(step) as ImageAnalysis
    // mSubscribedAnalyzer is CameraX's internal field for the analyzer given to setAnalyzer. If no
    // analyzer is set yet, the cast of null fails.
    return ImageAnalysis::class.java.getDeclaredField("mSubscribedAnalyzer")
        .apply { isAccessible = true }.get(analysis) as ImageAnalysis.Analyzer
}
