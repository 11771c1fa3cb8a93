/*
 * Runs the final KYC check by building an ekyc request from scanned and OCR data, sending it, and
 * turning the JSON reply into a VerificationResult. startVerification chooses how the OCR step is
 * recorded and, when a Person is given, goes through prepareLivenessRecord to submitVerification,
 * which posts the request. EkycResultListener handles the reply by storing the result code and
 * converted map, applying NFC status, decision, face matching and liveness, then calling the
 * listener, the handler and closing the loading dialog. Everything shares the mutable
 * verificationResult and record fields of this singleton, so startVerification has to reset the
 * result before a submission.
 */
package vng.com.vn.trueid

import com.google.gson.Gson
import org.json.JSONObject
import vng.com.vn.trueid.models.CheckingRecord
import vng.com.vn.trueid.models.Decision
import vng.com.vn.trueid.models.DetectionType
import vng.com.vn.trueid.models.FaceMatching
import vng.com.vn.trueid.models.NFCStatus
import vng.com.vn.trueid.models.NfcInfo
import vng.com.vn.trueid.models.Person
import vng.com.vn.trueid.models.RawImage
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.utils.Helpers
import java.util.Locale

/**
 * Drives the KYC verification step. Holds transient state (OCR / liveness / ID check
 * records), builds the ekyc API request body, applies the response to [VerificationResult],
 * and dispatches to the registered [ScanListener] / completion handler.
 */
object VerificationFlow {

  /**
   * Alias through which EkycResultListener reaches applyNfcResult.
   */
  val steps = VerificationSteps

  // ── State ──────────────────────────────────────────────────────────────────

  var verificationResult: VerificationResult = SessionState.buildResult()

  /**
   * Set by startVerification and told of completion or errors by submitVerification and
   * EkycResultListener.
   */
  var listener: ScanListener? = null
  /**
   * Filled during a run and read by submitVerification when it builds the record list and the
   * fallback error message.
   */
  var ocrRecord: CheckingRecord? = null
  var livenessRecord: CheckingRecord? = null
  var idRecord: CheckingRecord? = null

