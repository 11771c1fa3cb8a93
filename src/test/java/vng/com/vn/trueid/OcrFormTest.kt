/*
 * Drives the editable OCR form from a FRONT-only flow. The card picture goes up, the test waits
 * for the form to fill with the fields the server read, and then it either submits an edited name
 * or empties a required field. Server and listener are per-test fields, and tearDown releases the
 * camera and the server after every test.
 */
package vng.com.vn.trueid

import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vng.com.vn.trueid.activity.TrueIDActivity

@RunWith(RobolectricTestRunner::class)
class OcrFormTest {
    private val server = newServer()
    private val listener = HostListener()

    @After
    fun tearDown() {
        // Runs after every test, including failing ones, so the next test starts with no bound
        // camera and no listening server.
        shutDownCamera()
        server.stop()
    }

    /** FRONT with a card picture, then the OCR form once it shows the fields the server read. */
    private fun openForm(): Pair<ActivityController<TrueIDActivity>, OcrInfoFragment> {
        registerBackCamera()
        // stepVerification is itself a JSON array held as a string, hence the double escaping;
        // allowEditOcr true is what lets the edited name below be sent.
        val flow = startFlow(server, "{\"stepVerification\":\"[\\\"FRONT\\\"]\",\"imageConfirmation\":false,\"allowEditOcr\":true}", listener)
        val front = currentStep(flow) as FrontIdCardFragment
        // The picture is handed to the step directly, as the camera would hand it; the registered
        // camera never produces frames.
        front.onBitmapCaptured(cardInFramePicture(front))
        // The form counts as ready only once its id-type field has text, meaning the OCR reply has
        // been applied; the fragment alone can be current before that.
        idleUntil { (currentStep(flow) as? OcrInfoFragment)?.view?.findViewById<TextView>(R.id.ocrIdType)?.text?.isNotEmpty() == true }
        return Pair(flow, currentStep(flow) as OcrInfoFragment)
    }

    /**
     * Reads the shown text of a field in the fragment's view; requireView throws if the view is
     * gone.
     */
    private fun OcrInfoFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun formShowsReadFieldsAndSendsEditedName() {
        val (flow, form) = openForm()
        // The fields checked below must have come from an OCR request to the server.
        assertTrue(server.lastRequest("/id/ocr") != null)
        assertEquals("001090012345", form.text(R.id.ocrIDNumber))
        assertEquals("NGUYEN VAN AN", form.text(R.id.ocrFullName))
        assertEquals("01/01/1990", form.text(R.id.ocrBirthDay))
        assertEquals("12 Ly Thuong Kiet, Hoan Kiem, Ha Noi", form.text(R.id.ocrIDAddress))
        assertEquals("15/03/2021", form.text(R.id.ocrDayOfIssue))
        assertEquals("CCCD", form.text(R.id.ocrIdType))
        // The loading dialog shown while fetching is gone.
        assertNull(LoadingDialogUtil.dialog)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        form.requireView().findViewById<EditText>(R.id.ocrFullName).setText("NGUYEN VAN BINH")
        form.requireView().findViewById<TextView>(R.id.btnContinue).performClick()
        // Continue posts to /complete, and the listener is filled only after that reply, so
        // waiting on it also waits for the request.
        idleUntil { listener.result != null }
        // The posted body carries the edited name, while the untouched id number keeps the value
        // the server read.
        assertEquals("NGUYEN VAN BINH", server.lastRequest("/complete").body.getString("full_name"))
        assertEquals("001090012345", server.lastRequest("/complete").body.getString("id_number"))
        assertEquals(1, listener.result!!.code)
        assertEquals("NGUYEN VAN BINH", listener.result!!.idInfo!!.fullname)
        // With FRONT as the only step no liveness has passed, so the decision is reject even
        // though the code is 1.
        assertEquals("reject", listener.result!!.decision!!.decision)
        flow.destroy()
    }

    @Test
    fun emptiedRequiredFieldShowsMessageAndSendsNothing() {
        val (flow, form) = openForm()
        val idNumber = form.requireView().findViewById<EditText>(R.id.ocrIDNumber)
        idNumber.setText("")
        form.requireView().findViewById<TextView>(R.id.btnContinue).performClick()
        // One empty field gives two signals: an inline error on the EditText and a toast, both
        // with this same string.
        val message = form.getString(R.string.true_ocr_empty_field)
        assertEquals(message, idNumber.error)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        // Waits a bounded time for a /complete request and expects none, because validation
        // stopped the submit.
        assertNull(server.awaitRequest("/complete", 500))
        idle()
        assertNull(listener.result)
        // Identity check on the fragment: the same form is still the current step, so the flow did
        // not move on.
        assertTrue(currentStep(flow) === form)
        flow.destroy()
    }
}
