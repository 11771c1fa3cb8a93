/*
 * Covers the selfie step in both kinds. The passive tests grant the camera, register a front
 * camera through ShadowCamera, create the preview surface by hand so CameraSource starts, and push
 * built NV21 frames into its frame processor to drive detection, capture and upload. The active
 * tests give the server a liveness key or liveness_flow and expect the flow to end with a toast
 * when the liveness SDK does not start. Server and flow are nullable because each test makes its
 * own, and tearDown releases only what exists.
 */
package vng.com.vn.trueid

import android.Manifest
import android.hardware.Camera
import android.view.View
import java.nio.ByteBuffer
import org.json.JSONObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import vng.com.vn.trueid.activity.TrueIDActivity
import vng.com.vn.trueid.stubs.VerificationServer

/**
 * The selfie step: passive (face detection on the front camera's frames, a picture, the upload) and
 * active (the liveness key, then the liveness SDK stand-in, whose licence check always refuses).
 */
@RunWith(RobolectricTestRunner::class)
class SelfieStepTest {
    private var server: VerificationServer? = null
    private var flow: ActivityController<TrueIDActivity>? = null
    private val listener = HostListener()
    /**
     * Set only by the test that registers the CameraX back camera, so CameraX is shut down only
     * then.
     */
    private var backCamera = false

    @Before
    fun setUp() {
        // ML Kit has to be initialised before any face detection can run.
        startMlKit()
    }

    @After
    fun tearDown() {
        flow?.destroy()
        if (backCamera) shutDownCamera()
        server?.stop()
        // The front camera's info and TrueID.configLiveness are static and would otherwise carry
        // into the next test.
        ShadowCamera.clearCameraInfo()
        TrueID.configLiveness = JSONObject("{}")
    }

