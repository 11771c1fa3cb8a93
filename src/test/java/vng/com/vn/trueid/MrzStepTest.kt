/*
 * scan starts a SCANMRZ then SCANQR flow and waits for the step to build its text processor. It
 * replaces that processor's recognizer with a Proxy that answers process with a fixed Text. It
 * then feeds one blank frame to the step's analyzer and lets the main looper run for a second.
 * Tests read SessionState.mrzInfo and the current step, and tearDown clears mrzInfo and the
 * camera.
 */
package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import vng.com.vn.trueid.activity.TrueIDActivity

/**
 * SCANMRZ: the on-device text model can't run here, so a TextRecognizer answering with the text it
 * would have recognised stands in for it on the step's processor; a frame goes to the step's
 * analyzer and the rest runs as on the phone.
 */
@RunWith(RobolectricTestRunner::class)
class MrzStepTest {
    private val server = newServer()
    private var flow: ActivityController<TrueIDActivity>? = null

    @After
    fun tearDown() {
        flow?.destroy()
        SessionState.mrzInfo = null
        shutDownCamera()
        server.stop()
    }

    /** Runs SCANMRZ (then SCANQR) on one frame in which the model recognised these lines. */
    private fun scan(vararg lines: String): BackIdCardFragment {
        registerBackCamera()
        startMlKit()
        val flow = startFlow(server, "{\"stepVerification\":\"[\\\"SCANMRZ\\\",\\\"SCANQR\\\"]\"}", HostListener())
        this.flow = flow
        // The recognizer can only be swapped once the step has built its processor, so the wait
        // comes first.
        idleUntil { (currentStep(flow) as? BackIdCardFragment)?.textProcessor != null }
        val step = currentStep(flow) as BackIdCardFragment
        (step.textProcessor as TextRecognitionProcessor).textRecognizer = recognizerAnswering(recognised(*lines))
        // The frame's content doesn't matter, since the replaced recognizer ignores the image.
        analyzerOf(step).analyze(yuvFrame(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        // A second of main-looper time lets the Task's result reach the step and the step act on
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return step
    }

    @Test
    fun idCardMrzGivesKeysAndNextScreen() {
        // Three 30-character lines in the ID-card MRZ layout. The dates stay as the six-digit
        // strings they are in the MRZ.
        scan("IDVNM0900123450001090012345<<<", "9001011M3001019VNM<<<<<<<<<<<5", "NGUYEN<<VAN<AN<<<<<<<<<<<<<<<<")
        val mrz = SessionState.mrzInfo!!
        assertEquals("090012345", mrz.documentNumber)
        assertEquals("900101", mrz.dateOfBirth)
        assertEquals("300101", mrz.dateOfExpiry)
        // The card's data is kept out of the system log.
        assertTrue(ShadowLog.getLogs().none { "090012345" in it.msg })
        idleUntil { currentStep(flow!!) is QrScanFragment }
    }

    @Test
    fun passportMrzGivesKeysAndNextScreen() {
        // Two lines in the passport MRZ layout, read to the same three fields.
        scan("P<VNMNGUYEN<<VAN<AN<<<<<<<<<<<<<<<<<<<<<<<<<", "C1234567<0VNM9001011M3001019<<<<<<<<<<<<<<06")
        val mrz = SessionState.mrzInfo!!
        assertEquals("C1234567", mrz.documentNumber)
        assertEquals("900101", mrz.dateOfBirth)
        assertEquals("300101", mrz.dateOfExpiry)
        idleUntil { currentStep(flow!!) is QrScanFragment }
    }

    @Test
    fun textWithoutMrzKeepsScanning() {
        // Card words, and even the start of an MRZ line, give no mrzInfo, and the step keeps
        // scanning.
        val step = scan("CAN CUOC CONG DAN", "Citizen Identity Card", "IDVNM")
        assertNull(SessionState.mrzInfo)
        assertTrue(currentStep(flow!!) === step)
    }

    private fun recognised(vararg lines: String): Text {
        // Every line gets the same box and corners; only the text and the order differ.
        val box = Rect(0, 0, 300, 20)
        val corners = listOf(Point(0, 0), Point(300, 0), Point(300, 20), Point(0, 20))
        val textLines = lines.map {
            // Each line holds one element with the whole line's text.
            Text.Line(it, box, corners, "und", Matrix(), listOf(Text.Element(it, box, corners, "und", Matrix(), 0f, 1f, emptyList<Text.Symbol>())), 0f, 1f)
        }
        // The block's text joins the lines with newlines.
        return Text(lines.joinToString("\n"), listOf(Text.TextBlock(lines.joinToString("\n"), box, corners, "und", Matrix(), textLines)))
    }

    private fun recognizerAnswering(text: Text) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TextRecognizer::class.java)) { _, method, _ ->
            if (method.name == "process") Tasks.forResult(text) else null
        } as TextRecognizer
}
