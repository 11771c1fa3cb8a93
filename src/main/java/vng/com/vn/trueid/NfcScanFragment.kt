/*
 * Reads an identity card's chip over NFC, sends the chip data to the server, and stores the
 * returned personal details in SessionState. handleNfcIntent uses the MRZ fields in SessionState
 * to open the chip through CardReader and shows read progress in a bottom sheet. buildRequestBody
 * wraps the chip data with the id number, device id and, for long enough ocrSessionId values, the
 * QR content. sendNfcRequest picks its endpoint by whether an NFC listener is set up. The server
 * response goes to parseNfcResult, which ends either by completing that listener and closing the
 * activity or by advancing the view model. Whether the bottom sheet is attached decides if reads,
 * progress text and error text happen.
 */
package vng.com.vn.trueid

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.readcard.CardReader
import io.readcard.exception.CardReaderException
import io.readcard.model.CardReaderConfig
import org.json.JSONObject
import vng.com.vn.trueid.models.NfcInfo
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

class NfcScanFragment : BaseFragment() {
    /**
     * Highest NFC read progress reported so far
     */
    private var maxProgress = 0

    /**
     * Bottom sheet to present current NFC process
     */
    private val bottomSheet = NfcBottomSheet()

    /**
     * startScan also serves as the retry after a failed chip read, so each restart shows the
     * chip-scan error text while the sheet is attached.
     */
    override fun startScan() {
        super.startScan()
        hostActivity.runOnUiThread {
            showChipScanError()
        }
    }

    override fun restartScan() {
        startScan()
    }

    /**
     * The base call's return value is dropped, and only the map built here is sent. Example: a
     * 25-character ocrSessionId adds qrcode_info {raw_content: that string}, while 20 characters
     * or fewer, empty or null leaves the key out. With no person, id_number is "".
     */
    override fun buildRequestBody(extras: Map<String, Any>): Map<String, Any> {
        super.buildRequestBody(extras)
        Helpers.logDebug("initDataNFC initDataNFC initDataNFC")

        val jsonObject = HashMap<String, Any>()
        if (!SessionState.ocrSessionId.isNullOrEmpty()) {
            if (SessionState.ocrSessionId!!.length > 20) {
             val   jsonString = SessionState.ocrSessionId.toString()
                jsonObject["qrcode_info"] = mapOf("raw_content" to jsonString)
            }
        }
        jsonObject["id_number"] = SessionState.person?.idNumber ?: ""
        jsonObject["nfc_data"] = extras
        jsonObject["device_id"] = Helpers.deviceId
        return jsonObject

    }

    override fun sendNfcRequest(reportMap: Map<String, Any>) {
        super.sendNfcRequest(reportMap)
        // With an NFC listener, the verify endpoint is used, and an error is stored in lastError
        // before the flow advances. On success, parseNfcResult itself completes the listener.
        if (TrueID.isInitNFCListener()) {
            TrueIdClient.api.requestWithToken(
                TrueID.configInfo.configEndPoint.nfcqrverify,
                reportMap,
                ApiCallbackAdapter(object : TrueIdClient.JsonListener {
                    override fun onJson(json: JSONObject) {
                        dismissDialogOnUi()
                        parseNfcResult(json)
                    }

                    override fun onError(error: TrueError) {
                        dismissDialogOnUi()
                        dismissBottomSheet()
                        SessionState.lastError =error
                        viewModel.goToNextScreen()
                    }
                }))

        } else {
        TrueIdClient.api.requestWithToken(TrueID.configInfo.configEndPoint.nfcrar, reportMap, ApiCallbackAdapter(object :
            TrueIdClient.JsonListener {
            // parseNfcResult already calls goToNextScreen in its finally block, before
            // onVerifySuccess and the dismiss calls here run.
            override fun onJson(json: JSONObject) {
                parseNfcResult(json)
                onVerifySuccess()
                dismissDialogOnUi()
                dismissBottomSheet()



            }

            override fun onError(error: TrueError) {
                onApiError(error)
            }
        }))
    }}

    override fun dismissBottomSheet() {
        Helpers.logDebug("dismissBottomSheet")
        // Dismisses only when the sheet is attached, so the repeated calls from the response paths
        // do nothing once the sheet is gone.
        bottomSheet.apply {
            if (isAdded) {
                dismiss()
            }
        }
    }

