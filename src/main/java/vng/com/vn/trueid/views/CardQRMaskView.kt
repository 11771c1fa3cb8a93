/*
 * Draws a scanning overlay: a mask colour over the whole view, a cleared rounded window, a stroked
 * rounded outline, and a tinted corner bitmap at each of the four corners. initAttrs runs once
 * from the constructors, fills the inherited fields and paints, calls updateFrame to build the
 * rectangles, then rasterises and recolours the corner bitmap. draw reads those fields on every
 * pass. All of that setup runs only when attrs is non-null, so a view built from code alone keeps
 * whatever values the base class holds.
 */
package vng.com.vn.trueid.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import vng.com.vn.trueid.BaseFrameView
import vng.com.vn.trueid.R
import vng.com.vn.trueid.ThemeHolder
import vng.com.vn.trueid.TrueID

class CardQRMaskView: BaseFrameView {

    /**
     * Centres the frame on centerX/centerY; with centerX 540 and frameWidth 600, left is 240 and
     * right is 840. The window is then inset by transOff on every side, so with transOff 0 both
     * rectangles coincide.
     */
    override fun updateFrame() {
        frame = RectF(
            centerX - frameWidth/2, centerY - frameHeight/2,
            centerX + frameWidth/2, centerY + frameHeight/2
        )

        transparentFrame = RectF(
            frame.left + transOff,
            frame.top + transOff,
            frame.right - transOff,
            frame.bottom - transOff)
    }

    constructor (context: Context) : this(context, null)
    constructor (context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initAttrs(context, attrs, defStyleAttr, 0)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Order matters here: the mask must exist before the CLEAR paint can punch the window out of
     * it. The outline and corners come last so they stay visible over the cleared area.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Draw the mask
        canvas.drawColor(maskColor)
        // Clear the transparent rounded frame
        canvas.drawRoundRect(transparentFrame, roundRadius, roundRadius, transparentPaint)
        // Draw the outer dashed frame
        canvas.drawRoundRect(frame, roundRadius, roundRadius, dashPaint)
        //Draw the conners

        conner?.let {
            // The top-left corner is drawn unrotated. Its destination overhangs the frame outward
            // by connerSize/10 and reaches connerSize inward; with connerSize 180 px that spans
            // from left-18 to left+180.
            canvas.drawBitmap(it, null, RectF( frame.left - connerSize/10, frame.top - connerSize/10,
                frame.left + connerSize, frame.top + connerSize), cornerPaint)
            var matrix = Matrix()
            matrix.setRotate(90f)
            // A new rotated copy is created on every draw. The 90, -90 and 180 degree turns place
            // the same shape at the top-right, bottom-left and bottom-right corners.
            var rotateConner = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
            canvas.drawBitmap(rotateConner, null, RectF( frame.right - connerSize, frame.top - connerSize/10,
                frame.right + connerSize/10, frame.top + connerSize), cornerPaint)
            matrix = Matrix()
            matrix.setRotate(-90f)
            rotateConner = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
            canvas.drawBitmap(rotateConner, null, RectF( frame.left - connerSize/10, frame.bottom - connerSize,
                frame.left + connerSize, frame.bottom + connerSize/10), cornerPaint)
            matrix = Matrix()
            matrix.setRotate(180f)
            rotateConner = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
            canvas.drawBitmap(rotateConner, null, RectF( frame.right - connerSize, frame.bottom - connerSize,
                frame.right + connerSize/10, frame.bottom + connerSize/10), cornerPaint)
        }
    }

    @SuppressLint("Recycle")
    fun initAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {

        // The hardware layer gives the view its own offscreen buffer, so CLEAR makes the window
        // transparent within that layer.
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        if (attrs != null) {
            metrics = resources.displayMetrics
            val array = context.obtainStyledAttributes(
                attrs, R.styleable.CardMaskView,
                defStyleAttr, defStyleRes
            )

            maskColor = array.getColor(R.styleable.CardMaskView_maskColor, ContextCompat.getColor(context, R.color.maskColor))
            dashColor = array.getColor(R.styleable.CardMaskView_dashColor, ContextCompat.getColor(context, R.color.colorPrimary))
            roundRadius = array.getDimension(R.styleable.CardMaskView_radius, 0f)
            centerX = array.getDimension(R.styleable.CardMaskView_centerX, metrics.widthPixels/2f)
            centerY = array.getDimension(R.styleable.CardMaskView_centerY, metrics.heightPixels/2f)

            transparentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

            dashPaint.style = Paint.Style.STROKE
            dashPaint.color = dashColor
            dashPaint.strokeWidth = array.getDimension(R.styleable.CardMaskView_strokeWidth, 5 * metrics.density)
            dashPaint.pathEffect = DashPathEffect(floatArrayOf(0F,0F), 0F)

            ThemeHolder.theme.defaultSpacing
            // Tablets base the size on two thirds of the screen width, other devices on the full
            // width. On a 1080 px phone, ratio is 120, so the default frame is 600 x 600.
            val scale = if(TrueID.isTablet) (metrics.widthPixels / 3) * 2f else (metrics.widthPixels * 1f)
            val ratio = scale / 9

            frameWidth = array.getDimension(R.styleable.CardMaskView_frameWidth, ratio * 5)
            frameHeight = array.getDimension(R.styleable.CardMaskView_frameHeight, ratio * 5)
            transOff = array.getDimension(R.styleable.CardMaskView_transOff, 0f * metrics.density)
            cornerColor = array.getColor(R.styleable.CardMaskView_cornerColor, Color.WHITE)
            array.recycle()
            // DST_IN keeps the bitmap's own colours, masked by the alpha of an opaque white, so
            // white leaves the corners unchanged. Any other colour uses SRC_IN, filling the
            // bitmap's opaque pixels with that colour.
            var filter = PorterDuffColorFilter(cornerColor, PorterDuff.Mode.DST_IN)
            if (cornerColor != Color.WHITE) {
                filter = PorterDuffColorFilter(cornerColor, PorterDuff.Mode.SRC_IN)
            }
            cornerPaint.colorFilter = filter

            // Called only after the centre, sizes and transOff are read, since it depends on all
            // of them.
            updateFrame()

            // The !! throws if the resource cannot be loaded.
            var drawable = ContextCompat.getDrawable(context, R.drawable.true_id_conner)!!

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable).mutate()
            }

            // Rasterises at the intrinsic size; createBitmap throws if either dimension is zero or
            // negative.
            val conner = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(conner)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            this.conner = conner

            // Replace the corner's default color with the theme's primary color
            val source = this.conner
            // Only pixels exactly equal to this colour, alpha included, are swapped for the
            // theme's primary colour. Anti-aliased edge pixels with other values keep their
            // original colour.
            val targetColor = Color.parseColor("#FFAF01")
            val primaryColor = ThemeHolder.theme.primaryColor
            this.conner = if (source == null) {
                null
            } else {
                val width = source.width
                val height = source.height
                val pixels = IntArray(width * height)
                source.getPixels(pixels, 0, width, 0, 0, width, height)
                for (index in pixels.indices) {
                    pixels[index] = if (pixels[index] == targetColor) primaryColor else pixels[index]
                }
                val recolored = Bitmap.createBitmap(width, height, source.config)
                recolored.setPixels(pixels, 0, width, 0, 0, width, height)
                recolored
            }

            // At density 3 this is 180 px, giving the 18 px overhang used in draw.
            connerSize = 60 * metrics.density
        }
    }

}
