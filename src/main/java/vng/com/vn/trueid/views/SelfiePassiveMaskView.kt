/*
 * Draws a full-screen tinted mask over whatever lies behind the view, with a cleared window in it:
 * either an oval with a progress ring or a rounded rectangle with a dashed border. Each layout
 * property setter calls the active MaskRenderer's updateLayout, which swaps out-of-range sizes or
 * centers for screen-based defaults and rebuilds frame and transparentFrame. onDraw hands the
 * canvas to the renderer. Changing maskType creates a new renderer and calls its reset. metrics
 * must be assigned before any renderer call, and applyAttributes does that first.
 */
package vng.com.vn.trueid.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import vng.com.vn.trueid.DetectionResult
import vng.com.vn.trueid.MaskType
import vng.com.vn.trueid.R
import vng.com.vn.trueid.ThemeHolder
import vng.com.vn.trueid.utils.Helpers
import kotlin.math.sqrt

class SelfiePassiveMaskView : View {

    /**
     * The maskType initializer does not run its setter, so this RoundRectMask stays active until
     * maskType is explicitly assigned, as applyAttributes does when attrs are present.
     */
    private var renderer: MaskRenderer = RoundRectMask()
    /**
     * applyAttributes replaces this with a CLEAR-xfermode paint when attrs are present, so shapes
     * drawn with it erase the mask color inside the cut-out.
     */
    var transparentPaint = Paint()
    var dashPaint = Paint()
    lateinit var metrics: DisplayMetrics

    var linePaint = Paint()
    var lineErrorPaint = Paint()

    /**
     * Swapping the renderer drops the old one's layout; the new one builds its own in reset.
     */
    var maskType: MaskType = MaskType.Oval
        set(value) {
            field = value
            renderer = when (field) {
                MaskType.RoundRect -> RoundRectMask()
                MaskType.Oval -> OvalMask()
            }
            // reset assigns frameWidth, frameHeight and the centers through their setters, so it
            // also runs updateLayout on the new renderer. It reads metrics, which must already be
            // set.
            renderer.reset()
            invalidate()
        }

    var frame = RectF()
    var transparentFrame = RectF()

    /**
     * Only RoundRectMask's draw reads this corner radius.
     */
    var frameRadius: Float = 0f
        set(value) {
            field = value
            renderer.updateLayout()
            invalidate()
        }
    /**
     * Inset applied on every side to get transparentFrame from frame; for a frame 300 px wide, a
     * transOff of 40 gives a window 220 px wide.
     */
    var transOff = 0f
        set(value) {
            field = value
            renderer.updateLayout()
            invalidate()
        }

    var frameWidth: Float = 0f
        set(value) {
            field = value
            renderer.updateLayout()
            invalidate()
        }

    var frameHeight: Float = 0f
        set(value) {
            field = value
            renderer.updateLayout()
            invalidate()
        }

    var maskColor: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var cameraMargin: Int = 0

    var dashColor = 0
        set(value) {
            field = value
            dashPaint.color = value
            invalidate()
        }

    var strokeWidth: Float = 0f
        set(value) {
            field = value
            dashPaint.strokeWidth = value
            invalidate()
        }

    var centerX: Float = 0f
        set(value) {
            field = value
            renderer.updateLayout()
            invalidate()
        }

    var centerY: Float = 0f
        set(value) {
            field = value
            renderer.updateLayout()
            invalidate()
        }


    var status: DetectionResult = DetectionResult.Detecting
        set(value) {
            field = value
            invalidate()
        }

