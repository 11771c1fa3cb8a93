/*
 * Runs the NFC reading screen's lifecycle. A scan starts when the view is created, the reader is
 * enabled in onResume and disabled in onPause, and tags arriving through onNewIntent go to
 * SubmitDataJob. startScan either first gets MRZ keys through a front-ID OCR scan, which later
 * leads to onMrzInfoReady, or shows the sheet at once. The sheet and request hooks are empty here.
 * readNfcData, encryptData and submitData are the steps from a tag's data groups to
 * sendNfcRequest, and onApiError either ends the flow or offers a retry, depending on the error
 * code.
 */
package vng.com.vn.trueid

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vng.com.vn.trueid.models.TrueError

/**
 * The chip-reading screen. While resumed it takes the ISO-DEP tags the phone touches (NFC
 * foreground dispatch), reads each one with SubmitDataJob and sends what was read; a subclass
 * reads the card, builds the request and shows the progress sheet.
 */
open class BaseFragment : BaseVerifyFragment() {
    /**
     * Set in onCreateView and read by onViewCreated and onApiError, so it must not be touched
     * before the view is created.
     */
    lateinit var viewBinding: TrueidFragmentNfcBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = TrueidFragmentNfcBinding.inflate(inflater, container, false)
        viewBinding.btnBack.setOnClickListener { viewModel.abort() }
        // Try again hides itself before rescanning, and onApiError shows it again for error codes
        // of 400 or below.
        viewBinding.btnTry.setOnClickListener {
            it.setGone()
            startScan()
        }
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewBinding.btnBack.setVectorPathColor(hostActivity, R.drawable.true_ic_close, "close_color", ThemeHolder.theme.closeColor)
        viewBinding.titleTop.setTextColor(ThemeHolder.theme.textColor)
        viewBinding.btnTry.background = createFilledDrawable()
        viewBinding.btnTry.setTextColor(ThemeHolder.theme.textButtonColor)
        // The first scan starts as soon as the view exists, before onResume enables the reader, so
        // tags only arrive after that.
        startScan()
    }

    override fun onResume() {
        super.onResume()
        // Foreground dispatch only works while the activity is in the foreground, so it is tied to
        // onResume and onPause.
        startReader()
    }

    override fun onPause() {
        // Disabled before super.onPause, while the activity is still in the foreground, as
        // foreground dispatch requires.
        stopReader()
        super.onPause()
    }

    /**
     * A tag the phone touched: read and sent off the main thread by SubmitDataJob.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Each tag intent starts its own job, so two touches in a row give two jobs.
        CoroutineScope(Dispatchers.Main).launch { SubmitDataJob(this@BaseFragment, intent).run() }
    }

    open fun startReader() {
        // A phone without NFC gives a null adapter, and the reader then stays off without any
        // error.
        val adapter = NfcAdapter.getDefaultAdapter(hostActivity) ?: return
        // With SINGLE_TOP the tag intent is delivered to the running host activity through
        // onNewIntent instead of starting a new one.
        val intent = Intent(hostActivity, hostActivity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // From Android 12 a PendingIntent must declare its mutability, and it is mutable here so
        // the system can add the tag extras.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Only ACTION_TECH_DISCOVERED intents for tags that offer IsoDep are delivered.
        adapter.enableForegroundDispatch(
            hostActivity,
            PendingIntent.getActivity(hostActivity, 0, intent, flags),
            arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)),
            arrayOf(arrayOf(IsoDep::class.java.name))
        )
    }

    open fun stopReader() {
        // Does nothing when there is no adapter.
        NfcAdapter.getDefaultAdapter(hostActivity)?.disableForegroundDispatch(hostActivity)
    }

    /**
     * Restarting reruns only the scan, and foreground dispatch is left as it is.
     */
    open fun restartReader() {
        restartScan()
    }

    /**
     * Shows the sheet that asks for the card. Without MRZ keys from an earlier step they are made
     * from the card's OCR first (OcrToMrzCallback, then onMrzInfoReady).
     */
    open fun startScan() {
        // Posted to the UI thread, so the method can be called from any thread.
        hostActivity.runOnUiThread {
            if (SessionState.mrzInfo == null) {
                LoadingDialogUtil.showProgressDialog(hostActivity)
                TrueIdClient.api.scanFrontId(OcrToMrzCallback(this))
            } else {
                showSheet()
            }
        }
    }

    open fun restartScan() {
        startScan()
    }

    /**
     * Posts to the UI thread, so it can be called from the OCR callback's thread.
     */
    fun onMrzInfoReady() {
        hostActivity.runOnUiThread { showSheet() }
    }

    /**
     * The base hooks show nothing, report no sheet as showing and dismiss nothing.
     */
    open fun showSheet() {}

    open fun isSheetShowing(): Boolean = false

    open fun dismissBottomSheet() {}

    /**
     * The data groups read from the tag in the intent, or null when nothing was read.
     */
    open fun handleNfcIntent(intent: Intent): Map<String, Any>? = null

    /**
     * Returns a new mutable map of the groups, so later steps can add to it; it is null when
     * handleNfcIntent read nothing.
     */
    fun readNfcData(intent: Intent): MutableMap<String, Any>? = handleNfcIntent(intent)?.toMutableMap()

    /**
     * By default the body is the read data unchanged, and subclasses may override this to shape
     * the request.
     */
    open fun buildRequestBody(extras: Map<String, Any>): Map<String, Any> = extras

    /**
     * The request body for what was read; it is sent as it is built.
     */
    fun encryptData(data: MutableMap<String, Any>): Map<String, Any> = buildRequestBody(data)

    fun submitData(body: Map<String, Any>) {
        // onApiError dismisses this dialog on failure.
        LoadingDialogUtil.showProgressDialog(hostActivity)
        sendNfcRequest(body)
    }

    /**
     * Empty here, so the base class shows the progress dialog but sends nothing.
     */
    open fun sendNfcRequest(reportMap: Map<String, Any>) {}

    open fun onVerifySuccess() {
        // After a success the reader is stopped, so further touches deliver no more tags.
        stopReader()
    }

    /**
     * A failed request: codes above 400 end the flow with the error, others leave Try again.
     */
    open fun onApiError(error: TrueError) {
        dismissDialogOnUi()
        dismissBottomSheet()
        // The error is stored before finishEkyc runs, so it is already in SessionState when the
        // flow ends. For example, 401 ends the flow while 400 keeps the screen open with Try
        // again.
        SessionState.lastError = error
        if (error.code > 400) {
            viewModel.finishEkyc(null)
        } else {
            hostActivity.runOnUiThread { viewBinding.btnTry.setVisible() }
        }
    }
}
