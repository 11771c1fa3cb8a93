/*
 * Runs an active-liveness selfie step: it shows a loading dialog, fetches a Base64-encoded SDK
 * configuration over HTTP, initializes the FaceTec SDK with it, then requests a session token so a
 * ZoomProcessor can run the face scan. The callbacks chain in a fixed order: initSession, then
 * SdkInitCallback, then fetchSessionToken, then TokenCallback, which builds the ZoomProcessor. The
 * scan outcome arrives through sessionCallback and is stored in curSessionResult. onActivityResult
 * then acts on it by showing an alert, aborting the flow, or uploading the first audit-trail image
 * through scanSelfie. The view binding is built by hand in onCreateView and must exist before
 * onViewCreated, applyStyles or initSession touch it.
 */
package vng.com.vn.trueid

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings

import com.facetec.sdk.FaceTecAuditTrailType
import com.facetec.sdk.FaceTecSDK
import com.facetec.sdk.FaceTecSessionResult
import com.facetec.sdk.FaceTecSessionStatus

import java.util.HashMap
import java.util.Locale

import okhttp3.Request

import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient
import vng.com.vn.trueid.utils.Helpers
import vng.com.vn.trueid.views.SelfieDetectionView

class SelfieFragment : BaseVerifyFragment() {

    /**
     * initSession starts the network and SDK chain before styling is applied, and both steps read
     * viewBinding with !!, so they rely on onCreateView having built it.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        initSession()
        applyStyles()
        viewBinding!!.apply {
            titleTop.applyCustomFont()
            errorMessage.applyCustomFont()
            btnRetakePhoto.applyCustomFont()
        }
    }

    /**
     * Set only when onCreateView finds every required child view; every other use reads it with
     * !!.
     */
    var viewBinding: SelfieDetectionBinding? = null
    /**
     * Assigned by TokenCallback each time a session token arrives, and each new token replaces the
     * previous processor; onActivityResult checks isInitialized before it reads any session
     * result.
     */
    lateinit var zoomProcessor: ZoomProcessor
    /**
     * Written only by sessionCallback; as a lateinit property, reading it before that callback has
     * run throws.
     */
    lateinit var curSessionResult: FaceTecSessionResult

    /**
     * Turns a session token string into a new ZoomProcessor, built from the token, the host
     * activity and the fragment's sessionCallback, so scan results flow back into
     * curSessionResult.
     */
    class TokenCallback(private val fragment: SelfieFragment) : SessionListener {
        override fun onSessionToken(it: String) {
            fragment.apply {
                zoomProcessor = ZoomProcessor(it, hostActivity, sessionCallback)
            }
        }
    }

