/*
 * Keeps SDK-wide state in a companion object and gates two entry flows on it. configure checks the
 * appId and domain, initializes Helpers, and clears the stored ACCESS_TOKEN and the cached token
 * before it keeps the config; the longer overloads call it first and apply UI, token, request ID
 * and header JSON only if that init succeeded. start and startNFC need that init and refuse to run
 * while a session is flagged as started. Each checks NFC where needed, resets SessionState,
 * registers only its own listener and launches TrueIDActivity. selfStop clears the started flag;
 * the remaining getters read configUI or configLiveness and fall back to fixed defaults when a key
 * is absent.
 */
package vng.com.vn.trueid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcManager
import android.preference.PreferenceManager
import android.util.Log
import android.view.ContextThemeWrapper
import android.webkit.URLUtil
import androidx.appcompat.app.AlertDialog
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import vng.com.vn.trueid.activity.TrueIDActivity
import vng.com.vn.trueid.models.ConfigInfo
import vng.com.vn.trueid.models.NfcResult
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.utils.Helpers

class TrueID {
    companion object {
        /**
         * Assigned only by the full configure overload, and only with a non-empty value; read it
         * through accessTokenInitialized first, because a lateinit read before assignment throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var accessToken: String

        /**
         * Assigned only after Helpers.initialize succeeds, so it keeps the last valid config if a
         * later configure call fails.
         */
        internal lateinit var configInfo: ConfigInfo
        private lateinit var requestID: String
        /**
         * At most one of listener and nfcListener is non-null after a start: start clears
         * nfcListener and startNFC clears listener.
         */
        internal var listener: TrueIDListener? = null
        internal var nfcListener: TrueIDNFCListener? = null
        /**
         * These start as empty objects so every getter below returns its default until a config is
         * applied.
         */
        var configUI: JSONObject = JSONObject("{}")
        var configHeader: JSONObject = JSONObject("{}")
        var configLiveness: JSONObject = JSONObject("{}")

        private var isInit = false
        internal var isTablet = false
        /**
         * Set when a flow launches and cleared only by selfStop; while true, start and startNFC
         * return without calling their listener.
         */
        private var isStartEkyc = false

        /**
         * Init SDK
         *
         */
        @JvmStatic
        fun configure(activity: Activity, _configInfo: ConfigInfo) {
            // Read before validation, so it is refreshed even when the config turns out to be
            // invalid.
            isTablet = activity.resources.getBoolean(R.bool.isTablet)

            val appId = _configInfo.appId
            val domain = _configInfo.domain

            // appId is checked first; the domain is checked only when appId passes, and it fails
            // if blank or if URLUtil.isValidUrl rejects it.
            var _isValid = true
            if (appId.isNullOrBlank()) {
                Helpers.logError("validConfig : appId - ")
                _isValid = false
            } else if (domain.isNullOrBlank() || !URLUtil.isValidUrl(domain)) {
                Helpers.logError("validConfig : domain - $domain")
                _isValid = false
            }
            // On invalid input isInit is left as it was, so an earlier successful init stays in
            // effect and the log below still reports DONE.
            if (_isValid) {
                synchronized(isInit) {
                    try {
                        Helpers.initialize(activity)

                        isInit = true
                    } catch (error: UnsatisfiedLinkError) {
                        error.printStackTrace()
                        isInit = false
                    } finally {
                        // The token clearing and config assignment run only on success, so a
                        // reconfigure drops both the persisted ACCESS_TOKEN and the in-memory
                        // cachedToken.
                        if (isInit) {
                            val editor = Helpers.prefs.edit()
                            editor.remove("ACCESS_TOKEN")
                            editor.apply()
                            editor.commit()

                            TrueIdClient.AccessToken.cachedToken = null
                            configInfo = _configInfo
                        }
                    }
                }
            }

            Helpers.logDebug(if (isInit) "Init DONE" else "Init FAIL")
        }

        fun trackingCrash(e: Exception) {
        }

        /**
         * Forwards to the full overload with no token, request ID or header.
         */
        @JvmStatic
        fun configure(activity: Activity, configInfo: ConfigInfo, uiConfig: String? = null) {
            Log.d("TrueID", "configure constructor 1")
            configure(
                activity,
                configInfo,
                uiConfig,
                null,
                null,
                null
            )
        }

        /**
         * Forwards to the full overload with a token but no request ID or header.
         */
        @JvmStatic
        fun configure(
            activity: Activity,
            configInfo: ConfigInfo,
            uiConfig: String,
            _accessToken: String
        ) {
            Log.w("TrueID", "configure with accessToken")
            configure(
                activity,
                configInfo,
                uiConfig,
                _accessToken,
                null,
                null
            )
        }

        /**
         * Init SDK
         *
         */
        @JvmStatic
        fun configure(
            activity: Activity,
            _configInfo: ConfigInfo,
            _uiConfig: String? = null,
            _accessToken: String? = null,
            _requestID: String? = null,
            _configHeader: String? = null
        ) {
            Log.w("TrueID", "configure full")
            // The base init must run first, because every value below is applied only when isInit
            // is true afterwards.
            configure(activity, _configInfo)
            if (isInit) {
                // Each value is replaced only when a usable one is passed, so null or empty
                // arguments keep whatever an earlier call set.
                if (!_uiConfig.isNullOrEmpty() && _uiConfig.isJsonValid()) {
                    configUI = JSONObject(_uiConfig)
                }
                if (!_accessToken.isNullOrEmpty()) {
                    accessToken = _accessToken
                }
                if (!_requestID.isNullOrEmpty()) {
                    requestID = _requestID
                }
                if (!_configHeader.isNullOrEmpty() && _configHeader.isJsonValid()) {
                    configHeader = JSONObject(_configHeader)
                }
            }
        }

        @JvmStatic
        fun start(activity: Activity, listener: TrueIDListener) {
            Log.e(
                "TrueID",
                "Build Info # TrueID_VERSION : 2.2.14 TrueID_BUILD_DATE : 24062513"
            )
            // Without a successful configure, only a cancelable dialog is shown and the listener
            // is never called.
            if (isInit) {
                if (isStartEkyc) {
                    return
                }
                // The NFC checks are skipped entirely when isShowSkipNFC is true, even if the
                // steps include SCANNFC.
                if (!isShowSkipNFC()) {
                    val stepVerification = arrayOf("FRONT", "BACK", "SELFIE")
                    // stepVerification must be a JSON string array parsed by Gson, for example
                    // ["FRONT","BACK","SCANNFC"], which triggers the NFC checks; the default list
                    // contains no SCANNFC, so it skips them.
                    val steps = if (configUI.has("stepVerification") && !configUI.getString("stepVerification").isNullOrEmpty()) {
                        GsonBuilder().create().fromJson<Array<String>>(
                            configUI.getString("stepVerification"),
                            object : TypeToken<Array<String>>() {}.type
                        )
                    } else stepVerification
                    if (steps.contains("SCANNFC")) {
                        val nfcHelper = DeviceInfo.NfcHelper
                        // On failure, error 102 (no hardware) or 103 (failed state check) is sent
                        // through listener.completion with a result built from SessionState.
                        // isStartEkyc stays false, so the caller can retry.
                        if (!nfcHelper.hasNfcHardware()) {
                            val trueError = TrueError(102)
                            val result: VerificationResult = SessionState.buildResult()
                            result.code = trueError.code
                            result.errorMesssage = trueError.message
                            listener.completion(result)
                            return
                        }

                        if (!nfcHelper.checkNfcState(false, activity, null)) {
                            val trueError = TrueError(103)
                            val result: VerificationResult = SessionState.buildResult()
                            result.code = trueError.code
                            result.errorMesssage = trueError.message
                            listener.completion(result)
                            return
                        }
                    }
                }
                // The flag is set before SessionState is reset and the activity launched, so a
                // second call made meanwhile returns early.
                isStartEkyc = true

                SessionState.reset()
                nfcListener = null
                TrueID.listener = listener

                // requestId is passed to the client only when configure stored a non-empty one.
                if (requestIDInitialized()) {
                    TrueIdClient.api.requestId = requestID
                }

                activity.startActivity(
                    Intent(activity, TrueIDActivity::class.java)
                )
            } else if (!isInit) {
                AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AlertDialog))
                    .setMessage(R.string.true_need_configure)
                    .setCancelable(true).show()
            }
        }

        @JvmStatic
        fun startNFC(activity: Activity, listener: TrueIDNFCListener) {
            Log.e(
                "TrueID",
                "Build Info # TrueID_VERSION : 2.2.14 TrueID_BUILD_DATE : 24062513"
            )
            // Unlike start, this flow always checks NFC hardware and state, whatever the step or
            // skip settings are.
            if (isInit) {
                if (isStartEkyc)
                    return

                val nfcHelper = DeviceInfo.NfcHelper
                if (!nfcHelper.hasNfcHardware()) {
                    val trueError = TrueError(102)
                    // Failures are reported with an NfcResult from SessionState.buildNfcResult,
                    // using the same codes 102 and 103 as start.
                    val result: NfcResult = SessionState.buildNfcResult()
                    result.code = trueError.code
                    result.errorMesssage = trueError.message
                    listener.completion(result)
                    return
                }

                if (!nfcHelper.checkNfcState(false, activity, null)) {
                    val trueError = TrueError(103)
                    val result: NfcResult = SessionState.buildNfcResult()
                    result.code = trueError.code
                    result.errorMesssage = trueError.message
                    listener.completion(result)
                    return
                }

                isStartEkyc = true

                SessionState.reset()
                // The regular listener is cleared so that only nfcListener is set for this
                // session.
                TrueID.listener = null
                nfcListener = listener

                if (requestIDInitialized()) {
                    TrueIdClient.api.requestId = requestID
                }

                activity.startActivity(
                    Intent(activity, TrueIDActivity::class.java)
                )
            } else if (!isInit) {
                AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AlertDialog))
                    .setMessage(R.string.true_need_configure)
                    .setCancelable(true).show()
            }
        }

        @JvmStatic
        fun setLanguage(activity: Activity, language: String) {
            // Writes the language to default shared preferences; it does not depend on isInit.
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = prefs.edit()
            editor.putString("Locale.Helper.Selected.Language", language ?: "en")
            editor.apply()
            editor.commit()
        }

        /**
         * Returns false both when the token was never assigned and when it is empty.
         */
        fun accessTokenInitialized(): Boolean {
            return ::accessToken.isInitialized && accessToken.isNotEmpty()
        }

        fun requestIDInitialized(): Boolean {
            return ::requestID.isInitialized && requestID.isNotEmpty()
        }

        /**
         * liveness_flow in configLiveness wins when present and not null, and only the value 1
         * counts as active. For example, liveness_flow 0 with livenessType "facetec" gives false;
         * livenessType is checked only when liveness_flow is absent or null.
         */
        fun isSelfieActive(): Boolean {
            return if (configLiveness.has("liveness_flow") && !configLiveness.isNull("liveness_flow")) {
                configLiveness.getInt("liveness_flow") == 1
            } else if (configUI.has("livenessType")) {
                configUI.getString("livenessType") == "facetec"
            } else false
        }

        /**
         * The boolean getters use the key's value when present, and a value JSONObject cannot
         * coerce to boolean throws JSONException; when absent, imageConfirmation, isSelfieEyesOpen
         * and trueidWatermark default to true and the rest to false.
         */
        fun isAllowEditOcr(): Boolean {
            return if (configUI.has("allowEditOcr")) configUI.getBoolean("allowEditOcr") else false
        }

        fun isImageConfirmation(): Boolean {
            return if (configUI.has("imageConfirmation")) configUI.getBoolean("imageConfirmation") else true
        }

        fun isManualSelfie(): Boolean {
            return if (configUI.has("isManualSelfie")) configUI.getBoolean("isManualSelfie") else false
        }

        /**
         * Defaults to 1000 when maxRetry is absent; errorTime below defaults to 3.
         */
        fun maxRetry(): Int {
            return if (configUI.has("maxRetry")) configUI.getInt("maxRetry") else 1000
        }

        fun isDisableSecurity(): Boolean {
            return if (configUI.has("isDisableSecurity")) configUI.getBoolean("isDisableSecurity") else false
        }

        fun isSelfieEyesOpen(): Boolean {
            return if (configUI.has("isSelfieEyesOpen")) configUI.getBoolean("isSelfieEyesOpen") else true
        }

        /**
         * These report which flow was last started: after start only isInitListener is true, after
         * startNFC only isInitNFCListener.
         */
        fun isInitListener(): Boolean {
            return listener != null
        }

        fun isInitNFCListener(): Boolean {
            return nfcListener != null
        }

        fun isShowWatermark(): Boolean {
            return if (configUI.has("trueidWatermark")) configUI.getBoolean("trueidWatermark") else true
        }

        fun isGuide(): Boolean {
            return if (configUI.has("idGuide")) configUI.getBoolean("idGuide") else false
        }

        fun isShowStepBar(): Boolean {
            return if (configUI.has("isShowStepBar")) configUI.getBoolean("isShowStepBar") else false
        }

        fun isShowSkipNFC(): Boolean {
            return if (configUI.has("isShowSkipNFC")) configUI.getBoolean("isShowSkipNFC") else false
        }

        fun errorTime(): Int {
            return if (configUI.has("errorTime")) configUI.getInt("errorTime") else 3
        }

        /**
         * This is the only place in this file that clears isStartEkyc; until it is called, start
         * and startNFC keep returning early.
         */
        fun selfStop() {
            isStartEkyc = false
        }

        @JvmStatic
        fun isSupportNFC(context: Context): Boolean {
            // True when a default NFC adapter exists, whether or not NFC is switched on;
            // isEnableNFC delegates the on/off check to NfcHelper.
            val nfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
            return nfcManager.defaultAdapter != null
        }

        @JvmStatic
        fun isEnableNFC(context: Context): Boolean {
            return DeviceInfo.NfcHelper.checkNfcState(false, context)
        }

        @JvmStatic
        fun isLockSimulator(): Boolean {
            // An explicit isLockSimulator key wins; otherwise the result is the inverse of
            // isDisableSecurity, so it is true unless isDisableSecurity is set true.
            return if (configUI.has("isLockSimulator")) configUI.getBoolean("isLockSimulator") else !isDisableSecurity()
        }

        @JvmStatic
        fun isUseNFC(): Boolean {
            // Any positive nfc_flow enables NFC, and 2 also makes isBShieldNFC true; for example,
            // 1 gives isUseNFC true and isBShieldNFC false.
            return configLiveness.has("nfc_flow") && !configLiveness.isNull("nfc_flow") &&
                    configLiveness.getInt("nfc_flow") > 0
        }

        fun isBShieldNFC(): Boolean {
            return configLiveness.has("nfc_flow") && !configLiveness.isNull("nfc_flow") &&
                    configLiveness.getInt("nfc_flow") == 2
        }
    }
}
