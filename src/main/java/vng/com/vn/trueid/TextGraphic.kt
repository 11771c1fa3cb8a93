/*
 * Draws one recognised text element as an unfilled box, with its text in white at size 36 starting
 * from the box's lower-left corner. An element with no bounding box draws nothing.
 */
package vng.com.vn.trueid

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.mlkit.vision.text.Text
import vng.com.vn.trueid.utils.facedetector.GraphicOverlay

/**
 * A box around one recognised text element, with its text.
 */
class TextGraphic(overlay: GraphicOverlay, private val element: Text.Element) : GraphicOverlay.Graphic(overlay) {
    /**
     * No colour is set, so the outline keeps Paint's default colour.
     */
    val rectPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = 36f
    }

    override fun draw(canvas: Canvas) {
        val box = element.boundingBox ?: return
        val rect = RectF(translateX(box.left.toFloat()), translateY(box.top.toFloat()),
            translateX(box.right.toFloat()), translateY(box.bottom.toFloat()))
        canvas.drawRect(rect, rectPaint)
        // rect.bottom is used as the text baseline, so the letters rise upward from the box's
        // lower edge.
        canvas.drawText(element.text, rect.left, rect.bottom, textPaint)
    }

    fun postInvalidate() {
        overlay.postInvalidate()
    }
}
