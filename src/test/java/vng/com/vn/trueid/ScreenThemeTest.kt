/*
 * Checks how screens take their look. The FRONT screen's colours, corner radius, spacing and
 * watermark come from uiConfig when given and from resources otherwise. CardMaskView crops a
 * camera-sized picture to its transparent frame. frontLook opens a flow, reads ten values in a
 * fixed order and destroys the flow, so one test can compare two configurations. The last test
 * builds masks from attribute sets alone under xhdpi, where 1dp is 2px, to pin resource colours
 * and single dp scaling.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.roundToInt
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import vng.com.vn.trueid.activity.TrueIDActivity
import vng.com.vn.trueid.utils.Helpers
import vng.com.vn.trueid.views.CardMaskView
import vng.com.vn.trueid.views.CardQRMaskView
import vng.com.vn.trueid.views.SelfiePassiveMaskView

@RunWith(RobolectricTestRunner::class)
class ScreenThemeTest {
    private val server = newServer()

    @After
    fun tearDown() {
        shutDownCamera()
        server.stop()
    }

    /** Opens the FRONT screen and lets its camera come up. */
    private fun openFront(uiConfig: String): Pair<ActivityController<TrueIDActivity>, FrontIdCardFragment> {
        val flow = startFlow(server, uiConfig, HostListener())
        val provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())
        // Waits for the CameraX provider future, then drains the looper once more so the work it
        // triggers ends before the view is read.
        idleUntil { provider.isDone }
        idle()
        return Pair(flow, currentStep(flow) as FrontIdCardFragment)
    }

    /** The FRONT screen's colours, corner radius, spacing and watermark, as it shows them. */
    private fun frontLook(uiConfig: String): List<Any> {
        val (flow, front) = openFront(uiConfig)
        val card = front.cardLayout!!
        val button = card.btnTakePhoto.background as GradientDrawable
        // The order must match the expected lists: title colour, message colour, mask colour,
        // button fill, mask radius, button radius, back padding, button margin, watermark
        // visibility, watermark drawable.
        val look = listOf(
            card.titleTop.currentTextColor,
            card.messageTop.currentTextColor,
            card.cardMaskView.maskColor,
            button.color!!.defaultColor,
            card.cardMaskView.roundRadius.toInt(),
            button.cornerRadius.toInt(),
            card.btnBack.paddingLeft,
            (card.btnTakePhoto.layoutParams as ViewGroup.MarginLayoutParams).leftMargin,
            card.icoWatermark.visibility,
            front.getWatermarkResId()
        )
        // Destroyed before returning so that a second call opens a fresh activity.
        flow.destroy()
        return look
    }

    @Test
    fun screenTakesUiConfigOverResourceDefaults() {
        registerBackCamera()
        val configured = frontLook(
            "{\"stepVerification\":\"[\\\"FRONT\\\"]\",\"primaryColor\":\"#FF0000\",\"titleColor\":\"#00FF00\"," +
                "\"textColor\":\"#0000FF\",\"backgroundColor\":\"#FFFFFF\",\"borderRadius\":4,\"defaultSpacing\":10," +
                "\"trueidWatermark\":false}"
        )
        // titleColor reaches the title, textColor the message, backgroundColor the mask and
        // primaryColor the button. borderRadius 4 and defaultSpacing 10 are dp, compared as px via
        // dpToPx. trueidWatermark false hides the icon, yet getWatermarkResId still gives the dark
        // drawable.
        assertEquals(
            listOf(Color.GREEN, Color.BLUE, Color.WHITE, Color.RED, Helpers.dpToPx(4), Helpers.dpToPx(4),
                Helpers.dpToPx(10), Helpers.dpToPx(10), View.GONE, R.drawable.trueid_watermark_dark),
            configured
        )

        val defaults = frontLook("{\"stepVerification\":\"[\\\"FRONT\\\"]\"}")
        val context = Helpers.activity
        val primary = ContextCompat.getColor(context, R.color.true_primary_color)
        // Without those keys, title and button both take the primary colour, radius is 16dp,
        // spacing 18dp, and the watermark shows with the white drawable.
        assertEquals(
            listOf(primary, ContextCompat.getColor(context, R.color.true_text_color),
                ContextCompat.getColor(context, R.color.true_background_color), primary, Helpers.dpToPx(16),
                Helpers.dpToPx(16), Helpers.dpToPx(18), Helpers.dpToPx(18), View.VISIBLE, R.drawable.trueid_watermark_white),
            defaults
        )
    }

    @Test
    fun maskCropsCameraPictureToItsFrame() {
        registerBackCamera()
        val (flow, front) = openFront("{\"stepVerification\":\"[\\\"FRONT\\\"]\"}")
        val mask = front.cardLayout!!.cardMaskView
        // A camera-sized picture: red where the frame lies when the picture is stretched over the mask, blue elsewhere.
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.BLUE)
        val frame = mask.getFrame()
        // Scale from mask coordinates to picture pixels; if the mask were 540 wide, sx would be 2
        // and a frame left edge at 40 would land at 80.
        val sx = picture.width.toFloat() / mask.width
        val sy = picture.height.toFloat() / mask.height
        val under = RectF(frame.left * sx, frame.top * sy, frame.right * sx, frame.bottom * sy)
        // Edges are rounded one by one and the size is taken as their difference, so the red block
        // covers exactly the whole pixels between the rounded edges.
        val left = under.left.roundToInt()
        val top = under.top.roundToInt()
        val width = under.right.roundToInt() - left
        val height = under.bottom.roundToInt() - top
        picture.setPixels(IntArray(width * height) { Color.RED }, 0, width, left, top, width, height)

        val crop = mask.cropToFrame(picture)
        // A tolerance of 1px allows for the crop rounding its own edges.
        assertEquals(under.width(), crop.width.toFloat(), 1f)
        assertEquals(under.height(), crop.height.toFloat(), 1f)
        // Samples every 7th column on the top, middle and bottom rows, kept 2 to 3 px inside the
        // border so a one-pixel edge difference cannot land a sample on blue.
        for (x in 2 until crop.width - 2 step 7) for (y in listOf(2, crop.height / 2, crop.height - 3)) {
            assertEquals(Color.RED, crop.getPixel(x, y))
        }
        // The same along the left and right columns, every 7th row.
        for (y in 2 until crop.height - 2 step 7) for (x in listOf(2, crop.width - 3)) {
            assertEquals(Color.RED, crop.getPixel(x, y))
        }
        flow.destroy()
    }

    /** The masks as a layout with no colours set builds them: resource colours, dp sizes scaled once. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun masksFromLayoutsTakeResourceColoursAndDpSizes() {
        val context = hostActivity()
        // The masks are built after TrueID.configure with no uiConfig, so only resources and
        // attributes set their look.
        TrueID.configure(context, configInfo(server))
        // At xhdpi, radius 4dp and strokeWidth 3dp become 8 and 6 px; scaling them twice would
        // give 16 and 12.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.radius, "4dp").addAttribute(R.attr.strokeWidth, "3dp").build()
        val card = CardMaskView(context, attrs)
        val qr = CardQRMaskView(context, attrs)
        val selfie = SelfiePassiveMaskView(context, attrs)
        val mask = ContextCompat.getColor(context, R.color.maskColor)
        val primary = ContextCompat.getColor(context, R.color.colorPrimary)
        // The selfie mask's dash colour is cardBgColor, unlike the card and QR masks, which use
        // colorPrimary.
        assertEquals(listOf(mask, primary, 8f, 6f, mask, primary, 8f, 6f, mask, ContextCompat.getColor(context, R.color.cardBgColor)),
            listOf(card.maskColor, card.dashPaint.color, card.roundRadius, card.dashPaint.strokeWidth,
                qr.maskColor, qr.dashPaint.color, qr.roundRadius, qr.dashPaint.strokeWidth, selfie.maskColor, selfie.dashPaint.color))
        // Built in code, with no attributes at all.
        SelfiePassiveMaskView(context).layout(0, 0, 100, 100)
    }
}
