/*
 * Tests the front and back card capture steps against the local verification server. Each test
 * starts a flow with a step list and passes a picture to onBitmapCaptured, as the camera would. It
 * waits for the flow to react, then checks the upload, the session state and the buttons.
 * frameCropSize and cardInFramePicture scale the mask's frame from view coordinates to picture
 * pixels, so the expected crop is computed the way the step computes it.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import androidx.exifinterface.media.ExifInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vng.com.vn.trueid.stubs.VerificationServer

/** The size of the part of the picture under the mask's frame, the picture stretched over the mask. */
fun frameCropSize(step: CardCaptureFragment, picture: Bitmap): Pair<Int, Int> {
    // cardLayout must already be inflated, that is, the step's view must exist.
    val mask = step.cardLayout!!.cardMaskView
    val frame = mask.getFrame()
    // Multiplying before dividing keeps precision, and toInt truncates. For example, an 800-unit
    // frame on a 1000-unit mask with a 1280-pixel picture gives 800 * 1280 / 1000 = 1024.
    return Pair((frame.width() * picture.width / mask.width).toInt(), (frame.height() * picture.height / mask.height).toInt())
}

/** A camera-sized picture with the card (its QR code) where the step's mask frame is. */
fun cardInFramePicture(step: CardCaptureFragment): Bitmap {
    val picture = cardPicture()
    val mask = step.cardLayout!!.cardMaskView
    val (width, height) = frameCropSize(step, picture)
    // The card is drawn at the frame's top-left corner, scaled the same way as the size, so it
    // fills exactly the region the step crops.
    Canvas(picture).drawBitmap(cardPicture(width, height, CARD_QR), mask.getFrame().left * picture.width / mask.width,
        mask.getFrame().top * picture.height / mask.height, null)
    return picture
}

@RunWith(RobolectricTestRunner::class)
class CardStepTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * stops.
     */
    private val server = newServer()

    @After
    fun tearDown() {
        shutDownCamera()
        server.stop()
    }

    /**
     * The upload's JSON body carries the image Base64-encoded under id_card. Decoding it gives
     * back the encoded image bytes.
     */
    private fun uploadedBytes(request: VerificationServer.RecordedRequest) = Base64.decode(request.body.getString("id_card"), Base64.DEFAULT)

    private fun uploaded(request: VerificationServer.RecordedRequest): Bitmap {
        val bytes = uploadedBytes(request)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun frontPictureIsUploadedAndFlowMovesOn() {
        registerBackCamera()
        val listener = HostListener()
        // With imageConfirmation off, capturing uploads at once, with no confirm buttons in
        // between.
        val flow = startFlow(server, "{\"stepVerification\":\"[\\\"FRONT\\\",\\\"BACK\\\"]\",\"imageConfirmation\":false}", listener)
        val front = currentStep(flow) as FrontIdCardFragment
        val picture = cardInFramePicture(front)
        val expected = frameCropSize(front, picture)
        front.onBitmapCaptured(picture)
        // The back step appears only after the front upload has succeeded.
        idleUntil { currentStep(flow) is BackCardCaptureFragment }
        val upload = server.lastRequest("/id/verify/front")
        val image = uploaded(upload)
        // The upload is the cropped frame, not the whole picture.
        assertEquals(expected, Pair(image.width, image.height))
        assertEquals("trueID", ExifInterface(uploadedBytes(upload).inputStream()).getAttribute(ExifInterface.TAG_COPYRIGHT))
        // After the front upload, the session's fields hold the crop, the server's id_card_token
        // and "CCCD", as the step stores them.
        assertEquals(expected, Pair(SessionState.faceImage!!.width, SessionState.faceImage!!.height))
        assertEquals(upload.response.getString("id_card_token"), SessionState.documentNumber)
        assertEquals("CCCD", SessionState.token)
        flow.destroy()
    }

    /** With imageConfirmation on (the default) the photo waits for Use this photo; BACK then ends this flow. */
    @Test
    fun backPictureIsConfirmedUploadedAndEndsFlow() {
        registerBackCamera()
        val listener = HostListener()
        val flow = startFlow(server, "{\"stepVerification\":\"[\\\"BACK\\\"]\"}", listener)
        val back = currentStep(flow) as BackCardCaptureFragment
        val card = back.cardLayout!!
        val picture = cardPicture()
        val expected = frameCropSize(back, picture)
        // Nothing is cropped or sent yet: with confirmation on, the step only shows the photo and
        // swaps the buttons.
        back.onBitmapCaptured(picture)
        idle()
        assertEquals(View.VISIBLE, card.btnUseThisPhoto.visibility)
        assertEquals(View.VISIBLE, card.btnRetakePhoto.visibility)
        assertEquals(View.GONE, card.btnTakePhoto.visibility)
        // The identity check shows the preview holds the same Bitmap object the step was given.
        assertTrue((card.previewImage.drawable as BitmapDrawable).bitmap === picture)
        assertNull(server.lastRequest("/id/verify/back"))

        // BACK is the only step, so confirming uploads the photo and hands the host its result.
        card.btnUseThisPhoto.performClick()
        idleUntil { listener.result != null }
        val image = uploaded(server.lastRequest("/id/verify/back"))
        assertEquals(expected, Pair(image.width, image.height))
        // The result's back image is also the crop size.
        val resultBack = listener.result!!.rawImage!!.back!!
        assertEquals(expected, Pair(resultBack.width, resultBack.height))
        flow.destroy()
    }

    @Test
    fun tinyPictureShowsServerErrorAndRetakeClearsIt() {
        registerBackCamera()
        val listener = HostListener()
        val flow = startFlow(server, "{\"stepVerification\":\"[\\\"FRONT\\\"]\",\"imageConfirmation\":false}", listener)
        val front = currentStep(flow) as FrontIdCardFragment
        val card = front.cardLayout!!
        // The request still reaches the server for a 200x300 picture. The test waits for both the
        // request and the visible error.
        front.onBitmapCaptured(cardPicture(200, 300))
        idleUntil { server.lastRequest("/id/verify/front") != null && card.errorView.visibility == View.VISIBLE }
        assertEquals(front.getString(R.string.true_image_too_small), card.errorMessage.text.toString())
        assertEquals(View.VISIBLE, card.btnRetakePhoto.visibility)

        // Retake drops the captured bitmap and preview and shows the take-photo button again. The
        // flow stays on the same step and sends the host nothing.
        card.btnRetakePhoto.performClick()
        assertNull(front.capturedBitmap)
        assertNull((card.previewImage.drawable as BitmapDrawable).bitmap)
        assertEquals(View.VISIBLE, card.btnTakePhoto.visibility)
        assertTrue(card.errorView.visibility != View.VISIBLE)
        assertTrue(currentStep(flow) === front)
        assertNull(listener.result)
        flow.destroy()
    }

    @Test
    fun unauthorizedEndsFlowWithThatError() {
        registerBackCamera()
        val listener = HostListener()
        val host = hostActivity()
        // With the wrong secret the token request fails. The flow ends with 401 before any upload
        // and finishes the activity.
        TrueID.configure(host, configInfo(server, secret = "wrong"), "{\"stepVerification\":\"[\\\"FRONT\\\"]\",\"imageConfirmation\":false}")
        TrueID.start(host, listener)
        val flow = openFlow(host)
        (currentStep(flow) as FrontIdCardFragment).onBitmapCaptured(cardPicture(qrText = CARD_QR))
        idleUntil { listener.result != null }
        assertEquals(401, listener.result!!.code)
        assertNull(server.lastRequest("/id/verify/front"))
        assertTrue(flow.get().isFinishing)
        flow.destroy()
    }
}
