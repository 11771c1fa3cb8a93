/*
 * Declares a plain View whose constructors all run initPaints, which sets up a green stroke paint
 * and a red stroke paint, each 2 px wide. Drawing is left to the base View. detectFrame is derived
 * from orginalFrame on each read.
 */
package vng.com.vn.trueid.utils.facedetector

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View

class FaceDetectionView : View {
    private var strokePaint = Paint()
    private var alertPaint = Paint()

    /**
     * Each shorter constructor forwards to a longer one, so initPaints always runs once.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaints()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initPaints()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }

    /**
     * Returns a new zero-sized rectangle at the origin on each read.
     */
    internal val orginalFrame: RectF get() = RectF(0f, 0f, 0f, 0f)

    /**
     * Left is shifted right by 6% of orginalFrame's width, right is set to left minus that same
     * amount, and top and bottom both take orginalFrame.top. From the zero-sized orginalFrame
     * every edge comes out 0.
     */
    internal val detectFrame: RectF
        get()  {
            return RectF(
                (orginalFrame.left + orginalFrame.width() * 0.06).toFloat(),
                orginalFrame.top,
                (orginalFrame.left - orginalFrame.width() * 0.06).toFloat(),
                orginalFrame.top
            )
        }

    @SuppressLint("Recycle")
    private fun initPaints() {

        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = Color.GREEN
        strokePaint.strokeWidth = 2f

        alertPaint.style = Paint.Style.STROKE
        alertPaint.color = Color.RED
        alertPaint.strokeWidth = 2f
    }


}
