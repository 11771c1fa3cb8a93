/*
 * Before each test, phoneWithNfc gives Robolectric's phone NFC hardware, the NFC feature, an
 * enabled adapter and a back camera. chipStep configures SCANQR then SCANNFC, starts through start
 * or startNFC, and feeds the QR frame to the scanner. It then waits for the chip sheet. tap
 * delivers a mock tag in a new intent. Tests check the verify request and what HostListener
 * receives. tearDown clears the session's MRZ, OCR session and NFC fields.
 */
package vng.com.vn.trueid

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNfcAdapter
import vng.com.vn.trueid.activity.TrueIDActivity

/**
 * SCANNFC after SCANQR: the card's QR code gives the chip's keys, a tag intent stands in for the
 * card held to the phone, and the io.readcard stand-in reads it.
 */
@RunWith(RobolectricTestRunner::class)
class NfcStepTest {
    private val server = newServer()
    private val listener = HostListener()
    private lateinit var flow: ActivityController<TrueIDActivity>

    @Before
    fun phoneWithNfc() {
        val application = RuntimeEnvironment.getApplication()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true)
        registerBackCamera()
    }

    @After
    fun tearDown() {
        // flow is lateinit, so every test must run chipStep before tearDown reads it.
        flow.destroy()
        SessionState.mrzInfo = null
        SessionState.ocrSessionId = null
        SessionState.nfcInfo = null
        shutDownCamera()
        server.stop()
    }

    /** Starts SCANQR, SCANNFC (through startNFC when nfcOnly), scans the card's QR code and waits for the chip sheet. */
    private fun chipStep(nfcOnly: Boolean): NfcBottomSheet {
        val host = hostActivity()
        TrueID.configure(host, configInfo(server), "{\"stepVerification\":\"[\\\"SCANQR\\\",\\\"SCANNFC\\\"]\"}")
        if (nfcOnly) TrueID.startNFC(host, listener) else TrueID.start(host, listener)
        flow = openFlow(host)
        val scanner = scannerOf(flow)
        // Scanning the QR frame is what moves the flow on to SCANNFC.
        scanner.analyze(qrFrame(scanner, CARD_QR))
        // The sheet is added after the step appears, so the wait checks both.
        idleUntil { currentStep(flow) is NfcScanFragment && sheet()?.isAdded == true }
        return sheet()!!
    }

    /**
     * Before the sheet is shown, findFragmentByTag returns null and so does this.
     */
    private fun sheet() = currentStep(flow)?.parentFragmentManager?.findFragmentByTag("ModalBottomSheet") as NfcBottomSheet?

    /** The phone touches a tag with this technology (3 ISO-DEP, 1 NFC-A) and hands it to the activity. */
    private fun tap(technology: Int) {
        // createMockTag is a hidden Tag method, reached by reflection. It takes an id, the
        // technology list, one extras bundle per technology (so both arrays are the same length)
        // and a long.
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.javaPrimitiveType)
            .invoke(null, byteArrayOf(1, 2, 3, 4), intArrayOf(technology), arrayOf(Bundle()), 0L) as Tag
        // The tag arrives as the system delivers it, in a tech-discovered intent to the running
        // activity.
        flow.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    }

    @Test
    fun chipAfterQrGivesNfcInfoAndNextStep() {
        chipStep(nfcOnly = false)
        tap(3)
        idleUntil { listener.result != null }
        // The full flow posts its chip check to the v2.0 path.
        val sent = server.lastRequest("/v2.0/nfcqr/verify")
        // The QR code's text is sent unchanged as qrcode_info.raw_content.
        assertEquals(CARD_QR, sent.body.getJSONObject("qrcode_info").getString("raw_content"))
        val info = listener.result!!.nfcInfo!!
        assertEquals("090012345", info.cardNumber)
        // The birth date comes back as 01/01/1990, while the expiry is copied as-is from the
        // response's nfc_duedate.
        assertEquals("01/01/1990", info.dateOfBirth)
        assertEquals(sent.response.getJSONObject("attributes").getString("nfc_duedate"), info.expiredDate)
        assertTrue(flow.get().isFinishing)
    }

    @Test
    fun startNfcHandsHostNfcResult() {
        chipStep(nfcOnly = true)
        tap(3)
        idleUntil { listener.nfcResult != null }
        // startNFC's verify request is looked up under the v1.2 path.
        server.lastRequest("/v1.2/nfcqr/verify")
        val result = listener.nfcResult!!
        assertEquals(1, result.code)
        assertEquals("090012345", result.nfcInfo!!.cardNumber)
        assertEquals("01/01/1990", result.nfcInfo!!.dateOfBirth)
        assertTrue(flow.get().isFinishing)
    }

    @Test
    fun failedReadShowsChipErrorAndWaitsForAnotherTap() {
        val sheet = chipStep(nfcOnly = false)
        // A tag with only technology 1 fails to read. The sheet shows the chip error and the step
        // stays open. A later ISO-DEP tap then succeeds.
        tap(1)
        idleUntil { sheet.icError.visibility == View.VISIBLE }
        assertEquals(flow.get().getString(R.string.true_id_error_scan_chip), sheet.message.text.toString())
        assertNull(SessionState.nfcInfo)
        assertTrue(currentStep(flow) is NfcScanFragment)
        tap(3)
        idleUntil { listener.result != null }
        assertEquals("090012345", listener.result!!.nfcInfo!!.cardNumber)
    }
}
