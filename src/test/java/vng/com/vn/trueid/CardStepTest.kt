package vng.com.vn.trueid

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardStepTest {
    private val server = newServer()

    @After
    fun tearDown() {
        shutDownCamera()
        server.stop()
    }

    @Test
    fun frontPictureIsUploadedAndFlowMovesOn() {
        registerBackCamera()
        val listener = HostListener()
        val flow = startFlow(server, "{\"stepVerification\":\"[\\\"FRONT\\\",\\\"BACK\\\"]\",\"imageConfirmation\":false}", listener)
        val front = currentStep(flow) as FrontIdCardFragment
        front.onBitmapCaptured(cardPicture(qrText = CARD_QR))
        idleUntil { currentStep(flow) is BackCardCaptureFragment }
        val upload = server.lastRequest("/id/verify/front")
        assertTrue(upload.body.getString("id_card").isNotEmpty())
        flow.destroy()
    }
}