    /**
     * When true, process still stores its value but no longer changes status.
     */
    var stopTask = false
    /**
     * Clamped to 0..1 before use. For example, 1.3 becomes 1 and yields Success, -0.2 becomes 0
     * and yields Fail, and 0.5 yields Detecting. Redraw only comes through the status setter.
     */
    var process: Float = 0f
        set(value) {
            var newValue = value
            if (newValue < 0) {
                newValue = 0f
            }

            if (newValue > 1f) {
                newValue = 1f
            }
            field = newValue

            if (!stopTask) {
                status = if (field >= 1)
                    DetectionResult.Success
                else if (field == 0f)
                    DetectionResult.Fail
                else
                    DetectionResult.Detecting
            }
        }
    /**
     * Drives OvalMask's ring and is not clamped: 0 draws no ring, and a negative value draws the
     * full error ring.
     */
    var percent: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Both constructors route through applyAttributes, so setup is the same whichever one
        // inflation uses.
        applyAttributes(context, attrs, defStyleAttr, 0)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        applyAttributes(context, attrs, defStyleAttr, defStyleRes)
    }

    @SuppressLint("Recycle")
    fun applyAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // Renderers read metrics, so it must be set before any renderer call, with or without
        // attrs.
        metrics = resources.displayMetrics
        attrs?.also {
            val typedArray = context.obtainStyledAttributes(
                it, R.styleable.CameraMaskView, defStyleAttr, defStyleRes
            )
            // The stored integer is used as an index into MaskType.values(), so it must match the
            // enum's declaration order.
            val maskEnumValue = typedArray.getInt(R.styleable.CameraMaskView_maskType, 0)
            // Runs the maskType setter, which calls reset. The frame values read further down then
            // override reset's sizes through their own setters.
            maskType = MaskType.values()[maskEnumValue]

            setWillNotDraw(false)
            // Drawing into its own hardware layer lets the CLEAR paint leave transparent pixels
            // rather than painting over the whole window.
            setLayerType(LAYER_TYPE_HARDWARE, null)

            metrics = resources.displayMetrics
            maskColor = typedArray.getColor(
                R.styleable.CameraMaskView_maskColor, ContextCompat.getColor(context, R.color.maskColor)
            )
            transparentPaint = Paint().also { paint ->
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            dashPaint.style = Paint.Style.STROKE
            dashPaint.color = typedArray.getColor(R.styleable.CameraMaskView_dashColor, ContextCompat.getColor(context, R.color.cardBgColor))
            // Defaults to 1 dp when the attribute is missing.
            dashPaint.strokeWidth = typedArray.getDimension(R.styleable.CameraMaskView_strokeWidth, 1 * metrics.density)
            // Dashes of 20 px drawn, 20 px skipped, starting at phase 0.
            dashPaint.pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)

            linePaint = Paint()
            linePaint.style = Paint.Style.STROKE

            linePaint.color = ThemeHolder.theme.primaryColor
            // Ring stroke is 10 dp thick for both the progress and the error paint.
            linePaint.strokeWidth = 10 * metrics.density


            lineErrorPaint = Paint()
            lineErrorPaint.style = Paint.Style.STROKE

            lineErrorPaint.color = ThemeHolder.theme.errorTextColor
            lineErrorPaint.strokeWidth = 10 * metrics.density

            // A default of 0 makes updateLayout substitute a size derived from the screen.
            frameWidth = typedArray.getDimension(
                R.styleable.CameraMaskView_frameWidth, 0F
            )

            frameHeight = typedArray.getDimension(
                R.styleable.CameraMaskView_frameHeight, 0F
            )

            frameRadius = typedArray.getDimension(
                R.styleable.CameraMaskView_frameRadius, 4 * metrics.density
            )

            // Default inset of 40 dp; the frame radius above defaults to 4 dp.
            transOff = typedArray.getDimension(R.styleable.CameraMaskView_transOff, 40 * metrics.density)
            typedArray.recycle()

        }
        // Also runs when attrs is null, so frame and transparentFrame are always computed once.
        renderer.updateLayout()
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        renderer.draw(canvas)
    }

    /**
     * Returns the current object. Layout code assigns a new RectF rather than mutating it, so a
     * reference held by a caller keeps the old bounds.
     */
    fun getTransparentOvalRect(): RectF {
        return transparentFrame
    }
    fun getOvalRect(): RectF {
        return frame
    }

    var touchX = 0f
    var touchY = 0f
    var frameMargin = 0
    var minWidth = 0
    var minHeight = 0
    /**
     * These four edges are assigned from outside the view and read only by getDetectFrame.
     */
    var detectLeft: Float = 0f
    var detectRight: Float = 0f
    var detectTop: Float = 0f
    var detectBottom: Float = 0f


    /**
     * Trims 6% of the width from each side and keeps top and bottom. For example, left 100 and
     * right 600 give a width of 500, so the result spans 130 to 570.
     */
    internal fun getDetectFrame(): RectF {
        return RectF(
            (detectLeft + (detectRight - detectLeft) * 0.06).toFloat(),
            detectTop,
            (detectRight - (detectRight - detectLeft) * 0.06).toFloat(),
            detectBottom
        ).apply {
            Log.d("setUpScale", "detectLeft $left detectTop $top detectRight $right detectBottom $bottom")
        }
    }

    /**
     * Inner so that implementations read and write the view's frame fields directly. updateLayout
     * follows a property change, reset applies type defaults, and draw runs from onDraw.
     */
    abstract inner class MaskRenderer() {
        abstract fun updateLayout()
        abstract fun reset()
        abstract fun draw(canvas: Canvas)
    }

    inner class OvalMask : MaskRenderer() {
        private val padding = Helpers.dpToPx(40)
        private val maxWidth = Helpers.dpToPx(400)

        override fun updateLayout() {
            // Each assignment here re-enters updateLayout through the property setter before this
            // call continues. Fallbacks: with a 1080 px width, the frame becomes 756 px wide and
            // 1058.4 px tall.
            if (frameWidth > metrics.widthPixels || frameWidth <= 0) {
                frameWidth = (metrics.widthPixels * 0.7).toFloat()
            }
            if (frameHeight > metrics.heightPixels || frameHeight <= 0) {
                frameHeight = (frameWidth * 1.4).toFloat()
            }
            // Recenters if the frame would cross either screen edge. For example, with a 1080 px
            // screen, a 756 px frame and centerX 300, 300 - 378 < 0 moves the center to 540.
            if (metrics.widthPixels - centerX < frameWidth / 2 || centerX - frameWidth / 2 < 0) {
                centerX = (metrics.widthPixels * 0.5).toFloat()
            }
            if (metrics.heightPixels - centerY < frameHeight / 2 || centerY - frameHeight / 2 < 0) {
                centerY = (metrics.heightPixels * 0.5).toFloat()
            }
            frame = RectF(
                (centerX - frameWidth / 2),
                (centerY - frameHeight / 2),
                (centerX + frameWidth / 2),
                (centerY + frameHeight / 2)
            )
            // The oval is drawn on frame; this inset rectangle is exposed through
            // getTransparentOvalRect.
            transparentFrame = RectF(
                (frame.left + transOff),
                (frame.top + transOff),
                (frame.right - transOff),
                (frame.bottom - transOff)
            )

            // Passes the x position 85% of the way across the frame.
            updateEdge((frame.left + frame.width() * 0.85).toInt())
        }

        /**
         * Width is the screen width minus padding, capped at maxWidth. At density 3 on a 1080 px
         * screen, that is 960 px wide and 960 × 1.4 - 120 = 1224 px tall, centered at 40% of the
         * screen height.
         */
        override fun reset() {
            var widthTmp = metrics.widthPixels - padding
            if (widthTmp > maxWidth) {
                widthTmp = maxWidth
            }
            val width = widthTmp.toFloat()
            // These setters run updateLayout, which can move a center to mid-screen if the frame
            // would not fit. The rectangles below use whatever values remain.
            frameWidth = width
            frameHeight = width * 1.4f - padding
            centerX = (metrics.widthPixels * 0.5).toFloat()
            centerY = (metrics.heightPixels * 0.4).toFloat()
            frame = RectF(
                (centerX - frameWidth / 2),
                (centerY - frameHeight / 2),
                (centerX + frameWidth / 2),
                (centerY + frameHeight / 2)
            )
            transparentFrame = RectF(
                (frame.left + transOff),
                (frame.top + transOff),
                (frame.right - transOff),
                (frame.bottom - transOff)
            )

            updateEdge((frame.left + frame.width() * 0.85).toInt())
        }

        override fun draw(canvas: Canvas) {
            // Fills the whole canvas, then erases the oval, so only the area outside the frame
            // stays tinted.
            canvas.drawColor(maskColor)
            canvas.drawOval(frame, transparentPaint)

            if (percent != 0f) {

                if (percent > 0f) {
                    // The ring starts at the top (-90°) and sweeps clockwise. For percent 0.25 the
                    // sweep is 270°, and at 1 or above it is a full 360° rather than 0.
                    val sweep = if(percent < 1f) 360 * (1 - percent) else 360f
                    Helpers.logDebug("process * 360 $sweep")
                    canvas.drawArc(frame, -90f, sweep, false, linePaint)
                } else {
                    canvas.drawArc(frame, -90f, 360f, false, lineErrorPaint)
                }
            }

            when (status) {

                DetectionResult.Detecting -> {

                }
                else -> {

                }
            }

            Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 2 * metrics.density
            }

            // In debug mode, outlines the trimmed detection rectangle in red.
            if (Helpers.debugEnabled) {
                val detectFrame = getDetectFrame()
                Paint().apply {
                    style = Paint.Style.STROKE
                    color = Color.RED
                    strokeWidth = 2f
                    canvas.drawRect(detectFrame.left, detectFrame.top, detectFrame.right, detectFrame.bottom, this)
                }
            }
        }

        private var edgeX = 0
        private fun updateEdge(edge: Int) {
            val height = frame.height().toDouble()
            val width = frame.width().toDouble()
            val centerX = frame.centerX().toDouble()
            val centerY = frame.centerY().toDouble()
            this.edgeX = edge
            // Keeps edge only if it lies within the span a screen-centered frame of the same width
            // would cover; otherwise it uses 90% across the frame. For example, with a 1080 px
            // screen and a 756 px frame, that span is 162 to 918.
            this.edgeX = if ((metrics.widthPixels - frame.width()) / 2f > edge || (metrics.widthPixels - frame.width()) / 2f + frame.width() < edge) {
                (frame.left + frame.width() * 0.9).toInt()
            } else {
                edge
            }
            val dx = edgeX - centerX
            val dxSq = dx * dx
            val A = width / 2
            val B = height / 2
            val ySq = (1 - dxSq / (A * A)) * B * B
            val sY = sqrt(ySq)
        }
    }

    inner class RoundRectMask : MaskRenderer() {
        /**
         * Both values are in dp and are multiplied by density where used.
         */
        private val maxWidth = 400f
        private val padding = 20f

        override fun updateLayout() {
            // Width is the smaller of the screen width and 400 dp, minus 20 dp on each side, with
            // height at a 340:240 ratio. At density 3 on a 1080 px screen that gives 960 px by
            // about 677.6 px.
            val width = if (metrics.widthPixels > maxWidth * metrics.density) {
                maxWidth * metrics.density
            } else {
                metrics.widthPixels * 1f
            } - padding * 2 * metrics.density
            val height = width / 340 * 240
            // Unlike reset, this replaces only values that are out of range, so sizes set by
            // callers are kept.
            if (frameWidth > metrics.widthPixels || frameWidth <= 0) {
                frameWidth = width
            }
            if (frameHeight > metrics.heightPixels || frameHeight <= 0) {
                frameHeight = height
            }
            if (metrics.widthPixels - centerX < frameWidth / 2 || centerX - frameWidth / 2 < 0) {
                centerX = (metrics.widthPixels * 0.5).toFloat()
            }
            if (metrics.heightPixels - centerY < frameHeight / 2 || centerY - frameHeight / 2 < 0) {
                centerY = (metrics.heightPixels * 0.5).toFloat()
            }
            frame = RectF(
                (centerX - frameWidth / 2),
                (centerY - frameHeight / 2),
                (centerX + frameWidth / 2),
                (centerY + frameHeight / 2)
            )
            transparentFrame = RectF(
                (frame.left + transOff),
                (frame.top + transOff),
                (frame.right - transOff),
                (frame.bottom - transOff)
            )
        }

        /**
         * Always overwrites size and center with the defaults, centering the frame on both axes.
         */
        override fun reset() {
            val width = if (metrics.widthPixels > maxWidth * metrics.density) {
                maxWidth * metrics.density
            } else {
                metrics.widthPixels * 1f
            } - padding * 2 * metrics.density
            val height = width / 340 * 240
            frameWidth = width
            frameHeight = height
            centerX = (metrics.widthPixels * 0.5).toFloat()
            centerY = (metrics.heightPixels * 0.5).toFloat()
            frame = RectF(
                (centerX - frameWidth / 2),
                (centerY - frameHeight / 2),
                (centerX + frameWidth / 2),
                (centerY + frameHeight / 2)
            )
            transparentFrame = RectF(
                (frame.left + transOff),
                (frame.top + transOff),
                (frame.right - transOff),
                (frame.bottom - transOff)
            )
        }

        override fun draw(canvas: Canvas) {
            // Clears the inset window but dashes the outer frame, leaving a tinted band transOff
            // wide between the border and the window.
            canvas.drawColor(maskColor)
            canvas.drawRoundRect(
                transparentFrame,
                frameRadius,
                frameRadius,
                transparentPaint
            )
            canvas.drawRoundRect(
                frame,
                frameRadius,
                frameRadius,
                dashPaint
            )

        }
    }
}
