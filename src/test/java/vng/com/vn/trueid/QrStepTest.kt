/*
 * Exercises the SCANQR step by calling its QrCodeAnalyzer directly with built frames. A card QR
 * code stores the whole code text as ocrSessionId and MRZ keys in SessionState, then moves the
 * flow to the BACK step. Blank frames, codes too short for a card and frames of another image
 * format leave that state alone. SessionState outlives a test, so tearDown clears both fields as
 * well as destroying the flow and stopping camera and server.
 */
package vng.com.vn.trueid

import android.graphics.ImageFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import vng.com.vn.trueid.activity.TrueIDActivity

/** SCANQR: frames go to the QrCodeAnalyzer the step set up, as the camera would hand them. */
@RunWith(RobolectricTestRunner::class)
class QrStepTest {
    private val server = newServer()
    /**
     * Set by openQrStep, which every test calls before tearDown reads it.
     */
    private lateinit var flow: ActivityController<TrueIDActivity>

    @After
    fun tearDown() {
        flow.destroy()
        SessionState.mrzInfo = null
        SessionState.ocrSessionId = null
        shutDownCamera()
        server.stop()
    }

    private fun openQrStep(): QrCodeAnalyzer {
        registerBackCamera()
        // SCANMRZ follows SCANQR so that a good scan has a step to move to; the tests wait for
        // BackIdCardFragment after it.
        flow = startFlow(server, "{\"stepVerification\":\"[\\\"SCANQR\\\",\\\"SCANMRZ\\\"]\"}", HostListener())
        return scannerOf(flow)
    }

    @Test
    fun cardQrGivesKeysAndNextStep() {
        val scanner = openQrStep()
        // analyze runs on the test thread, and SessionState is read straight after it returns.
        scanner.analyze(qrFrame(scanner, CARD_QR))
        assertEquals(CARD_QR, SessionState.ocrSessionId)
        // The card's data is kept out of the system log.
        assertTrue(ShadowLog.getLogs().none { "090012345" in it.msg })
        val mrz = SessionState.mrzInfo!!
        assertEquals("090012345", mrz.documentNumber)
        assertEquals("900101", mrz.dateOfBirth)
        // The expiry date is derived from the birth date through adjustBirthDay, not read from the
        // code.
        assertEquals(adjustBirthDay("900101"), mrz.dateOfExpiry)
        // The step change itself is posted, so the looper has to run before it shows.
        idleUntil { currentStep(flow) is BackIdCardFragment }
    }

    @Test
    fun frameWithoutCardQrChangesNothing() {
        val scanner = openQrStep()
        // null gives a plain white frame with no code in it.
        scanner.analyze(qrFrame(scanner, null))
        // 19 characters: would give keys were it not too short for a card's code
        scanner.analyze(qrFrame(scanner, "001090012345|1|1990"))
        idle()
        assertNull(SessionState.mrzInfo)
        assertNull(SessionState.ocrSessionId)
        assertTrue(currentStep(flow) is QrScanFragment)
    }

    @Test
    fun frameOfAnotherFormatIsDroppedAndScanningGoesOn() {
        val scanner = openQrStep()
        // A frame holding a valid card code but built with the JPEG format; it must be skipped
        // without stopping the frames that follow.
        scanner.analyze(yuvFrame(cardPicture(scanner.viewSize.width, scanner.viewSize.height, CARD_QR), ImageFormat.JPEG))
        assertNull(SessionState.mrzInfo)
        scanner.analyze(qrFrame(scanner, CARD_QR))
        assertEquals(CARD_QR, SessionState.ocrSessionId)
    }
}

/** Waits for the QR step to bind the camera and gives the analyzer it set. */
fun scannerOf(flow: ActivityController<TrueIDActivity>): QrCodeAnalyzer {
    // analyzerOf throws until the step has bound its camera, so a successful call is the readiness
    // signal.
    idleUntil { (currentStep(flow) as? QrScanFragment)?.let { runCatching { analyzerOf(it) }.isSuccess } == true }
    return analyzerOf(currentStep(flow) as QrScanFragment) as QrCodeAnalyzer
}

/** A frame of the preview's shape in which the card's QR code (when given) fills most of the scan frame. */
fun qrFrame(scanner: QrCodeAnalyzer, qrText: String?) =
    yuvFrame(cardPicture(scanner.viewSize.width, scanner.viewSize.height, qrText))
