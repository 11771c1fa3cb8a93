/*
 * Decodes QR codes from CameraX analysis frames. The luminance plane of each YUV frame is copied
 * without row padding and rotated by rotationDegrees. It is then cropped to a centred square,
 * sized from the on-screen frame scaled to image pixels, and passed to a ZXing reader limited to
 * QR codes. Decoded texts longer than 20 characters go to onQrCodesDetected.
 */
package vng.com.vn.trueid

import android.graphics.ImageFormat
import android.graphics.RectF
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import vng.com.vn.trueid.utils.Helpers

data class QrCodeAnalyzer(
    val onQrCodesDetected: (String) -> Unit,
    val frame: RectF,
    val viewSize: Size
) : ImageAnalysis.Analyzer {
    val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to arrayListOf(
                    BarcodeFormat.QR_CODE
                )
            )
        )
    }

    /**
     * While this is true, incoming frames are closed and dropped at once, so decoding one frame is
     * not overlapped by the next.
     */
    var scanning = AtomicBoolean(false)
    override fun analyze(image: ImageProxy) {
        // Image format have to be YUV
        if (scanning.get()) {
            image.close()
            return
        }

        scanning.set(true)

        // The frame is closed and scanning re-armed in the finally below, whatever the frame's
        // format or whether its crop can be made, since CameraX sends no further frame until then.
        try {
            if (image.format == ImageFormat.YUV_420_888 || image.format == ImageFormat.YUV_422_888 || image.format == ImageFormat.YUV_444_888) {
                if (image.planes.size == 3) {
                    // Only plane 0, the Y luminance plane, is read. The copy advances the buffer's
                    // position, and rewind puts it back.
                    val buffer = image.planes[0].buffer
                    val data = ByteArray(buffer.remaining())
                    buffer.get(data)
                    buffer.rewind()

                    val width = image.width
                    val height = image.height
                    val rowStride = image.planes[0].rowStride
                    val pixelStride = image.planes[0].pixelStride
                    // Copies one byte per pixel and drops the row padding. Example: with width
                    // 640, rowStride 704 and pixelStride 1, pixel (row 1, column 0) sits at
                    // data[704] and lands at newdata[640].
                    var newdata = ByteArray(width * height)
                    for (i in 0 until height) {
                        for (j in 0 until width) {
                            newdata[i * width + j] = data[i * rowStride + j * pixelStride]
                        }
                    }
                    var dataWidth = image.width
                    var dataHeight = image.height
                    val r = image.imageInfo.rotationDegrees
                    // Rotating makes the data's width and height line up with viewSize below. For
                    // 90 on a width-4, height-2 image, pixel (x, y) goes to index x*2+1-y, so (0,
                    // 0) lands at index 1.
                    if (r != 0 && r % 90 == 0) {
                        val rotatedData = ByteArray(newdata.size)
                        for (y in 0 until dataHeight) {
                            for (x in 0 until dataWidth) {
                                when (r) {
                                    90 -> rotatedData[x * dataHeight + dataHeight - y - 1] =
                                        newdata[x + y * dataWidth]

                                    180 -> rotatedData[dataWidth * (dataHeight - y - 1) + dataWidth - x - 1] =
                                        newdata[y * dataWidth + x]

                                    270 -> rotatedData[y + x * dataHeight] =
                                        newdata[y * dataWidth + dataWidth - x - 1]
                                }
                            }
                        }
                        newdata = rotatedData
                        // A quarter turn swaps width and height; a half turn keeps them.
                        if (r != 180) {
                            val tmp = dataWidth
                            dataWidth = dataHeight
                            dataHeight = tmp
                        }
                    }

                    // Example: rotated data of 480x640 and a 1080x1920 view give ratios 0.444 and
                    // 0.333, so scale is 0.333. A frame 600 wide then makes a 200-pixel crop with
                    // margins 140 and 220.
                    val scale = min(
                        dataWidth.toFloat() / viewSize.width,
                        dataHeight.toFloat() / viewSize.height
                    )

                    // The crop is square, sized from frame.width() alone, and centred in the
                    // image; the frame's position and height are not used.
                    val croppedFrameSize = frame.width() * scale
                    val marginX = (dataWidth - croppedFrameSize) / 2
                    val marginY = (dataHeight - croppedFrameSize) / 2

                    // Crop
                    val source = PlanarYUVLuminanceSource(
                        newdata,          // byte[] yuvData
                        dataWidth,                    // int dataWidth
                        dataHeight,                   // int dataHeight
                        marginX.toInt(),           // int left
                        marginY.toInt(),           // int top
                        croppedFrameSize.toInt(),  // int width
                        croppedFrameSize.toInt(),  // int height
                        false
                    )
                    val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
                    try {
                        val result: Result = reader.decodeWithState(binaryBitmap)

                        Helpers.logDebug("Barcode:", result.text)
                        if (result.text.length > 20) onQrCodesDetected(result.text)
                    } catch (e: NotFoundException) {
                        // NotFoundException only means no QR code was found in the crop. Other
                        // ZXing exceptions are not caught here; they leave analyze after the outer
                        // finally closes the frame.
                        e.printStackTrace()
                    } finally {
                        // The reader is reset whether or not a code was found.
                        reader.reset()
                    }
                }
            }
        } finally {
            image.close()
            scanning.set(false)
        }
    }
}
