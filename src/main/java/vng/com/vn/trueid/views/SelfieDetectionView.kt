/*
 * A camera overlay for taking a selfie. It darkens the whole view and erases an oval window in it.
 * Around the window it draws a dashed outline, a clockwise progress arc, a coloured outline and
 * icon once a result is set, and optionally four corner marks. applyAttributes runs from both
 * constructors: it reads the styled attributes, sizes and centres the oval, and works out the
 * inset cleared oval and the icon anchor. layoutFrame repeats that geometry from the current
 * fields. Setting process moves status, and each status change triggers a redraw.
 */
package vng.com.vn.trueid.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import vng.com.vn.trueid.BaseFrameView
import vng.com.vn.trueid.R

class SelfieDetectionView : BaseFrameView {

    @JvmOverloads
    constructor(context: Context,
                attrs: AttributeSet? = null,
                defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // Both constructors go through applyAttributes, so the paints, the frame geometry and the
        // icon position are ready before the first onDraw.
        applyAttributes (context, attrs, defStyleAttr, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        applyAttributes (context, attrs, defStyleAttr, defStyleRes)
    }

    val detectFrame: RectF
        get() = frame

    private lateinit var linePaint: Paint
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    /**
     * This is only loaded when showCorner is true, and onDraw reads it only under the same flag.
     */
    private lateinit var cornerBitmap: Bitmap
    /**
     * These are set by updateIconPosition, and onDraw centres the 32dp status icon on this point.
     */
    private var iconCenterX :Int = 0
    private var iconCenterY :Int = 0
    enum class DetectionStatus { Success, Fail, Detecting }
    private var showCorner :Boolean = false
    /**
     * Every assignment calls invalidate, even when the value is unchanged.
     */
    var status :DetectionStatus = DetectionStatus.Detecting
        set(value) {
            field = value
            invalidate()
        }

    /**
     * This is the fraction of the oval swept by the progress arc. For example, 1.3 clamps to 1 and
     * sets Success, -0.2 clamps to 0, and 0.25 stays Detecting with a 90 degree arc.
     */
    var process: Float = 0f
        set(value) {
            field = when {
                value < 0 -> 0f
                value > 1 -> 1f
                else -> value
            }
            if (field >= 1f) {
                status = DetectionStatus.Success
            }
            else {
                status = DetectionStatus.Detecting
                invalidate()
            }
        }


    override fun layoutFrame() {

        // The centre is reset to the middle of the display if the frame would overhang either
        // edge. For example, with a width of 1080, a frameWidth of 756 and a centerX of 300, 300 -
        // 378 < 0, so centerX becomes 540.
        if (metrics.widthPixels - centerX < frameWidth / 2 ||
            centerX - frameWidth / 2 < 0) {
            centerX = metrics.widthPixels * 0.5f
        }
        if (metrics.heightPixels - centerY < frameHeight / 2 ||
            centerY - frameHeight / 2 < 0) {
            centerY = metrics.heightPixels * 0.5f
        }

        frame = RectF(centerX - frameWidth / 2, centerY - frameHeight / 2,
            centerX + frameWidth / 2, centerY + frameHeight / 2)

        // transparentFrame is inset by transOff on every side. This leaves a ring of mask between
        // the cleared oval and the dashed outline on frame.
        transparentFrame = RectF(frame.left + transOff, frame.top + transOff,
            frame.right - transOff, frame.bottom - transOff)

        // The icon is anchored at 85% of the way across the frame.
        updateIconPosition((frame.left + frame.width() *0.85).toInt())
    }

    override fun onDraw(canvas: Canvas) {

        // A process of 0.5 gives 180 degrees, which is half the oval.
        val sweepAngle :Float = process * 360

        super.onDraw(canvas)
        // setup canvas
        canvas.drawColor(maskColor)

        // transparentPaint uses CLEAR, so this erases the mask colour just drawn inside
        // transparentFrame. It has to come after drawColor, or the mask would cover the hole
        // again.
        canvas.drawOval(transparentFrame, transparentPaint)
        canvas.drawOval(frame, dashPaint)
        // The arc starts at -90 degrees, the top of the oval, and grows clockwise.
        canvas.drawArc(frame, -90f, sweepAngle, false, linePaint)

        var icon: Bitmap
        var iconID: Int?
        val desireSize = (32 * metrics.density).toInt()
        
        
        val strokePaint :Paint = Paint()
        strokePaint.style=Paint.Style.STROKE
        strokePaint.strokeWidth = 2*metrics.density

        // Detecting sets no icon and draws no coloured outline, so only the dashed outline and the
        // arc appear.
        when (status) {
            DetectionStatus.Success -> {
                iconID = R.drawable.true_id_icon_verified
                strokePaint.color = Color.GREEN
                canvas.drawOval(frame, strokePaint)
            }
            DetectionStatus.Fail -> {
                iconID = R.drawable.true_id_icon_failed
                strokePaint.color = Color.RED
                canvas.drawOval(frame, strokePaint)
            }
            else -> {
                iconID = null
            }
        }

        // the status icon is only shown once detection has finished
        if (iconID != null) {
            // The icon is decoded and scaled again on every draw that has a result.
            val largeIconB :Bitmap = BitmapFactory.decodeResource(resources, iconID)
                    .copy(Bitmap.Config.ARGB_8888, true)
            icon = Bitmap.createScaledBitmap(largeIconB, desireSize, desireSize, true)

            canvas.drawBitmap(icon,(iconCenterX  - icon.width/2).toFloat(), (iconCenterY  - icon.height/2).toFloat(), null)
        }

        if (showCorner) {
            // draw 4 corners
            val sn = (14 * metrics.density).toInt()
            val sCornerBitmap = Bitmap.createScaledBitmap(cornerBitmap, sn, sn, true)
            val w = sCornerBitmap.width
            val h = sCornerBitmap.height

            // The half sizes offset each corner image so that its centre sits on a corner of
            // frame's bounding rectangle.
            val widthOpt = w / 2
            val heightOpt = h / 2
            canvas.drawBitmap(sCornerBitmap, frame!!.left - widthOpt, frame!!.top - heightOpt, cornerPaint)

            // The source image is drawn unrotated at the top left. Copies rotated by 90, -90 and
            // 180 degrees go to the top right, bottom left and bottom right.
            var matrix = Matrix()
            matrix.setRotate(90f)
            var tempBitmap = Bitmap.createBitmap(sCornerBitmap, 0, 0, w, h, matrix, true)

            canvas.drawBitmap(tempBitmap, frame!!.left - widthOpt + frame!!.width(), frame!!.top - heightOpt, cornerPaint)

            matrix = Matrix()
            matrix.setRotate(-90f)
            tempBitmap = Bitmap.createBitmap(sCornerBitmap, 0, 0, w, h, matrix, true)
            canvas.drawBitmap(tempBitmap, frame!!.left - widthOpt, frame!!.top - heightOpt + frame!!.height(), cornerPaint)

            matrix = Matrix()
            matrix.setRotate(180f)
            tempBitmap = Bitmap.createBitmap(sCornerBitmap, 0, 0, w, h, matrix, true)
            canvas.drawBitmap(tempBitmap, (frame!!.left - widthOpt).toInt().toFloat() + frame!!.width(),
                    (frame!!.top - heightOpt).toInt().toFloat() + frame!!.height(), cornerPaint)

        }
    }

    /**
     * This places the icon on the upper edge of the frame's ellipse at the given x, using y = y0 -
     * (a/2)·sqrt(1 - ((x - x0)/(b/2))²). For example, at 85% across, (x - x0)/(b/2) = 0.7, so y is
     * about 0.714·a/2 above the centre. For a 1058.4 px tall frame that is about 378 px.
     */
    private fun updateIconPosition(x:Int) {
        val a = frame.height().toDouble()
        val b = frame.width().toDouble()
        val x0 = frame.centerX().toDouble()
        val y0 = frame.centerY().toDouble()

        iconCenterX = x
        // keep the icon within the horizontal span of a centred frame
        if ( (metrics.widthPixels - frame.width()) / 2 > iconCenterX ||
                ((metrics.widthPixels - frame.width()) / 2) + frame.width() < iconCenterX) {
            iconCenterX = (frame.left + frame.width() *0.90).toInt()
        }

        // point on the upper half of the frame's ellipse at iconCenterX
        iconCenterY = (y0 - Math.sqrt((1 - (iconCenterX - x0) * (iconCenterX - x0) / ((b / 2) * (b / 2))) * (a / 2) * (a / 2))).toInt()

    }


    @Suppress("DEPRECATION")
    @SuppressLint("Recycle")
    private fun applyAttributes (context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // This lets onDraw be called for this view.
        setWillNotDraw(false)
        // The hardware layer gives the CLEAR paint in onDraw a layer of the view's own to erase.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val a = context.obtainStyledAttributes(attrs, R.styleable.FaceDetectionView, defStyleAttr, defStyleRes)
        metrics = resources.displayMetrics

        maskColor = a.getInt(R.styleable.FaceDetectionView_maskColor, resources.getColor(R.color.maskColor))
        transparentPaint = Paint ()
        transparentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        dashPaint.style = Paint.Style.STROKE
        dashPaint.color = a.getInt(R.styleable.FaceDetectionView_dashColor, resources.getColor(R.color.cardBgColor))
        dashPaint.strokeWidth = a.getDimension(R.styleable.FaceDetectionView_strokeWidth, 1 * metrics.density)
        dashPaint.pathEffect = DashPathEffect (floatArrayOf(20f, 20f), 0f)

        linePaint = Paint ()
        linePaint.style = Paint.Style.STROKE
        linePaint.color = a.getInt(R.styleable.FaceDetectionView_foundColor, Color.GREEN)
        linePaint.strokeWidth = 2 * metrics.density

        cornerColor = a.getColor(R.styleable.FaceDetectionView_cornerColor, Color.WHITE)
        // With white, DST_IN scales the corner image by the filter's full alpha, which leaves its
        // colours as they are. Any other colour uses SRC_IN, which paints the image's opaque
        // pixels in cornerColor.
        val colorFilter = if (cornerColor == Color.WHITE) PorterDuffColorFilter(cornerColor, PorterDuff.Mode.DST_IN) else
            PorterDuffColorFilter(cornerColor, PorterDuff.Mode.SRC_IN)
        cornerPaint.colorFilter = colorFilter
        // This flag decides both whether cornerBitmap is loaded and whether onDraw draws the
        // corners.
        showCorner   = a.getBoolean(R.styleable.FaceDetectionView_corner, false)
        if (showCorner) {
            // load the corner drawable
            cornerBitmap = BitmapFactory.decodeResource(resources, R.drawable.true_id_conner)
        }

        // The frame width is 70% of the display width, and its height is 1.4 times that. For
        // example, 1080 px gives 756 by 1058.4.
        frameWidth = (metrics.widthPixels * 0.7).toFloat()
        frameHeight = (frameWidth * 1.4).toFloat()

        // Dimension attributes resolve to pixels, and the default is the middle of the display.
        centerX = a.getDimension(R.styleable.FaceDetectionView_centerX, metrics.widthPixels * 0.5f)
        centerY = a.getDimension(R.styleable.FaceDetectionView_centerY, metrics.heightPixels * 0.5f)


        // This is the same overhang check as in layoutFrame, applied to the attribute values.
        if (metrics.widthPixels - centerX < frameWidth / 2 ||
                centerX - frameWidth / 2 < 0) {
            centerX = metrics.widthPixels * 0.5f
        }
        if (metrics.heightPixels - centerY < frameHeight / 2 ||
                centerY - frameHeight / 2 < 0) {
            centerY = metrics.heightPixels * 0.5f
        }

        frame = RectF(centerX - frameWidth / 2, centerY - frameHeight / 2,
                centerX + frameWidth / 2, centerY + frameHeight / 2)

        // The inset is read before recycle, and it defaults to 6dp.
        transOff = a.getDimension(R.styleable.FaceDetectionView_transOff, 6 * metrics.density)
        a.recycle()
        transparentFrame = RectF(frame.left + transOff, frame.top + transOff,
                frame.right - transOff, frame.bottom - transOff)

        updateIconPosition ((frame.left + frame.width() *0.85).toInt())



    }


}
