/*
 * Receives the OCR outcome and records it in VerificationFlow. On success it attaches the person
 * and the SessionState images to the shared verification result. On failure it stores the error
 * message. Either way it writes an OCR CheckingRecord and then calls prepareLivenessRecord, so the
 * flow goes on to liveness whether or not OCR passed.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.CheckingRecord
import vng.com.vn.trueid.models.DetectionType
import vng.com.vn.trueid.models.Person
import vng.com.vn.trueid.models.RawImage
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.utils.Helpers

class OcrScanCallback : TrueIdClient.PersonListener {
    override fun onPerson(person: Person) {

        Helpers.logDebug("ScanActivity OCR SUCCESS")
        val result: VerificationResult = VerificationFlow.verificationResult
        // The images are read from SessionState when this callback runs, so any image not yet
        // stored there is recorded as null.
        val rawImageInfo = RawImage(
            SessionState.faceImage,
            SessionState.documentImage,
            SessionState.portraitImage
        )
        result.rawImage = rawImageInfo
        result.idInfo = person
        VerificationFlow.ocrRecord =
            CheckingRecord(
                Helpers.getString(R.string.true_ocr_scan),
                Helpers.getString(R.string.true_success),
                DetectionType.ocrScan,
                true
            )
        VerificationFlow.steps.prepareLivenessRecord()
    }

    override fun onError(error: TrueError) {
        Helpers.logDebug("ScanActivity OCR FAILED")
        VerificationFlow.ocrRecord =
            CheckingRecord(
                Helpers.getString(R.string.true_ocr_scan),
                error.message,
                DetectionType.ocrScan,
                false
            )
        VerificationFlow.steps.prepareLivenessRecord()
    }
}
