/*
 * Hosts the identity-verification flow in one activity: onCreate turns the configured step names
 * into an ordered list of screen keys in EkycViewModel, and showScreen turns each key posted to
 * screenLiveData into a fragment in R.id.container, the verification call, or finishing the
 * activity. The fragment field holds the screen last built; activity results and new intents are
 * passed to it, and its type decides whether pausing counts as a security error. On resume an
 * emulator check, run once per instance, reports LOCK_SIMULATOR through the view model, and
 * onDestroy stops the TrueID session.
 */
package vng.com.vn.trueid.activity

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.nfc.NfcManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import vng.com.vn.trueid.BackCardCaptureFragment
import vng.com.vn.trueid.BackIdCardFragment
import vng.com.vn.trueid.BaseFragment
import vng.com.vn.trueid.CameraFragment
import vng.com.vn.trueid.DeviceInfo
import vng.com.vn.trueid.EkycViewModel
import vng.com.vn.trueid.FrontIdCardFragment
import vng.com.vn.trueid.LoadingDialogUtil
import vng.com.vn.trueid.LocaleActivity
import vng.com.vn.trueid.NfcScanFragment
import vng.com.vn.trueid.OcrInfoFragment
import vng.com.vn.trueid.QrScanFragment
import vng.com.vn.trueid.R
import vng.com.vn.trueid.ScanListener
import vng.com.vn.trueid.SelfieFragment
import vng.com.vn.trueid.SelfiePassiveFragment
import vng.com.vn.trueid.SessionState
import vng.com.vn.trueid.TrueID
import vng.com.vn.trueid.VerificationFlow
import vng.com.vn.trueid.models.SecurityEx
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.utils.Helpers

class TrueIDActivity : LocaleActivity() {

    lateinit var viewModel: EkycViewModel
    /**
     * Last fragment built by showScreen. SCAN and FINISH assign nothing, so it keeps the previous
     * screen; onActivityResult, onNewIntent and onPause read it.
     */
    private var fragment: Fragment? = null

    /**
     * Runs EmulatorCheck at most once per activity instance, on the first read in onResume; lazy's
     * default mode synchronises that first run.
     */
    private val isEmulator by lazy(EmulatorCheck)

