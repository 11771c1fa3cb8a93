/*
 * Exercises TrueID's entry points and TrueIDActivity's guards under Robolectric. Each test
 * configures a step list, starts a flow and reads the code HostListener receives. Several tests
 * change shared state: NFC hardware, the build fingerprint, the static isInit flag and the
 * language. tearDown restores English and the default locale, so later tests see English strings.
 */
package vng.com.vn.trueid

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter
import vng.com.vn.trueid.activity.TrueIDActivity
import vng.com.vn.trueid.models.ConfigInfo
import java.util.Locale

/**
 * The host's calls (configure, start, setLanguage, the NFC checks) and the flow activity's guards.
 */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private val server = newServer()
    private val listener = HostListener()

    @After
    fun tearDown() {
        TrueID.setLanguage(hostActivity(), "en")
        Locale.setDefault(Locale.US)
        server.stop()
    }

    /**
     * stepVerification is a string holding a JSON array. For example, steps("FRONT", "BACK") gives
     * {"stepVerification":"[\"FRONT\",\"BACK\"]"}.
     */
    private fun steps(vararg names: String) =
        "{\"stepVerification\":\"[${names.joinToString(",") { "\\\"$it\\\"" }}]\"}"

    @Test
    fun startOpensFirstStepAndBackEndsWithCodeZero() {
        val flow = startFlow(server, steps("FRONT"), listener)
        assertTrue(currentStep(flow) is FrontIdCardFragment)
        // Back on the first step ends the flow with code 0 and finishes the activity.
        flow.get().onBackPressed()
        idle()
        assertEquals(0, listener.result!!.code)
        assertTrue(flow.get().isFinishing)
        flow.destroy()
    }

    @Test
    fun startWithoutAValidConfigureShowsTheAlertAndOpensNothing() {
        // Resets the static isInit flag, so a configure from an earlier test doesn't count.
        TrueID::class.java.getDeclaredField("isInit").apply { isAccessible = true }.setBoolean(null, false)
        val host = hostActivity()
        // The cases are no configure at all, an empty app id, and a domain that is not a URL.
        val badConfigs = listOf(
            null,
            ConfigInfo(server.domain(), "", APP_SECRET, vng.com.vn.trueid.models.ConfigEndPoint(server.domain())),
            ConfigInfo("not a url", APP_ID, APP_SECRET, vng.com.vn.trueid.models.ConfigEndPoint("not a url"))
        )
        for (config in badConfigs) {
            // A null entry means start runs with no configure call in this pass.
            if (config != null) TrueID.configure(host, config)
            TrueID.start(host, listener)
            val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
            assertEquals(host.getString(R.string.true_need_configure), message.text.toString())
            assertNull(shadowOf(host).nextStartedActivity)
        }
    }

    @Test
    fun aSecondStartWhileOneRunsDoesNothing() {
        val host = hostActivity()
        TrueID.configure(host, configInfo(server), steps("FRONT"))
        TrueID.start(host, listener)
        val flow = openFlow(host)
        TrueID.start(host, listener)
        // Drains every started intent and checks that none opens the flow activity.
        val started = generateSequence { shadowOf(host).nextStartedActivity }.toList()
        assertFalse(started.any { it.component?.className == TrueIDActivity::class.java.name })
        flow.destroy()
        // After the running flow is destroyed, start opens the flow again.
        TrueID.start(host, listener)
        openFlow(host).destroy()
    }

    @Test
    fun theNfcStepNeedsNfcHardware() {
        val phone = hostActivity()
        // SCANNFC in the list makes start check NFC before opening anything. Robolectric's default
        // phone has no NFC hardware, so the code is 102.
        TrueID.configure(phone, configInfo(server), steps("FRONT", "SCANNFC"))
        TrueID.start(phone, listener)
        assertEquals(102, listener.result!!.code)
        assertFalse(TrueID.isSupportNFC(phone))
        assertNull(shadowOf(phone).nextStartedActivity)
    }

    @Test
    fun theNfcStepNeedsNfcToBeOn() {
        // The hardware and feature exist but the adapter is off, giving 103. Turning it on flips
        // isEnableNFC.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val host = hostActivity()
        shadowOf(NfcAdapter.getDefaultAdapter(host)).setEnabled(false)
        TrueID.configure(host, configInfo(server), steps("FRONT", "SCANNFC"))
        TrueID.start(host, listener)
        assertEquals(103, listener.result!!.code)
        assertTrue(TrueID.isSupportNFC(host))
        assertFalse(TrueID.isEnableNFC(host))
        assertNull(shadowOf(host).nextStartedActivity)

        shadowOf(NfcAdapter.getDefaultAdapter(host)).setEnabled(true)
        assertTrue(TrueID.isEnableNFC(host))
    }

    @Test
    fun setLanguageChoosesTheFlowsStrings() {
        for ((language, title) in listOf("vi" to "Mặt trước thẻ", "en" to "Front of ID card")) {
            val host = hostActivity()
            TrueID.setLanguage(host, language)
            val flow = startFlow(server, steps("FRONT"), listener)
            val front = currentStep(flow) as FrontIdCardFragment
            // Called directly to set the step's title from the chosen language's strings.
            front.onDisplayIdUpdated()
            assertEquals(title, front.cardLayout!!.titleTop.text.toString())
            flow.destroy()
        }
    }

    @Test
    fun stepVerificationMapsToScreens() {
        // The duplicate FRONT appears once, X is dropped, and the screen list ends with SCAN.
        var flow = startFlow(server, steps("SELFIE", "FRONT", "FRONT", "X"), listener)
        assertEquals(listOf("SELIFE", "FRONT", "SCAN"), flow.get().viewModel.screenList)
        flow.destroy()
        // allowEditOcr adds EDITOCR after the card screens.
        flow = startFlow(server, "{\"stepVerification\":\"[\\\"FRONT\\\",\\\"BACK\\\"]\",\"allowEditOcr\":true}", listener)
        assertEquals(listOf("FRONT", "BACK", "EDITOCR"), flow.get().viewModel.screenList)
        flow.destroy()
        // No step it knows: the flow ends at once with a result for the host.
        flow = startFlow(server, steps("X"), listener.also { it.result = null })
        assertEquals(0, listener.result!!.code)
        assertTrue(flow.get().isFinishing)
        flow.destroy()
    }

    @Test
    fun anEmulatorBuildEndsWithLockSimulator() {
        // An emulator-style fingerprint ends the flow at start with 303.
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:11/RSR1/1:userdebug/test-keys")
        val flow = startFlow(server, steps("FRONT"), listener)
        assertEquals(303, listener.result!!.code)
        flow.destroy()
    }

    @Test
    fun maxRetryFailuresLockOut() {
        registerBackCamera()
        // With maxRetry 2, the first failed capture only shows the error. The second ends the flow
        // with 302.
        val flow = startFlow(server, "{\"stepVerification\":\"[\\\"FRONT\\\"]\",\"imageConfirmation\":false,\"maxRetry\":2}", listener)
        val front = currentStep(flow) as FrontIdCardFragment
        front.onBitmapCaptured(cardPicture(100, 100))
        idleUntil { front.cardLayout!!.errorView.visibility == View.VISIBLE }
        assertNull(listener.result)
        front.onBitmapCaptured(cardPicture(100, 100))
        idleUntil { listener.result != null }
        assertEquals(302, listener.result!!.code)
        flow.destroy()
        shutDownCamera()
    }

    @Test
    fun leavingTheAppOnAStepEndsWithSwitchApp() {
        val flow = startFlow(server, steps("FRONT"), listener)
        // Pausing the activity while a step is showing ends the flow with 304.
        flow.pause()
        idle()
        assertEquals(304, listener.result!!.code)
        flow.destroy()
    }
}