  object VerificationSteps {
    /**
     * Turns the front NFC flags into nfcStatus. It first clears nfcInfo and stores IGNORED, so any
     * early return leaves that state. Absent flags count as 0. For example, tampered 1 and
     * decoding 0 gives FAKE_DETECTED, decoding 1 gives DECRYPTION_FAILED whatever tampered is, and
     * tampered 2 with decoding 0 gives IGNORED.
     */
    fun applyNfcResult(json: JSONObject) {
      val FIELD_NFC_TAMPERED_STATUS = "nfc_tampered_status"
      val FIELD_NFC_DECODING_STATUS = "nfc_decoding_status"
      var nfcStatus: NFCStatus
      verificationResult.nfcInfo = null
      nfcStatus = NFCStatus.IGNORED
      verificationResult.nfcStatus = nfcStatus.state

      // A reply without kyc_result or front ends in the outer catch, which returns with IGNORED
      // already stored.
      try {
        val kycResult = json.getJSONObject("kyc_result")
        val frontresult = kycResult.getJSONObject("front")

        val isFake = if (frontresult.has(FIELD_NFC_TAMPERED_STATUS))
          frontresult.getInt(FIELD_NFC_TAMPERED_STATUS) else 0
        val isError = if (frontresult.has(FIELD_NFC_DECODING_STATUS))
          frontresult.getInt(FIELD_NFC_DECODING_STATUS) else 0

        if (isFake != 0 || isError != 0) {
          nfcStatus = if (isError == 1) {
            NFCStatus.DECRYPTION_FAILED
          } else if (isFake == 1) {
            NFCStatus.FAKE_DETECTED
          } else {
            NFCStatus.IGNORED
          }
        } else {
          // Each nfc_* field is read with getString, so one missing key throws and the status
          // falls back to IGNORED with no partial NfcInfo.
          try {
            val nfcInfo = NfcInfo(
              mrz = frontresult.getString("nfc_mrz"),
              cardNumber = frontresult.getString("nfc_idnumber"),
              dateOfBirth = frontresult.getString("nfc_date_of_birth"),
              issueDate = frontresult.getString("nfc_given_date"),
              previousNumber = frontresult.getString("nfc_old_idnumber"),
              name = frontresult.getString("nfc_full_name"),
              sex = frontresult.getString("nfc_gender"),
              nationality = frontresult.getString("nfc_nationality"),
              nation = frontresult.getString("nfc_ethnic"),
              religion = frontresult.getString("nfc_religion"),
              hometown = frontresult.getString("nfc_origin"),
              address = frontresult.getString("nfc_address"),
              character = frontresult.getString("nfc_features"),
              expiredDate = frontresult.getString("nfc_duedate"),
              fatherName = frontresult.getString("nfc_father_name"),
              motherName = frontresult.getString("nfc_mother_name"),
              faceImage = frontresult.getString("nfc_image")
            )
            verificationResult.nfcInfo = nfcInfo
            verificationResult.nfcStatus = NFCStatus.SUCCESS.state
            // Returning here keeps the final write below from replacing SUCCESS with the local
            // status, which is still IGNORED.
            return
          } catch (e: Exception) {
            e.printStackTrace()
            verificationResult.nfcInfo = null
            nfcStatus = NFCStatus.IGNORED
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
        return
      }

      try {
        verificationResult.nfcStatus = nfcStatus.state
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }



    /**
     * Has three paths. A given person counts as a passed OCR step and goes on to liveness and
     * submission. With a document number it only starts a front scan through OcrScanCallback. With
     * neither it records a failed OCR step and submits with idInfo unset, so the listener gets the
     * no-data message as an error.
     */
    fun startVerification(listener: ScanListener, person: Person?) {
      VerificationFlow.listener = listener
      // Each verification starts from a fresh result, so nothing of an earlier session is sent or
      // handed back.
      verificationResult = VerificationResult(livenessCheck = null, nfcInfo = null)
      if (person != null) {
        verificationResult.rawImage = RawImage(
          front = SessionState.faceImage,
          back = SessionState.documentImage,
          selfie = SessionState.portraitImage
        )
        verificationResult.idInfo = person
        ocrRecord = CheckingRecord(
          name = Helpers.getString(R.string.true_ocr_scan),
          message = Helpers.getString(R.string.true_success),
          type = DetectionType.ocrScan,
          status = true
        )
        prepareLivenessRecord()
      } else if (SessionState.documentNumber != null) {
        TrueIdClient.api.scanFrontId(OcrScanCallback())
      } else {
        ocrRecord = CheckingRecord(
          name = Helpers.getString(R.string.true_ocr_scan),
          message = Helpers.getString(R.string.true_no_data),
          type = DetectionType.ocrScan,
          status = false
        )
        submitVerification(NoOpCardHandler)
      }
    }

    /**
     * The status comes from SessionState.livenessPassed, and submitVerification sends it as
     * liveness_status.
     */
    fun prepareLivenessRecord() {
      livenessRecord = CheckingRecord(
        name = Helpers.getString(R.string.true_liveness_detection),
        message = Helpers.getString(R.string.true_success),
        type = DetectionType.livenessDetection,
        status = SessionState.livenessPassed
      )
      submitVerification(NoOpCardHandler2)
    }

    /**
     * Builds the ekyc body and posts it. The given function reaches EkycResultListener, which
     * calls it after the reply or an error. livenessStatus is false when no liveness record
     * exists.
     */
    fun submitVerification(function: (VerificationResult) -> Any) {
      val records = mutableListOf<CheckingRecord>()
      ocrRecord?.let { records.add(it) }
      val livenessStatus = livenessRecord?.let { record ->
        records.add(record)
        record.status
      } ?: false
      // A fresh idVerification record with status true is made on every call.
      idRecord = CheckingRecord(
        name = "idVerification",
        message = "",
        type = DetectionType.idVerification,
        status = true
      )
      records.add(idRecord!!)
      verificationResult.rawImage = RawImage(
        front = SessionState.faceImage,
        back = SessionState.documentImage,
        selfie = SessionState.portraitImage
      )
      // The request is sent only when idInfo is set; otherwise the listener gets the failed OCR
      // step's message as an error.
      verificationResult.idInfo?.let { person ->
        var params: Map<String, Any> = mapOf("id_number" to person.idNumber,
          "full_name" to person.fullname,
          "liveness_status" to livenessStatus,
          "zoom_session_id" to (SessionState.sessionId ?: ""),
          "liveness_strategy" to SessionState.livenessMode.ordinal.toString(),
          "pull_ekyc_result" to 1,
          "dob" to person.dob
        ) + (SessionState.ocrSessionId?.takeIf { it.isNotEmpty() }?.let { mapOf("eid_qr_text" to it) } ?: emptyMap())
        Helpers.logDebug("it 1: $params")
        Helpers.logDebug("person 1: $person")
        // Map plus keeps the right-hand value for a repeated key, so the scanned person's
        // id_number, dob, full_name, address and given_date replace the OCR ones. For example, OCR
        // id_number A and scanned B send B.
        SessionState.person?.let { scanned ->
          // Values read from the scanned document take precedence over the OCR ones
          val merged = params +
            mapOf("id_number" to scanned.idNumber) +
            mapOf("dob" to normalizeDate(scanned.dob)) +
            mapOf("given_date" to normalizeDate(scanned.doi)) +
            mapOf("address" to scanned.address) +
            mapOf("full_name" to scanned.fullname)
          // Whether gender is sent depends on the OCR person's gender, but the value is taken from
          // the scanned one. Male gives 1, female gives 2 (case-insensitive), and anything else
          // gives 0.
          params = if (person.gender.uppercase(Locale.getDefault()) != "UNKNOWN") {
            val gender = when {
              scanned.gender.lowercase(Locale.getDefault()) == "male" -> 1
              scanned.gender.lowercase(Locale.getDefault()) == "female" -> 2
              else -> 0
            }
            merged + mapOf("gender" to gender)
          } else {
            merged
          }
          Helpers.logDebug("person 2: $scanned")
        }
        Helpers.logDebug("body 2: $params")
        params = params + (SessionState.ocrSessionId?.takeIf { it.isNotEmpty() }?.let { mapOf("eid_qr_text" to it) } ?: emptyMap())
        // The reply goes through ApiCallbackAdapter to an EkycResultListener carrying the caller's
        // handler.
        TrueIdClient.api.requestWithToken(
          endpoint = TrueID.configInfo.configEndPoint.complete,
          params = params,
          listener = ApiCallbackAdapter(EkycResultListener(function))
        )
      } ?: listener?.onError(TrueError(-1, ocrRecord?.message ?: ""))
    }
  }

  /**
   * Applies the ekyc reply to the shared verificationResult and then calls the listener and the
   * handler.
   */
  class EkycResultListener(
    private val resultHandler: ((VerificationResult) -> Any)
  ) : TrueIdClient.JsonListener {

    /**
     * Only result 1 clears the error message and sets lastError to Success, and other codes leave
     * them as they were. If reading the result or the map throws, ekycResult becomes empty and NFC
     * is not applied. The finally block still runs complete, so the listener gets onCompletion
     * even then.
     */
    override fun onJson(result: JSONObject) {
      var ekycResult: Map<String, Any> = mapOf()
      val gson = Gson()
      try {
        var res = result.getInt("result");
        verificationResult.code = res
        if(res == 1){
          verificationResult.errorMesssage = ""
          SessionState.lastError = TrueError.Success
        }
        ekycResult = if (result != JSONObject.NULL) { JsonConverters.convertObject(result) } else { HashMap<String, Any>() }
        verificationResult.ekycResult = ekycResult

        steps.applyNfcResult(result)

      } catch (e: Exception) {
        e.printStackTrace()
        verificationResult.ekycResult = hashMapOf()
      } finally {
        this.complete(gson, result)
      }
    }

    /**
     * Clears ekycResult and calls the handler before the listener's onError, then closes the
     * dialog the same way complete does.
     */
    override fun onError(error: TrueError) {
      verificationResult.ekycResult = hashMapOf()
      resultHandler.invoke(verificationResult)
      listener?.onError(error)
      LoadingDialogUtil.dialog?.let { dialog ->
        if (dialog.isShowing) { dialog.dismiss() }
      }
      LoadingDialogUtil.dialog = null
    }

    /**
     * Order matters here. Decision, face matching and liveness are filled in first, then idInfo,
     * and only after that are the listener and the handler called, so both see the finished
     * result.
     */
    private fun complete(gson: Gson, result: JSONObject) {
      verificationResult.clientID = TrueID.configInfo.appId
      verificationResult.requestId = TrueIdClient.api.requestId
      this.applyDecision(gson, result)
      // A reply without kyc_result, such as an error result, skips the compare part.
      if (result.optJSONObject("kyc_result")?.has("compare") == true && !result.getJSONObject("kyc_result").isNull("compare")) {
        try {
          verificationResult.faceMatching = gson.fromJson(
            result.getJSONObject("kyc_result").getJSONObject("compare").toString(),
            FaceMatching::class.java
          )
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
      // A missing complete object or liveness_status makes livenessCheck false, not null.
      try {
        verificationResult.livenessCheck = result.getJSONObject("kyc_result")
          .getJSONObject("complete")
          .getBoolean("liveness_status")
      } catch (e: Exception) {
        e.printStackTrace()
        verificationResult.livenessCheck = false
      }
      // The scanned person replaces the OCR person in what the caller gets back.
      if (SessionState.person != null) {
        verificationResult.idInfo = SessionState.person
      }
      listener?.onCompletion(verificationResult)
      resultHandler.invoke(verificationResult)
      LoadingDialogUtil.dialog?.let { dialog ->
        if (dialog.isShowing) { dialog.dismiss() }
      }
      LoadingDialogUtil.dialog = null
    }

    /**
     * Sets decision from kyc_result.decision through Gson and logs a parse failure, which leaves
     * the earlier decision in place until the fallback below.
     */
    private fun applyDecision(gson: Gson, result: JSONObject) {
      try {
        verificationResult.decision = gson.fromJson(
          result.getJSONObject("kyc_result").getJSONObject("decision").toString(),
          Decision::class.java
        )
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        // Fall back to reading the raw decision fields when Gson yields nothing usable; a reply
        // without a decision object leaves it unset.
        val jsonObject = result.optJSONObject("kyc_result")?.optJSONObject("decision")
        if (verificationResult.decision?.decision.isNullOrEmpty() && jsonObject != null) {
          verificationResult.decision = Decision(
            code = jsonObject.getInt("code"),
            decision = jsonObject.getString("decision")
          )
        }
      }
    }
  }
}