    override fun applyStyles() {
        // The binding is read on the calling thread and captured, so the posted block styles the
        // same binding even if the property changes later.
        val binding = viewBinding!!
        hostActivity.runOnUiThread {
            styleViews(binding, this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.trueid_fragment_selife_active, container, false)
        // id always holds the ID of the child being looked up, so after a failed lookup it names
        // the missing view for the exception below.
        var id = R.id.btnBack
        // Each lookup that returns null leaves the run block through return@run and falls through
        // to the throw; only when all children are found is the binding created and its root
        // returned straight from onCreateView.
        run {
            val btnBack = ViewBindings.findChildViewById<AppCompatImageButton>(view, id) ?: return@run
            id = R.id.btnRetakePhoto
            val btnRetakePhoto = ViewBindings.findChildViewById<AppCompatButton>(view, id) ?: return@run
            val root = view as ConstraintLayout
            id = R.id.capturedImageView
            val capturedImageView = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.cardMaskView
            val cardMaskView = ViewBindings.findChildViewById<SelfieDetectionView>(view, id) ?: return@run
            id = R.id.errorMessage
            val errorMessage = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            id = R.id.errorView
            val errorView = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.icoWatermark
            val icoWatermark = ViewBindings.findChildViewById<AppCompatImageView>(view, id) ?: return@run
            id = R.id.progressBarLayout
            val progressBarLayout = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.titleTop
            val titleTop = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            // The ConstraintLayout root fills two constructor slots of the binding.
            viewBinding = SelfieDetectionBinding(
                root, btnBack, btnRetakePhoto, root, capturedImageView, cardMaskView,
                errorMessage, errorView, icoWatermark, progressBarLayout, titleTop
            )
            return viewBinding!!.root
        }
        // For example, if errorView is missing, id equals R.id.errorView at this point and the
        // exception message names that resource.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun initSession() {
        showLoadingDialog()
        // Active liveness mode is recorded in the shared SessionState before any request is made.
        SessionState.livenessMode = LivenessDetectionMode.Active
        val callback = object : FaceTecStartListener {
            override fun onResult(t: String?) {
                // A null or empty configuration ends the step: the toast is posted after 500 ms
                // and the flow finishes after 1500 ms, so the message appears before the screen
                // closes.
                if (t.isNullOrEmpty()) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        Toast.makeText(hostActivity, "Can not start selfie", Toast.LENGTH_LONG).show()
                    }, 500)
                    Handler(Looper.getMainLooper()).postDelayed({
                        viewModel.finishEkyc()
                    }, 1500)

                } else {
                    val context = hostActivity
                    val sdkObj = SdkInitCallback(this@SelfieFragment)
                    Log.d("Trueid", "initializeFaceTecSDKFromAutogeneratedConfig initializeInProductionMode")
                    try {
                        // The response body is Base64-decoded into UTF-8 text, which is passed as
                        // the SDK's production configuration; a decode or init exception goes to
                        // the catch, which reports failure through the same callback the SDK would
                        // use.
                        val decodedBytes = Base64.decode(t, Base64.DEFAULT)
                        val strData = String(decodedBytes, Charsets.UTF_8)
                        FaceTecSDK.initializeInProductionMode(
                            context,
                            strData,
                            TrueID.configInfo.zoomLicenseKey,
                            TrueID.configInfo.zoomPublicKey,
                            sdkObj
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        sdkObj.onCompletion(false)
                    }
                }
            }
        }
        // A GET to zoomKeyURL with fixed client headers; the ClientID header is added only when
        // zoomClient is non-empty, otherwise the builder passes through unchanged.
        val startSession = TrueID.configInfo.zoomKeyURL.let {
            Request.Builder()
                .header("user-agent-x", "mobile")
                .header("version", "1")
                .url(it)
                .run {
                    if (!TrueID.configInfo.zoomClient.isNullOrEmpty()) {
                        header("ClientID", TrueID.configInfo.zoomClient)
                    } else this
                }
                .get().build()
        }

        val map = TrueIdClient.systemParams
        val params = HashMap<String, String>()
        params.putAll(map)

        // The shared OkHttp client is created lazily on first use; fetchSessionToken follows the
        // same pattern.
        if (ApiClient.client == null) {
            ApiClient.client = ApiClient.clientFactory.createBuilder("").build()
        }
        val client = ApiClient.client
        // SessionCallback receives the asynchronous response and hands the result text to the
        // listener above.
        client?.newCall(startSession)?.enqueue(SessionCallback(callback))

