/*
 * Draws a full-view mask with a rounded card-shaped hole cut out of it, plus outlines and overlays
 * that depend on the state, uploading and debug flags. initFromAttributes reads styled attributes
 * and configUI values, sizes the card at a 3:2 ratio from the screen width, and then calls
 * updateFrame to place frame, transparentFrame and frameDetect. draw paints in a fixed order so
 * the hole and outlines land on top of the mask. cropToFrame maps transparentFrame into a captured
 * image's pixels. When attrs is null, none of this setup runs.
 */
package vng.com.vn.trueid.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import vng.com.vn.trueid.BaseFrameView
import vng.com.vn.trueid.R
import vng.com.vn.trueid.TrueID
import vng.com.vn.trueid.utils.Helpers

class CardMaskView : BaseFrameView {
    /**
     * When true, draw adds a rounded band in the primary color that reaches 10 px outside frame.
     */
    var state = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * When true, draw covers the hole with half-transparent white.
     */
    var uploading = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Taken from the display width in initFromAttributes and used as frameDetect's right edge.
     */
    private var screenWidth = 0

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initFromAttributes(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * A null attrs makes initFromAttributes skip all attribute reading and frame setup.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initFromAttributes(context, attrs, defStyleAttr, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * An id above 0 loads conner and sets a 14 dp size. Any other id clears both, which also turns
     * off the photo outline in draw.
     */
    fun setCornerDrawable(id: Int) {
        conner = if (id > 0) drawableToBitmap(context, id) else null
        connerSize = if (id > 0) 14 * metrics.density else 0f
        invalidate()
    }

    /**
     * Rasterizes the drawable at its intrinsic size. The !! throws if the resource cannot be
     * loaded.
     */
    fun drawableToBitmap(context: Context, vectorResId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, vectorResId)!!
        val finalDrawable = if (Build.VERSION.SDK_INT < 21) DrawableCompat.wrap(drawable)
            .mutate() else drawable
        val bitmap = Bitmap.createBitmap(
                finalDrawable.intrinsicWidth,
                finalDrawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        finalDrawable.setBounds(0, 0, canvas.width, canvas.height)
        finalDrawable.draw(canvas)
        return bitmap
    }

    /**
     * Centers a frameWidth by frameHeight rectangle on (centerX, centerY). For example, centerX
     * 540 and frameWidth 900 give left 90 and right 990. transparentFrame is inset by transOff on
     * every side.
     */
    override fun updateFrame() {
        val left = centerX - frameWidth / 2
        val top = centerY - frameHeight / 2
        val right = centerX + frameWidth / 2
        val bottom = centerY + frameHeight / 2
        frame = RectF(left, top, right, bottom)
        transparentFrame = RectF(
                frame.left + transOff, frame.top + transOff, frame.right - transOff,
                frame.bottom - transOff
        )
        // Spans the full screen width and grows frame by frame.left above and below. For example,
        // top 300 and left 90 give a top of 210.
        frameDetect = RectF(
            0f,
            frame.top - frame.left,
            screenWidth.toFloat(),
            frame.bottom + frame.left
        )


    }

    /**
     * The order matters. The halo is drawn before the hole is cleared, so only its part outside
     * transparentFrame survives. The dashed outline comes after the clear, so it stays visible.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawColor(maskColor)
        if (state) {
            val pathPaint = Paint()
            val defaultDarkColor = if (Helpers.isInitialized()) Helpers.activity.getString(R.color.true_primary_color) else "#1780DE"
            val hasPrimaryColor = TrueID.configUI.has("primaryColor")
            val color = if (hasPrimaryColor) TrueID.configUI.getString("primaryColor") else null
            // The configured color is used only if it starts with # and is 7 or 9 characters long;
            // otherwise the default is used.
            pathPaint.color = Color.parseColor(
                    if (hasPrimaryColor && color!!.startsWith("#") && (color.length == 7 || color.length == 9)) color else defaultDarkColor)
            canvas.drawRoundRect(
                    RectF(
                            frame.left - 10, frame.top - 10, frame.right + 10,
                            frame.bottom + 10
                    ), roundRadius, roundRadius, pathPaint
            )
        }
        // The CLEAR xfermode set in initFromAttributes erases the mask and halo here, acting on
        // the hardware layer this view requests.
        canvas.drawRoundRect(transparentFrame, roundRadius, roundRadius, transparentPaint)
        canvas.drawRoundRect(frame, roundRadius, roundRadius, dashPaint)

        if (Helpers.debugEnabled) {
            canvas.drawRoundRect(frameDetect, roundRadius, roundRadius, dashPaint)
        }

        if (uploading) {
            val pathPaint = Paint()
            pathPaint.color = Color.WHITE
            pathPaint.alpha = 128
            canvas.drawRoundRect(transparentFrame, roundRadius, roundRadius, pathPaint)
        }
        // The outline is a quarter of frameWidth wide with a 4:3 height, inset 20 dp from the left
        // and bottom of frame. For example, frameWidth 900 gives 225 by 300.
        if (conner != null) {
            // Dashed outline in the frame's lower-left corner
            val photoWidth = frameWidth / 4
            val photoHeight = photoWidth * 4 / 3
            val photoFrame = RectF(
                    frame.left + Helpers.dpToPx(20),
                    frame.bottom - Helpers.dpToPx(20) - photoHeight,
                    frame.left + Helpers.dpToPx(20) + photoWidth,
                    frame.bottom - Helpers.dpToPx(20)
            )
            val photoPaint = Paint()
            photoPaint.style = Paint.Style.STROKE
            photoPaint.color = Color.WHITE
            photoPaint.strokeWidth = dashPaint.strokeWidth
            photoPaint.pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
            canvas.drawRoundRect(photoFrame, roundRadius, roundRadius, photoPaint)
        }
    }

    /**
     * Scales view coordinates by the image-to-view size ratio. For example, with a 1080 px wide
     * view and a 540 px wide image, a left edge of 90 becomes 45.
     */
    override fun cropToFrame(image: Bitmap): Bitmap {
        val xRatio = image.width.toFloat() / width
        val yRatio = image.height.toFloat() / height
        return Bitmap.createBitmap(
                image, (transparentFrame.left * xRatio).toInt(), (transparentFrame.top * yRatio).toInt(),
                (transparentFrame.width() * xRatio).toInt(), (transparentFrame.height() * yRatio).toInt()
        )
    }


    @SuppressLint("Recycle")
    private fun initFromAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        setWillNotDraw(false)
        // Gives the CLEAR paint its own layer to erase within.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        if (attrs != null) {

            metrics = resources.displayMetrics
            val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CardMaskView,
                    defStyleAttr, defStyleRes)
            maskColor = styledAttributes.getColor(R.styleable.CardMaskView_maskColor,
                    ContextCompat.getColor(context, R.color.maskColor))
            dashColor = styledAttributes.getColor(R.styleable.CardMaskView_dashColor,
                    ContextCompat.getColor(context, R.color.colorPrimary))
            roundRadius = styledAttributes.getDimension(R.styleable.CardMaskView_radius, 0f)
            centerX = styledAttributes.getDimension(R.styleable.CardMaskView_centerX,
                    metrics.widthPixels / 2f)
            screenWidth = metrics.widthPixels

            // The attribute, or its default of heightPixels/100, is multiplied by 40. By default
            // this puts the center at 40% of the height, for example 800 on a 2000 px screen.
            centerY = 40 * styledAttributes.getDimension(R.styleable.CardMaskView_centerY,
                    metrics.heightPixels / 100f)

            transparentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            dashPaint.style = Paint.Style.STROKE
            dashPaint.pathEffect = DashPathEffect(floatArrayOf(0f, 0f), 0f)

            dashPaint.color = dashColor

            dashPaint.strokeWidth = styledAttributes.getDimension(R.styleable
                    .CardMaskView_strokeWidth, 5 * metrics.density)

            // Spacing in dp on each side of the card, taken from configUI or defaulting to 18.
            val defaultSpacing = if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18

            val ID_WIDTH = Helpers.dpToPx(defaultSpacing)

            // Tablets use two thirds of the width, computed with integer division first (1000/3*2
            // gives 666); other devices use the full width. The spacing is then taken off both
            // sides. For example, 1080 minus 2 × 54 gives 972.
            val realWidth = (if (TrueID.isTablet) metrics.widthPixels / 3 * 2f else metrics.widthPixels.toFloat() * 1f) - ID_WIDTH * 2

            // Keeps a 1200:800 ratio, so a width of 972 gives a height of 648.
            val realHeight = realWidth / 1200 * 800

            frameWidth = styledAttributes.getDimension(R.styleable.CardMaskView_frameWidth,
                    realWidth)
            frameHeight = styledAttributes.getDimension(R.styleable.CardMaskView_frameHeight,
                    realHeight)
            // The default of 0 makes transparentFrame equal to frame.
            transOff = styledAttributes.getDimension(R.styleable.CardMaskView_transOff,
                    0f * metrics.density)
            cornerColor = styledAttributes.getColor(R.styleable.CardMaskView_cornerColor,
                    Color.WHITE)
            styledAttributes.recycle()

            // White keeps DST_IN; any other color tints with SRC_IN.
            var cf = PorterDuffColorFilter(cornerColor, PorterDuff.Mode.DST_IN)
            if (cornerColor != Color.WHITE) {
                cf = PorterDuffColorFilter(cornerColor, PorterDuff.Mode.SRC_IN)
            }
            cornerPaint.colorFilter = cf
            // Has to run after the sizes and center above are set, because updateFrame reads them.
            updateFrame()
            conner = drawableToBitmap(context, R.drawable.front_id_frame)
            connerSize = 14 * metrics.density
        }
    }
}
