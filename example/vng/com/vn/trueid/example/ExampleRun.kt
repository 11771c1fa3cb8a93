/*
 * Drives the example host through a whole verification under Robolectric. It starts a local
 * verification server, registers a back camera, launches the host with the server's addresses, and
 * feeds captured pictures to the front and back card steps. Each idleUntil waits for the
 * asynchronous flow to reach its next state, and the run ends once the host's listener has stored
 * a result. The flow, camera and server are torn down in the reverse order of their setup.
 */
package vng.com.vn.trueid.example

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import vng.com.vn.trueid.BackCardCaptureFragment
import vng.com.vn.trueid.FrontIdCardFragment
import vng.com.vn.trueid.cardInFramePicture
import vng.com.vn.trueid.cardPicture
import vng.com.vn.trueid.currentStep
import vng.com.vn.trueid.idleUntil
import vng.com.vn.trueid.openFlow
import vng.com.vn.trueid.registerBackCamera
import vng.com.vn.trueid.replyOnMainThread
import vng.com.vn.trueid.shutDownCamera
import vng.com.vn.trueid.stubs.VerificationServer

/**
 * Runs the example host under Robolectric against the verification server stand-in. Robolectric is
 * the phone here: it registers a camera, and hands the card steps the pictures its camera takes.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        replyOnMainThread()
        // The host is given this instance's domain and authDomain, so the addresses come from the
        // running server rather than from fixed values.
        val server = VerificationServer("example-app", "example-secret", 0, 0, null).start()
        registerBackCamera()
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java,
            Intent().putExtra("domain", server.domain()).putExtra("authDomain", server.authDomain())).setup().get()
        val flow = openFlow(host)
        val front = currentStep(flow) as FrontIdCardFragment
        // cardInFramePicture is built from the front step, so the capture waits until that step's
        // cardLayout exists.
        idleUntil { front.cardLayout != null }
        front.onBitmapCaptured(cardInFramePicture(front))
        // The back step replaces the front one only after the front capture has been handled
        // asynchronously, so the step is polled rather than read at once.
        idleUntil { currentStep(flow) is BackCardCaptureFragment }
        (currentStep(flow) as BackCardCaptureFragment).onBitmapCaptured(cardPicture())
        // ExampleHostActivity.completion sets this field, so the wait ends when the listener has
        // received the result.
        idleUntil { host.result != null }
        flow.destroy()
        shutDownCamera()
        server.stop()
    }
}