        viewBinding!!.btnRetakePhoto.setOnClickListener { onRetakeClicked(this, it) }
    }

    /**
     * Only stores the result; all handling waits until onActivityResult runs after the scan screen
     * returns.
     */
    val sessionCallback: LivenessCallback = object : LivenessCallback {
        override fun onSessionResult(sessionResult: FaceTecSessionResult) {
            this@SelfieFragment.curSessionResult = sessionResult
        }
    }

    private fun showLoadingDialog() {
        LoadingDialogUtil.showProgressDialog(hostActivity)
    }

    /**
     * Dismisses any showing loading dialog and clears the shared reference, so the next
     * showProgressDialog call starts from no dialog.
     */
    override fun onPause() {
        val isShowing = LoadingDialogUtil.dialog?.isShowing == true
        if (isShowing && LoadingDialogUtil.dialog != null) {
            LoadingDialogUtil.dialog!!.dismiss()
        }
        LoadingDialogUtil.dialog = null
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Helpers.logDebug("requestCode : $requestCode resultCode : $resultCode data : $data")
        // Nothing happens until a ZoomProcessor has been created, that is, until a session token
        // has arrived.
        if (::zoomProcessor.isInitialized) {
            // These statuses end the attempt with an alert instead of an upload.
            if (curSessionResult.status == FaceTecSessionStatus.SESSION_UNSUCCESSFUL
                || curSessionResult.status == FaceTecSessionStatus.CONTEXT_SWITCH
                || curSessionResult.status == FaceTecSessionStatus.LANDSCAPE_MODE_NOT_ALLOWED
                || curSessionResult.status == FaceTecSessionStatus.REVERSE_PORTRAIT_NOT_ALLOWED
                || curSessionResult.status == FaceTecSessionStatus.TIMEOUT
                || curSessionResult.status == FaceTecSessionStatus.NON_PRODUCTION_MODE_NETWORK_REQUIRED
                || curSessionResult.status == FaceTecSessionStatus.LOCKED_OUT
                || curSessionResult.status == FaceTecSessionStatus.UNKNOWN_INTERNAL_ERROR
                || curSessionResult.status == FaceTecSessionStatus.CAMERA_INITIALIZATION_ISSUE
            ) {
                // The alert text is the raw status name unless the chosen language is "vi". In
                // that case it is a localized generic message, or the landscape message for the
                // two orientation statuses. For example, TIMEOUT with language "en" shows
                // "TIMEOUT".
                var sReAllowMsg: String = curSessionResult.status.toString()
                val language = Locale.getDefault()
                    .language// Default if language Helper no value.
                // The saved language comes from the default shared preferences under this key and
                // falls back to the device locale's language when none is stored.
                val saveLangKey = "Locale.Helper.Selected.Language"
                val currentLanguage = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                    .getString(saveLangKey, language)
                if (currentLanguage == "vi") {
                    sReAllowMsg = getString(R.string.true_face_unknown_internal_error)
                    if (curSessionResult.status == FaceTecSessionStatus.LANDSCAPE_MODE_NOT_ALLOWED || curSessionResult.status == FaceTecSessionStatus.REVERSE_PORTRAIT_NOT_ALLOWED) {
                        sReAllowMsg = getString(R.string.true_face_landscape_mode_not_allowed)
                    }
                }
                // Closing the alert runs onCloseClicked, which resets the flow after a short
                // delay.
                DialogHolder.showAlert(requireActivity(), sReAllowMsg, null) { view ->
                    onCloseClicked(this, view)
                }
                return
            } else if (curSessionResult.status == FaceTecSessionStatus.USER_CANCELLED || curSessionResult.status == FaceTecSessionStatus.USER_CANCELLED_VIA_HARDWARE_BUTTON || curSessionResult.status == FaceTecSessionStatus.USER_CANCELLED_VIA_CLICKABLE_READY_SCREEN_SUBTEXT) {
                Helpers.logDebug("USER_CANCEL IN ZOOM :${curSessionResult.status} getSdkStatusString:${getSdkStatusString()}")
                Handler().postDelayed({
                    resetSessionAfterDelay(this)
                }, 300)

                return
            }
            Helpers.logDebug("onActivityResult :${curSessionResult.status.name}" + "zoomProcessor : ${zoomProcessor.proceeded} FaceTecSDKStatus # ${getSdkStatusString()}")
            // Every status not matched above, including a successful session, proceeds to the
            // upload path.
            handleSessionResult()
        }
    }

    fun getSdkStatusString(): String = FaceTecSDK.getStatus(hostActivity).toString()

    /**
     * Chooses between retrying and uploading: a missing face scan, an empty or missing audit
     * trail, or a missing session id triggers a fresh session token instead of an upload.
     */
    fun handleSessionResult() {
        val auditTrails = curSessionResult.auditTrailCompressedBase64
        val sessionId = curSessionResult.sessionId
        if (curSessionResult.faceScan == null || auditTrails == null || auditTrails.isEmpty()
            || sessionId == null || sessionId.isEmpty()
        ) {
            Helpers.logDebug("[FACE] can not get Face")
            if (curSessionResult.sessionId.isNullOrEmpty()) {
                Helpers.logDebug("Facetec not verify")
            }
            fetchSessionToken()
        } else {
            Helpers.logDebug("sessionId ${curSessionResult.sessionId}" + "[FACE] count = ${curSessionResult.auditTrailCompressedBase64.size}")
            // Only the first audit-trail image is decoded for display and sent for verification.
            val imageData = curSessionResult.auditTrailCompressedBase64[0]
            val selfieImage = decodeBase64Image(imageData)
            // Saved in SessionState so later steps can read the session id; the null check above
            // makes !! hold here.
            SessionState.sessionId = curSessionResult.sessionId!!

            val bitmap = selfieImage
            viewBinding!!.capturedImageView.setImageBitmap(bitmap)
            // The loading dialog is posted 100 ms later, after the captured image has been set on
            // the view.
            Handler(Looper.getMainLooper()).postDelayed({
                showLoadingDialog()
            }, 100)
            val faceImage = curSessionResult.auditTrailCompressedBase64[0]

            // On success the dialog is cleared, livenessPassed copies zoomProcessor.proceeded, and
            // the flow moves on.
            TrueIdClient.api.scanSelfie(faceImage, object : TrueIdClient.TokenListener {
                override fun onSuccess(token: String) {
                    val isShowing = LoadingDialogUtil.dialog?.isShowing == true
                    if (isShowing && LoadingDialogUtil.dialog != null) {
                        LoadingDialogUtil.dialog!!.dismiss()
                    }
                    LoadingDialogUtil.dialog = null
                    Helpers.logDebug("===== face verify success:", token)
                    SessionState.livenessPassed = zoomProcessor.proceeded
                    viewModel.goToNextScreen()
                }

                // On failure the error text and retake button are shown, and the captured bitmap
                // is kept as the portrait image.
                override fun onError(error: TrueError) {
                    val isShowing = LoadingDialogUtil.dialog?.isShowing == true
                    if (isShowing && LoadingDialogUtil.dialog != null) {
                        LoadingDialogUtil.dialog!!.dismiss()
                    }
                    LoadingDialogUtil.dialog = null
                    Helpers.logDebug("===== face verify fail:", error.message)
                    viewBinding!!.let {
                        it.errorView.makeVisible()
                        it.errorMessage.text = error.message
                        it.btnRetakePhoto.setVisible()
                    }
                    SessionState.portraitImage = bitmap
                    // Codes of 1 or below only show the error view. Above 1, a LOCKED_OUT session
                    // still advances, a 401 ends the flow with lastError set, and every such code
                    // calls registerFailure; for example, code 500 on a non-locked session shows
                    // the error and registers a failure.
                    if (error.code > 1) {
                        if (curSessionResult.status == FaceTecSessionStatus.LOCKED_OUT) {
                            viewModel.goToNextScreen()
                        } else if (error.code == 401) {
                            SessionState.lastError = error
                            Toast.makeText(hostActivity, error.message, Toast.LENGTH_LONG).show()
                            viewModel.finishEkyc()
                        }
                        registerFailure()
                    }
                }
            })
        }
    }

    /**
     * Receives the SDK initialization outcome and either configures the SDK UI and requests a
     * session token, or shows a message and ends the flow.
     */
    class SdkInitCallback(private val fragment: SelfieFragment) : FaceTecSDK.InitializeCallback() {
        override fun onCompletion(successful: Boolean) {
            Helpers.logDebug("initializeFaceTecSDKFromAutogeneratedConfig onCompletion : $successful")
            if (successful) {
                fragment.apply {
                    Helpers.logDebug("Initialization Successful.")
                    // The same UI configuration builds the normal, dynamic-dimming and low-light
                    // customizations; low light then gets a white frame border and black guidance
                    // and result-screen text.
                    FaceTecCustomizationBuilder.apply {
                        FaceTecSDK.setCustomization(buildCustomization(TrueID.configUI))

                        FaceTecSDK.setDynamicDimmingCustomization(
                            buildCustomization(
                                TrueID.configUI
                            )
                        )
                        val lowLightCustomization = buildCustomization(TrueID.configUI)
                        lowLightCustomization.frameCustomization.borderColor =
                            Color.parseColor("#FFFFFF")

                        val blackColor = Color.parseColor("#000000")
                        lowLightCustomization.guidanceCustomization.foregroundColor =
                            blackColor
                        lowLightCustomization.resultScreenCustomization.foregroundColor =
                            blackColor
                        FaceTecSDK.setLowLightCustomization(lowLightCustomization)
                        // Full-resolution audit trails are what handleSessionResult later decodes
                        // and uploads.
                        FaceTecSDK.setAuditTrailType(FaceTecAuditTrailType.FULL_RESOLUTION)
                    }
                    // The session token request starts 500 ms after setup.
                    Handler(Looper.getMainLooper()).postDelayed({
                        fetchSessionToken()
                    }, 500L)
                }

            } else {
                fragment.apply {
                    Helpers.logDebug(
                        "initializeFaceTecSDKFromAutogeneratedConfig onCompletion : " + getSdkStatusString()
                    )
                    // On failure the toast is posted at 500 ms and the flow finishes at 1000 ms.
                    Handler(Looper.getMainLooper()).postDelayed({
                        Toast.makeText(hostActivity, "Can not init Facetec", Toast.LENGTH_LONG).show()
                    }, 500)
                    Handler(Looper.getMainLooper()).postDelayed({
                        viewModel.finishEkyc()
                    }, 1000)
                }
            }
        }
    }

    /**
     * Requests an access token first, and only on success asks the face server's /session-token
     * endpoint for a session token, using the license key and SDK user-agent headers. The response
     * goes through SessionTokenCallback to TokenCallback, which builds the ZoomProcessor. Called
     * after SDK init, after an incomplete scan result and from the retake button.
     */
    fun fetchSessionToken() {
        val tokenListener = object : TrueIdClient.TokenListener {
            override fun onSuccess(response: String) {
                Helpers.logDebug("")
                val tokenCallback = TokenCallback(this@SelfieFragment)

                val getSessionTokenRequest: Request =
                    Request.Builder()
                        .header("X-Device-Key", TrueID.configInfo.zoomLicenseKey)
                        .header(
                            "User-Agent",
                            FaceTecSDK.createFaceTecAPIUserAgentString("")
                        )
                        .header(
                            "X-User-Agent",
                            FaceTecSDK.createFaceTecAPIUserAgentString("")
                        )
                        .url(FaceTecCustomizationBuilder.zoomServerBaseUrl + "/session-token")
                        .get()
                        .build()

                if (ApiClient.client == null) {
                    ApiClient.client = ApiClient.clientFactory.createBuilder("").build()
                }
                val client = ApiClient.client
                client?.newCall(getSessionTokenRequest)?.enqueue(SessionTokenCallback(tokenCallback))
            }

            override fun onError(error: TrueError) {
                // Without a token no session can start: the message shows and the flow ends with
                // the error.
                hideOverlayOnUi()
                SessionState.lastError = error
                Toast.makeText(hostActivity, error.message, Toast.LENGTH_LONG).show()
                viewModel.finishEkyc()
            }
        }
        TrueIdClient.api.withAccessToken(RequestIdTokenHandler(tokenListener))
    }

    companion object {
        /**
         * Clears the stored error and aborts the flow through the view model; used after the user
         * cancels the scan.
         */
        fun resetSessionAfterDelay(w: SelfieFragment) {
            SessionState.lastError = null
            w.viewModel.abort()
        }

        /**
         * Applies theme colors, spacing and the watermark to the bound views and registers the
         * step bar.
         */
        fun styleViews(binding: SelfieDetectionBinding, w: SelfieFragment) {
            with(binding) {
                with(w) {
                    val theme = ThemeHolder.theme
                    btnBack.setVectorPathColor(
                        hostActivity,
                        R.drawable.true_ic_close,
                        "close_color",
                        theme.closeColor
                    )
                    // The top padding includes the status bar height so the close icon sits below
                    // the status bar.
                    btnBack.setPadding(
                        theme.defaultSpacing,
                        getStatusBarHeight(),
                        theme.defaultSpacing,
                        theme.defaultSpacing
                    )
                    btnBack.setInvisible()
                    // The error view's position depends on detectFrame, which is known only after
                    // layout, so the listener removes itself first and runs once.
                    cardMaskView.viewTreeObserver.addOnGlobalLayoutListener(object :
                        ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            cardMaskView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            Helpers.logDebug("initializeFaceTecSDKFromAutogeneratedConfig onCompletion : ")
                            // The second argument is the frame's bottom plus default spacing; for
                            // example, a bottom of 600 with spacing 16 gives 616.
                            errorView.setMarginsAndLayout(
                                theme.defaultSpacing,
                                cardMaskView.detectFrame.bottom.toInt() + theme.defaultSpacing,
                                theme.defaultSpacing,
                                theme.smallSpacing
                            )
                            btnRetakePhoto.setMarginsAndLayout(
                                theme.defaultSpacing,
                                0,
                                theme.defaultSpacing,
                                theme.smallSpacing
                            )
                        }
                    })
                    titleTop.setTextColor(theme.titleColor)
                    cardMaskView.setMaskColor(theme.backgroundColor)
                    cardMaskView.setDashColor(theme.backgroundColor)
                    errorMessage.setTextColor(theme.textColor)
                    // The retake button's background and text color are assigned twice; the later
                    // filled drawable and textButtonColor are what remain.
                    btnRetakePhoto.background = createBorderDrawable()

                    btnRetakePhoto.setTextColor(theme.secondaryColor)
                    errorView.background = createFilledDrawable().apply {
                        // An alpha of 25 out of 255 leaves only a faint tint behind the error
                        // text.
                        alpha = 25
                    }

                    btnRetakePhoto.background = createFilledDrawable()

                    btnRetakePhoto.setTextColor(theme.textButtonColor)

                    // The white or dark watermark is picked from the background's darkness, and it
                    // is hidden entirely when watermarks are turned off.
                    icoWatermark.setImageResource(
                        if (theme.isDarkColor(theme.backgroundColor)) {
                            R.drawable.trueid_watermark_white
                        } else {
                            R.drawable.trueid_watermark_dark
                        }
                    )
                    if (!TrueID.isShowWatermark()) {
                        icoWatermark.setGone()
                    }
                    setupStepBar(progressBarLayout, "SELIFE")
                }
            }
        }

        fun resetSession(w: SelfieFragment) {
            SessionState.lastError = null
            w.viewModel.abort()
        }

        /**
         * Dismisses the alert, clears its shared reference, and resets the flow after 300 ms.
         */
        fun onCloseClicked(fragment: SelfieFragment, view: View) {
            val isShowing = DialogHolder.dialog?.isShowing == true
            if (isShowing && DialogHolder.dialog != null) {
                DialogHolder.dialog!!.dismiss()
            }
            DialogHolder.dialog = null
            Helpers.logDebug("FaceTecSessionStatus IN ZOOM :${fragment.curSessionResult.status} getSdkStatusString:${fragment.getSdkStatusString()}")
            Handler().postDelayed({
                resetSession(fragment)
            }, 300)
        }

        /**
         * Hides the error view and the clicked button, then requests a new session token so a
         * fresh scan can start while the SDK stays initialized.
         */
        fun onRetakeClicked(w: SelfieFragment, view: View) {
            with(w) {
                with(viewBinding!!) {
                    errorView.setInvisible()
                    view.setInvisible()
                    fetchSessionToken()
                }
            }
        }

    }


}