    /**
     * Maps a screen key from screenLiveData to a fragment or an action. The keys are the ones
     * onCreate builds, so the config step SELFIE arrives here as SELIFE; null and unknown keys
     * assign nothing.
     */
    private fun showScreen(activity: TrueIDActivity, screen: String?) {
        if (screen != null) {
            when (screen) {
                "SELIFE" -> {
                    // TrueID.isSelfieActive() picks the active or the passive selfie screen.
                    fragment = if (TrueID.isSelfieActive()) {
                        SelfieFragment()
                    } else {
                        SelfiePassiveFragment()
                    }
                }

                "SCANQR" -> {
                    fragment = QrScanFragment()
                }

                "FRONT" -> {
                    fragment = FrontIdCardFragment()
                }

                "BACK" -> {
                    fragment = BackCardCaptureFragment()
                }
                "SCANNFC" -> {
                    fragment = NfcScanFragment()
                }
                "SCANMRZ" -> {
                    fragment = BackIdCardFragment()
                }
                "EDITOCR" -> {
                    fragment = OcrInfoFragment()
                }
                "SCAN" -> {
                    // Shows a progress dialog and starts the verification without changing
                    // fragments; the listener then passes either the result or null to finishEkyc.
                    LoadingDialogUtil.showProgressDialog(activity)
                    VerificationFlow.steps.startVerification(object : ScanListener {
                        override fun onCompletion(result: VerificationResult) {
                            Helpers.logError("Call  onCompletion onCompletion onCompletion")
                            activity.viewModel.finishEkyc(result)
                        }

                        override fun onError(error: TrueError) {
                            // Any error, HTTP 401 among them, is kept in SessionState, the
                            // session's result is rebuilt from it, and the flow finishes with it.
                            LoadingDialogUtil.hideProgressDialog(activity)
                            SessionState.lastError = error
                            SessionState.buildResult()
                            activity.viewModel.finishEkyc(null)
                        }
                    }, null)
                }
                "FINISH" -> {
                    activity.finish()
                }
                else -> {
                }
            }
        }

        // commitAllowingStateLoss lets the replace run even after onSaveInstanceState, where
        // commit would throw; the change may be lost if the activity is later restored.
        fragment?.let {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.container, it).commitAllowingStateLoss()
        }
    }

    private fun onStateChanged(activity: TrueIDActivity, state: Int?) {
        when (state) {
            1 -> {
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trueid_activity)
        // The ViewModel outlives configuration changes, so on recreation the resets below run
        // again and the flow restarts from its first step.
        viewModel = ViewModelProvider(this).get(EkycViewModel::class.java)
        viewModel.screenList.clear()
        viewModel.currentScreen = ""

        val listStep = ArrayList<String>()
        // Default steps, used when the config has no stepVerification or it is empty.
        var stringStep: Array<String> = arrayOf("FRONT", "BACK", "SELFIE")
        // stepVerification holds a JSON array of step names as a string, e.g. ["FRONT","SELFIE"],
        // which Gson parses into an Array<String>.
        if (TrueID.configUI.has("stepVerification")) {
            if (!TrueID.configUI.getString("stepVerification").isNullOrEmpty()) {
                val gson = GsonBuilder().create()
                val stepListArr: Array<String> = gson.fromJson(
                        TrueID.configUI.getString("stepVerification"),
                        object : TypeToken<Array<String>>() {}.type
                )
                stringStep = stepListArr
            }
        }
        // Copies configured names in order, dropping repeats and names not listed below. Example:
        // [SELFIE, FRONT, SELFIE, XYZ] gives [SELIFE, FRONT].
        for (i in stringStep.indices) {
            when (stringStep[i]) {
                "FRONT" -> {
                    if (!listStep.contains("FRONT")) {
                        listStep.add("FRONT")
                    }
                }
                "BACK" -> {
                    if (!listStep.contains("BACK")) {
                        listStep.add("BACK")
                    }
                }
                "SELFIE" -> {
                    // SELFIE is stored under the key SELIFE that showScreen matches, so the repeat
                    // check has to test that stored key.
                    if (!listStep.contains("SELIFE")) {
                        listStep.add("SELIFE")
                    }
                }
                "SCANQR" -> {
                    if (!listStep.contains("SCANQR")) {
                        listStep.add("SCANQR")
                    }
                }
                "SCANMRZ" -> {
                    if (!listStep.contains("SCANMRZ")) {
                        listStep.add("SCANMRZ")

                    }
                }

                "SCANNFC" -> {
                    if (!listStep.contains("SCANNFC")) {
                        // SCANNFC is kept only when the NFC service reports a default adapter; the
                        // service is taken from Helpers.activity, not from this activity.
                        val adapter =
                                (Helpers.activity.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
                        if (adapter != null) {
                            listStep.add("SCANNFC")
                        }
                    }
                }
            }
        }
        // A FRONT step always gets a closing screen appended last: EDITOCR when OCR editing is
        // allowed, otherwise SCAN. With the defaults the list becomes [FRONT, BACK, SELIFE, SCAN]
        // or [FRONT, BACK, SELIFE, EDITOCR].
        if (listStep.contains("FRONT")) {
            if (TrueID.isAllowEditOcr()) {
                listStep.add("EDITOCR")
            } else {
                listStep.add("SCAN")
            }
        }
        viewModel.screenList = listStep
        if (listStep.isNotEmpty()) {
            viewModel.currentScreen = listStep[0]
            // postValue stores the key before any observer exists; LiveData hands its latest value
            // to the observer added below once it is active, so the first screen still shows.
            viewModel.screenLiveData.postValue(listStep[0])
        }
        // Clears the flag for this run, since the ViewModel instance may carry it over from an
        // earlier one.
        viewModel.isCallbackSent = false
        // With no step recognised (or only SCANNFC on a device without NFC) the flow ends at once;
        // finishEkyc posts FINISH, which the observer below receives like a first screen.
        if (listStep.isEmpty()) viewModel.finishEkyc()

        // The observer is tied to this activity's lifecycle, so screens are only switched while it
        // is at least started.
        viewModel.screenLiveData.observe(this) { screen ->
            showScreen(this, screen)
        }
        viewModel.progressLiveData.observe(this) { state ->
            onStateChanged(this, state)
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    override fun onBackPressed() {
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
            finishAfterTransition()
        }
        viewModel.abort()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Helpers.logDebug("requestCode : $requestCode resultCode : $resultCode data : $data")
        // Passes results on to the current fragment, which may have started the request.
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onNewIntent(intent: Intent) {
        Helpers.logDebug("Activity onNewIntent ")
        super.onNewIntent(intent)
        val baseVerifyFragment = fragment
        // Only BaseFragment screens receive new intents.
        if (baseVerifyFragment is BaseFragment) {
            baseVerifyFragment.onNewIntent(intent)
        }
    }

    public override fun onPause() {
        Helpers.logDebug("Activity onPause onPause")
        super.onPause()
        // The app-switch check applies only when PermissionHelper reports security enabled.
        val deviceSecurity = CameraFragment.PermissionHelper.isSecurityEnabled(this)
        if (deviceSecurity) {
            val baseVerifyFragment = fragment
            // Checked in order: a shown BaseFragment, OcrInfoFragment or SelfieFragment only logs;
            // any other fragment, or none, reports SWITCH_APP to the view model.
            if (baseVerifyFragment != null && baseVerifyFragment is BaseFragment) {
                Helpers.logDebug("Stop Security for NFC")
            } else if (baseVerifyFragment != null && baseVerifyFragment is OcrInfoFragment) {
                Helpers.logDebug("Stop Security for OCR")
            } else if (baseVerifyFragment != null && baseVerifyFragment is SelfieFragment) {
                Helpers.logDebug("Stop Security for Selfie Active")
            } else {
                viewModel.onSecurityError(SecurityEx.SWITCH_APP)
            }
        }
    }

    override fun onResumeFragments() {

        super.onResumeFragments()

    }

    public override fun onResume() {
        Helpers.logDebug("Activity onResume onResume")
        super.onResume()

        // Checked on every resume; the lazy value keeps the result, so the device is probed only
        // once per instance.
        if (isEmulator) {
            viewModel.onSecurityError(SecurityEx.LOCK_SIMULATOR)
        }
    }

    public override fun onDestroy() {
        Helpers.logError("Activity onDestroy onDestroy")

        // Ends the TrueID session before the activity is torn down; System.gc() is only a request
        // to the runtime.
        TrueID.selfStop()
        System.gc()
        super.onDestroy()
    }

    /**
     * Implements () -> Boolean so the object itself serves as the lazy initializer for isEmulator.
     * Returns true when Build fields match known emulator patterns.
     */
    object EmulatorCheck : () -> Boolean {
        override fun invoke(): Boolean {
            val manufacturer = Build.MANUFACTURER

            // Google-branded builds count as emulators only when fingerprint, product and model
            // all carry the sdk_gphone_ or sdk_gphone64_ prefix with the listed build suffixes.
            if ("Google" == manufacturer && "google" == Build.BRAND) {
                val finger = Build.FINGERPRINT
                // return *true* if built from emulator but *false* if built from device
                if (finger.startsWith("google/sdk_gphone_") && finger.endsWith(":user/release-keys") && Build.PRODUCT.startsWith(
                            "sdk_gphone_"
                    ) && Build.MODEL.startsWith("sdk_gphone_")
                ) {
                    return true
                }

                // return *true* if built from emulator but *false* if built from device
                if (finger.startsWith("google/sdk_gphone64_") && (finger.endsWith(":userdebug/dev-keys") || finger.endsWith(
                                ":user/release-keys"
                        )) && Build.PRODUCT.startsWith("sdk_gphone64_") && Build.MODEL.startsWith(
                                "sdk_gphone64_"
                        )
                ) {
                    return true
                }
            }

            // Fallback heuristics: generic or unknown fingerprints, SDK model names, a
            // QC_Reference_Phone board unless the maker is vivo, Xiaomi or samsung, Genymotion,
            // Sony or samsung builds on a host starting with Build, generic brand with generic
            // device, or a qemu system property equal to "1", where a missing property reads as
            // "0".
            return (Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") || ("QC_Reference_Phone".equals(
                            Build.BOARD,
                            true
                    ) && !"vivo".equals(manufacturer, ignoreCase = true)
                            && !"Xiaomi".equals(
                            manufacturer,
                            ignoreCase = true
                    ) && !"samsung".equals(manufacturer, ignoreCase = true)) ||
                    manufacturer.contains("Genymotion") ||
                    ("Sony".equals(manufacturer, ignoreCase = true) || "samsung".equals(
                            manufacturer,
                            ignoreCase = true
                    )) && Build.HOST.startsWith("Build") ||
                    Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
                    DeviceInfo.NfcHelper.SystemPropertyReader.run {
                        (Build.PRODUCT == "google_sdk"
                                // another Android SDK emulator check
                                || "1" == getSystemProperty("ro.kernel.qemu", "0")
                                || "1" == getSystemProperty("ro.boot.qemu", "0"))
                    })
        }
    }
}