    /** Opens the passive step on a front camera whose preview surface is ready. */
    private fun openPassiveStep(options: String): SelfiePassiveFragment {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Camera 0 faces front at orientation 270, the rotation showFrame relies on when placing
        // its bright region.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT
            orientation = 270
        })
        server = newServer()
        flow = startFlow(server!!, "{\"stepVerification\":\"[\\\"SELFIE\\\"]\",$options}", listener)
        val step = currentStep(flow!!) as SelfiePassiveFragment
        val holder = Shadow.extract<ShadowSurfaceView>(step.viewBinding!!.previewView.surfaceView).fakeSurfaceHolder
        // The shadow holder never creates a surface on its own; calling surfaceCreated on each
        // registered callback is what lets the camera source start.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        idle()
        return step
    }

    /**
     * Hands the step's frame processor what CameraSource would: an NV21 preview frame, dark but for
     * a bright region of the given size (0 for none), upright in the middle across and at the
     * oval's height.
     */
    private fun showFrame(step: SelfiePassiveFragment, regionWidth: Int, regionHeight: Int = regionWidth * 6 / 5) {
        // regionHeight defaults to 6/5 of the width, e.g. 280 gives 336, a face-like upright
        // shape.
        val source = step.cameraSource!!
        val width = source.previewSize!!.width
        val height = source.previewSize!!.height
        val overlay = source.graphicOverlay
        // Moves the oval's centre from view to image coordinates by the overlay's
        // imageHeight/height ratio.
        val ovalY = (step.viewBinding!!.maskView.getOvalRect().centerY() * overlay.imageHeight / overlay.height).toInt()
        // NV21 layout: width*height luma bytes at 40 (dark), then half as many chroma bytes at
        // -128, which is 128 unsigned, the neutral value.
        val nv21 = ByteArray(width * height * 3 / 2) { if (it < width * height) 40 else -128 }
        // The frame turns by source.rotation (270) to stand upright: upright x is the buffer's
        // row, upright y is width less the buffer's column.
        for (row in (height - regionWidth) / 2 until (height + regionWidth) / 2) {
            for (column in width - ovalY - regionHeight / 2 until width - ovalY + regionHeight / 2) {
                nv21[row * width + column] = 200.toByte()
            }
        }
        // The metadata carries the source's rotation so the detector sees the frame upright; idle
        // then lets the result reach the label.
        source.frameProcessor!!.processFrame(ByteBuffer.wrap(nv21), FrameMetadata(width, height, source.rotation), overlay)
        idle()
    }

    private fun label(step: SelfiePassiveFragment) = step.viewBinding!!.faceResultLabel.text.toString()

    @Test
    fun passiveGoodFaceIsPhotographedUploadedAndFlowMovesOn() {
        val step = openPassiveStep("\"imageConfirmation\":false")
        // A 280 by 336 bright region counts as a good face, and the step takes and uploads the
        // picture with no click at all.
        showFrame(step, 280)
        assertEquals(step.getString(R.string.true_good_face), label(step))
        assertEquals(View.VISIBLE, step.viewBinding!!.capturedImageView.visibility)
        idleUntil { listener.result != null }
        assertTrue(server!!.lastRequest("/selfie/verify").body.getString("selfie").isNotEmpty())
        assertEquals(1, listener.result!!.code)
    }

    @Test
    fun passiveNoFaceOrSmallFaceGivesPromptsAndNoPicture() {
        val step = openPassiveStep("\"imageConfirmation\":false")
        // No region asks to frame the face, a 100-wide region asks to move closer, and going back
        // to none restores the first prompt. None of them takes a picture.
        showFrame(step, 0)
        assertEquals(step.getString(R.string.true_presession_frame_your_face), label(step))
        showFrame(step, 100)
        assertEquals(step.getString(R.string.true_feedback_move_phone_closer), label(step))
        showFrame(step, 0)
        assertEquals(step.getString(R.string.true_presession_frame_your_face), label(step))
        assertEquals(View.INVISIBLE, step.viewBinding!!.capturedImageView.visibility)
        assertNull(server!!.lastRequest("/selfie/verify"))
    }

    @Test
    fun passiveManualPictureWhoseUploadFailsShowsMessageAndRetake() {
        // isManualSelfie makes capture wait for the button, and imageConfirmation true adds the
        // use-this-photo choice before upload.
        val step = openPassiveStep("\"imageConfirmation\":true,\"isManualSelfie\":true")
        val binding = step.viewBinding!!
        showFrame(step, 280)
        // By the button only: a good face takes no picture by itself.
        assertEquals(View.INVISIBLE, binding.capturedImageView.visibility)
        binding.btnTakePhoto.performClick()
        idle()
        assertEquals(View.VISIBLE, binding.capturedImageView.visibility)
        // The server can no longer be reached when the picture is sent.
        server!!.stop()
        // The upload fails at connection, which the step shows as its connection error message
        // with a retake button.
        binding.btnUseThisPhoto.performClick()
        idleUntil { binding.errorView.visibility == View.VISIBLE }
        assertEquals(step.getString(R.string.true_mess_error_connection), binding.errorMessage.text.toString())
        assertEquals(View.VISIBLE, binding.btnRetakePhoto.visibility)
        // Retake answers once the click lock of "Use this photo" has passed.
        idleUntil { !step.clickLocked }
        // Retake clears the captured picture and brings back the take-photo button.
        binding.btnRetakePhoto.performClick()
        assertEquals(View.INVISIBLE, binding.capturedImageView.visibility)
        assertEquals(View.VISIBLE, binding.btnTakePhoto.visibility)
    }

    @Test
    fun activeLicenceRefusedEndsFlowWithMessage() {
        // Any key content serves here, because the liveness SDK still does not start.
        server = newServer(livenessKey = "a2V5".repeat(40))
        flow = startFlow(server!!, "{\"stepVerification\":\"[\\\"SELFIE\\\"]\",\"livenessType\":\"facetec\"}", listener)
        // livenessType selects SelfieFragment, the active step, instead of the passive one.
        assertTrue(currentStep(flow!!) is SelfieFragment)
        idleUntil { listener.result != null }
        val keyRequest = server!!.lastRequest(VerificationServer.LIVENESS_KEY_PATH)
        // The key is fetched by GET with the client headers, and ClientID is the app id from
        // configInfo.
        assertEquals("GET", keyRequest.method)
        assertEquals("mobile", keyRequest.header("user-agent-x"))
        assertEquals("1", keyRequest.header("version"))
        assertEquals(APP_ID, keyRequest.header("ClientID"))
        // Besides the result, the host sees this toast.
        assertEquals("Can not init Facetec", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun activeFromRequestConfigWithoutKeyEndsFlowWithMessage() {
        // liveness_flow 1 comes with request/create, which the front picture's upload makes.
        registerBackCamera()
        // Makes tearDown also shut down CameraX.
        backCamera = true
        server = newServer(livenessFlow = 1)
        flow = startFlow(server!!, "{\"stepVerification\":\"[\\\"FRONT\\\",\\\"SELFIE\\\"]\",\"imageConfirmation\":false}", listener)
        (currentStep(flow!!) as FrontIdCardFragment).onBitmapCaptured(cardPicture(qrText = CARD_QR))
        // With liveness_flow 1 from the front upload's reply, SELFIE opens the active step; the
        // server has no key to give it.
        idleUntil { currentStep(flow!!) is SelfieFragment }
        idleUntil { listener.result != null }
        // The key is still requested even though the server holds none.
        assertTrue(server!!.lastRequest(VerificationServer.LIVENESS_KEY_PATH) != null)
        assertEquals("Can not start selfie", ShadowToast.getTextOfLatestToast())
    }
}