    /**
     * Handles the NFC intent and scans NFC data using a card reader.
     *
     * @param intent The NFC intent containing the NFC tag.
     * @return A map containing the NFC data read from the card, or null if the card could not be read.
     */
    override fun handleNfcIntent(intent: Intent): Map<String, Any>? {
        super.handleNfcIntent(intent)
        val extras = intent.extras
        // Throws when the intent has no extras, and this happens before the sheet check.
        val tag = extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)
        // Taps made while the sheet is not attached are dropped and give null.
        if (!bottomSheet.isAdded) return null
        // MRZ information
        val documentNumber = SessionState.mrzInfo!!.documentNumber
        val dateOfBirth = SessionState.mrzInfo!!.dateOfBirth
        val dateOfExpiry = SessionState.mrzInfo!!.dateOfExpiry
        if (documentNumber.isNullOrEmpty() ||
            dateOfExpiry.isNullOrEmpty() ||
            dateOfBirth.isNullOrEmpty()
        ) return null
        try {
            // Config
            val config = CardReaderConfig()
            config.isReadSodData = true
            config.isReadDg1Data = true
            config.isReadDg2Data = true
            config.isReadDg13Data = true
            config.isReadDg14Data = true

            val cardReader = CardReader(hostActivity)
            // The reader reports progress through setProgress. A null result ends the read with
            // null.
            val result = cardReader.readCard(
                IsoDep.get(tag), documentNumber, dateOfBirth, dateOfExpiry,
                { progress: Int -> setProgress(progress) }, config
            ) ?: return null
            return mapOf(
                "com" to "",
                "sod" to result.sodData,
                "dg1" to result.dg1Data,
                "dg2" to result.dg2Data,
                "dg13" to result.dg13Data,
                "dg14" to result.dg14Data,
                "dg15" to ""
            )
        } catch (e: CardReaderException) {
            e.printStackTrace()
            startScan()
            return null
        }
    }


    /**
     * Moves to the UI thread before touching sheet views, because the reader callback is not bound
     * to it.
     */
    private fun setProgress(progress: Int) {
        if (progress > maxProgress) maxProgress = progress
        hostActivity.runOnUiThread {
            updateProgressText(progress)
        }
    }

    override fun isSheetShowing(): Boolean = (bottomSheet.isAdded && bottomSheet.isVisible)

    override fun showSheet() {
        super.showSheet()
        // The early return keeps a single sheet and a single lifecycle observer. Making it
        // non-cancelable stops the user from dismissing it with back or an outside tap.
        if (bottomSheet.isAdded) return
        bottomSheet.isCancelable = false
        bottomSheet.show(parentFragmentManager, "ModalBottomSheet")
        bottomSheet.lifecycle.addObserver(LifecycleEventObserver { owner, event ->
            onLifecycleEvent(
                owner,
                event
            )
        })
    }



    private fun showChipScanError() {
        if (bottomSheet.isAdded) bottomSheet.showError(Helpers.resources.getString(R.string.true_id_error_scan_chip))
    }

    private fun updateProgressText(i: Int) {
        if (bottomSheet.isAdded) {
            var text =
                Helpers.resources.getString(R.string.true_nfc_authenticating_with_id)
            // Example: 5 shows the authenticating text, while 42 shows the reading text followed
            // by "42%".
            if (i > 10) text =
                Helpers.resources.getString(R.string.true_id_nfc_reading) + " $i%"
            bottomSheet.showScanning(text)
        }

    }

    private fun enableTryButton() {
        ViewUtils.makeVisible(viewBinding.btnTry)
    }

    private fun onLifecycleEvent(owner: LifecycleOwner, event: Lifecycle.Event) {
        // nfcInfo is cleared and the retry button shown whenever the sheet is destroyed, including
        // after dismissBottomSheet.
        if (event == Lifecycle.Event.ON_DESTROY) {
            SessionState.nfcInfo = null
            hostActivity.runOnUiThread { enableTryButton() }
        }
    }

    /**
     * Parses the NFC result from a JSON object and updates the session state.
     *
     * @param json The JSON object containing the NFC result.
     */
    private fun parseNfcResult(json: JSONObject) {
        // This error stays set even after a successful parse. It is cleared only when the flow
        // goes through goToNextScreen.
        SessionState.lastError = TrueError(1)

        try {
            // Get attributes from the JSON object
            val attributes = json.getJSONObject("attributes")
            // Every field except the image uses getString, so a missing key jumps to the catch and
            // leaves nfcInfo as it was. The image becomes null when it is absent or empty.
            val fullName = attributes.getString("nfc_full_name")
            val mrz = attributes.getString("nfc_mrz")
            val birthPlace = attributes.getString("nfc_features")
            val fatherName = attributes.getString("nfc_father_name")
            val originPlace = attributes.getString("nfc_origin")
            val issuedDate = attributes.getString("nfc_given_date")
            val oldId = attributes.getString("nfc_old_idnumber")
            val address = attributes.getString("nfc_address")
            val id = attributes.getString("nfc_idnumber")
            val ethnic = attributes.getString("nfc_ethnic")
            val gender = attributes.getString("nfc_gender")
            val motherName = attributes.getString("nfc_mother_name")
            val expiryDate = attributes.getString("nfc_duedate")
            val nationality = attributes.getString("nfc_nationality")
            val partnerName = attributes.getString("nfc_partner_name")
            val religion = attributes.getString("nfc_religion")
            val image =
                if (attributes.has("nfc_image") && !attributes.getString("nfc_image")
                        .isNullOrEmpty()
                ) attributes.getString("nfc_image") else null
            val dateOfBirth = attributes.getString("nfc_date_of_birth")

            // Create NfcInfo object
            SessionState.nfcInfo = NfcInfo(
                mrz,
                id,
                dateOfBirth,
                issuedDate,
                oldId,
                fullName,
                gender,
                nationality,
                ethnic,
                religion,
                originPlace,
                address,
                birthPlace,
                expiryDate, fatherName, motherName, partnerName, image
            )
        }  catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // dialog hide
            dismissBottomSheet()

            // The finally block runs on success and on parse failure alike, so the flow always
            // moves on, either by closing the activity or by going to the next screen.
            if (TrueID.isInitNFCListener()) {
                TrueID.nfcListener?.completion(SessionState.buildNfcResult())
                hostActivity.finish()
            } else viewModel.goToNextScreen()
        }

    }







}
