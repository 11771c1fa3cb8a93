/*
 * Draws one face's bounding box on the overlay as an unfilled green outline with stroke width 4.
 * Each edge is passed through translateX or translateY before drawing.
 */
package vng.com.vn.trueid

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.mlkit.vision.face.Face
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay

/**
 * A box around one detected face.
 */
class FaceGraphic(overlay: GraphicOverlay, private val face: Face) : GraphicOverlay.Graphic(overlay) {
    private val boxPaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    override fun draw(canvas: Canvas) {
        val box = face.boundingBox
        canvas.drawRect(translateX(box.left.toFloat()), translateY(box.top.toFloat()),
            translateX(box.right.toFloat()), translateY(box.bottom.toFloat()), boxPaint)
    }
}
