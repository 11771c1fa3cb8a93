package vng.com.vn.trueid

import android.app.Activity
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vng.com.vn.trueid.activity.TrueIDActivity
import vng.com.vn.trueid.models.ConfigInfo
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.stubs.VerificationServer

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private val server = VerificationServer("app", "secret", 0, 0, null).start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun startOpensFirstStepAndBackEndsWithCodeZero() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TrueID.configure(host, ConfigInfo(server.domain(), server.authDomain(), "app", "secret"), "{\"stepVerification\":\"[\\\"FRONT\\\"]\"}")
        var result: VerificationResult? = null
        TrueID.start(host, object : TrueIDListener {
            override fun completion(cardInfo: VerificationResult) {
                result = cardInfo
            }
        })
        val intent = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(TrueIDActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is FrontIdCardFragment)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, result!!.code)
        controller.destroy()
    }
}
