/*
 * Runs whole flows to their end and checks the VerificationResult the host receives. It covers an
 * accepted FRONT, BACK and passive SELFIE run, a FRONT-only run rejected for want of liveness, a
 * /complete refused with 401 after the token changes, a card the server cannot read, and a run
 * after chip data was posted. Pictures reach each step through onBitmapCaptured or
 * onPhotoCaptured, and results are compared with what the server recorded. tearDown clears
 * TrueID.accessToken because one test sets a token that would otherwise carry on.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import java.time.Duration
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import vng.com.vn.trueid.activity.TrueIDActivity
import vng.com.vn.trueid.models.NFCStatus
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient
import vng.com.vn.trueid.stubs.VerificationServer

/** The SCAN stage posts the session to complete and the host gets the VerificationResult. */
@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    private val server = newServer()
    private val listener = HostListener()
    private lateinit var flow: ActivityController<TrueIDActivity>

    @After
    fun tearDown() {
        flow.destroy()
        shutDownCamera()
        server.stop()
        TrueID.accessToken = ""
    }

    private fun uiConfig(steps: List<String>) =
        JSONObject().put("stepVerification", JSONArray(steps).toString()).put("imageConfirmation", false).toString()

    private fun start(vararg steps: String) {
        registerBackCamera()
        flow = startFlow(server, uiConfig(steps.toList()), listener)
    }

    /**
     * What the card step's preview gives, at 4x the view (so the crop is big enough for the
     * server): a white picture with the card's QR code inside the on-screen card frame.
     */
    private fun captureFront() {
        val step = currentStep(flow) as FrontIdCardFragment
        val mask = step.cardLayout!!.cardMaskView
        val picture = cardPicture(mask.width * 4, mask.height * 4)
        // The code square is as tall as the frame times 4; e.g. a frame 150 high gives a 600-pixel
        // square centred on the frame's centre times 4.
        val side = (mask.transparentFrame.height() * 4).toInt()
        val pixels = IntArray(side * side)
        cardPicture(side, side, qrText = CARD_QR).getPixels(pixels, 0, side, 0, 0, side, side)
        val left = (mask.transparentFrame.centerX() * 4).toInt() - side / 2
        val top = (mask.transparentFrame.centerY() * 4).toInt() - side / 2
        picture.setPixels(pixels, 0, side, left, top, side, side)
        step.onBitmapCaptured(picture)
    }

    private fun uploaded(path: String, key: String): Bitmap {
        // The server keeps the body as sent, so decoding the base64 field gives back the uploaded
        // image.
        val bytes = Base64.decode(server.lastRequest(path).body.getString(key), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Compared as "WxH" strings so a failure shows both sizes at once.
     */
    private fun assertSameSize(expected: Bitmap, actual: Bitmap?) =
        assertEquals("${expected.width}x${expected.height}", "${actual!!.width}x${actual.height}")

    @Test
    fun cardBackAndPassiveSelfieGiveAcceptedResult() {
        start("FRONT", "BACK", "SELFIE")
        captureFront()
        // After the front upload the next step is BackCardCaptureFragment, not the
        // BackIdCardFragment that follows a QR scan.
        idleUntil { currentStep(flow) is BackCardCaptureFragment }
        (currentStep(flow) as BackCardCaptureFragment).onBitmapCaptured(cardPicture())
        // The selfie picture is plain white at 960x1280; only its size is checked later.
        idleUntil { currentStep(flow) is SelfiePassiveFragment }
        (currentStep(flow) as SelfiePassiveFragment).onPhotoCaptured(cardPicture(960, 1280))
        idleUntil { listener.result != null }

        val result = listener.result!!
        assertEquals(1, result.code)
        assertEquals("001090012345", result.idInfo!!.idNumber)
        assertEquals("NGUYEN VAN AN", result.idInfo!!.fullname)
        assertEquals("01/01/1990", result.idInfo!!.dob)
        assertEquals("12 Ly Thuong Kiet, Hoan Kiem, Ha Noi", result.idInfo!!.address)
        assertEquals("accept", result.decision!!.decision)
        assertEquals(true, result.livenessCheck)
        assertEquals(APP_ID, result.clientID)
        // The result's requestId is the one the /complete request carried.
        assertEquals(server.lastRequest("/complete").requestId(), result.requestId)
        // Each raw image in the result has the size of the picture that was uploaded; content is
        // not compared.
        assertSameSize(uploaded("/id/verify/front", "id_card"), result.rawImage!!.front)
        assertSameSize(uploaded("/id/verify/back", "id_card"), result.rawImage!!.back)
        assertSameSize(uploaded("/selfie/verify", "selfie"), result.rawImage!!.selfie)
    }

    @Test
    fun cardWithoutPassedLivenessIsRejected() {
        start("FRONT")
        captureFront()
        idleUntil { listener.result != null }

        val result = listener.result!!
        assertEquals(1, result.code)
        assertEquals("reject", result.decision!!.decision)
        // The decision code 0 goes with reject, and the posted liveness_status is false because no
        // selfie step ran.
        assertEquals(0, result.decision!!.code)
        assertEquals(false, result.livenessCheck)
        assertEquals(false, server.lastRequest("/complete").body.getBoolean("liveness_status"))
    }

    @Test
    fun unauthorizedCompleteEndsTheFlowWithThatError() {
        start("FRONT")
        val host = hostActivity()
        captureFront()
        // Runs the main looper a task at a time until SCAN has sent its OCR request, whose reply
        // is then still unread; the host's token then expires before complete is sent.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (flow.get().viewModel.screenLiveData.value != "SCAN") {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (!looper.isIdle) looper.runOneTask() else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10))
                Thread.sleep(1)
            }
        }
        // Reconfigures with a token the server refuses, so the next call, /complete, gets 401.
        TrueID.configure(host, configInfo(server), uiConfig(listOf("FRONT")), "expired-token")
        idleUntil { listener.result != null }

        // OCR itself succeeded, so the 401 comes from /complete alone.
        assertEquals(1, server.lastRequest("/id/ocr").response.getInt("result"))
        assertEquals(401, server.lastRequest("/complete").status)
        // The HTTP status becomes the result code, and the activity finishes once the looper
        // drains.
        assertEquals(401, listener.result!!.code)
        idle()
        assertTrue(flow.get().isFinishing)
    }

    @Test
    fun cardTheServerCannotReadEndsTheFlowWithThatError() {
        start("FRONT")
        // A card-sized picture without the card's code: the server takes it, but reads no fields.
        val mask = (currentStep(flow) as FrontIdCardFragment).cardLayout!!.cardMaskView
        (currentStep(flow) as FrontIdCardFragment).onBitmapCaptured(cardPicture(mask.width * 4, mask.height * 4))
        // The picture above was card-sized but held no code, so the server accepts it and reads no
        // fields.
        idleUntil { listener.result != null }

        assertEquals(VerificationServer.RESULT_FIELDS_UNREADABLE, server.lastRequest("/id/ocr").response.getInt("result"))
        // No /complete is sent once the fields come back unreadable.
        assertEquals(null, server.lastRequest("/complete"))
        // The host gets the message TrueError gives for that result code.
        assertEquals(TrueError(VerificationServer.RESULT_FIELDS_UNREADABLE).message, listener.result!!.errorMesssage)
        idle()
        assertTrue(flow.get().isFinishing)
    }

    @Test
    fun chipReadGivesNfcInfoAndSuccess() {
        start("FRONT")
        // The chip data as the NFC step sends it (the chip's DG1 holds the card's MRZ).
        val mrz = MRZInfo.createTD1MRZInfo("ID", "VNM", "090012345", "001090012345", "900101", Gender.MALE,
            "300101", "VNM", "", "NGUYEN", "VAN AN")
        // The TD1 MRZ carries document number, the id as optional data, and YYMMDD birth and
        // expiry dates; DG1File encodes it as the chip's DG1 does.
        val dg1 = Base64.encodeToString(DG1File(mrz).encoded, Base64.NO_WRAP)
        var chipReply: JSONObject? = null
        // Posts the chip data itself through the same end point and request body the NFC step
        // builds, so no NFC reader is needed.
        TrueIdClient.api.requestWithToken(TrueID.configInfo.configEndPoint.nfcrar,
            NfcScanFragment().buildRequestBody(mapOf("dg1" to dg1)), object : ApiClient.ResponseListener {
                override fun onSuccess(response: JSONObject) { chipReply = response }
                // An error reply fails the test from inside the callback.
                override fun onError(error: TrueError) { throw AssertionError(error.toString()) }
            })
        idleUntil { chipReply != null }
        // The card flow starts only after the chip reply has arrived, and its result then carries
        // the NFC outcome.
        captureFront()
        idleUntil { listener.result != null }

        val result = listener.result!!
        assertEquals(NFCStatus.SUCCESS.state, result.nfcStatus)
        assertEquals("001090012345", result.nfcInfo!!.cardNumber)
        assertEquals("NGUYEN VAN AN", result.nfcInfo!!.name)
        // The birth date comes back as day/month/year, not as the MRZ's YYMMDD.
        assertEquals("01/01/1990", result.nfcInfo!!.dateOfBirth)
    }
}
