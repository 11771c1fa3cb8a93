/*
 * On an OCR success it dismisses the scanner's dialog and stores a copy of the person. It then
 * rejects any ID number that is not 12 characters long. Otherwise it builds MRZ info from the
 * derived document number, birth date and expiry, and then notifies the scanner.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.Person
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

/**
 * Turns an OCR result into MRZ keys for the chip read, using the ID number in place of a scanned
 * MRZ.
 */
class OcrToMrzCallback(private val scanner: BaseFragment) : TrueIdClient.PersonListener {
    override fun onPerson(person: Person) {
        Helpers.logDebug("GET OCR SUCCESS")
        // Both the success and error paths dismiss the dialog first, before any check can end the
        // flow.
        scanner.dismissDialogOnUi()

        // The copy is stored before the length check, so it is kept even when that check fails.
        SessionState.person = person.copy()
            // Only a 12-character ID number is accepted. Any other length records error 101 and
            // ends the flow with null.
            if (person.idNumber.length != 12) {
                SessionState.lastError = TrueError(101, "NFC error")
                // lastError is recorded first, so it is already set when finishEkyc receives null.
                scanner.viewModel.finishEkyc(null)
                return
            }
            // The last nine characters, e.g. "001234567890" gives "234567890".
            val documentNumber = person.idNumber.substring(3, 12)
            // Slashes are stripped first, e.g. "01/02/2030" becomes "01022030".
            val expiryDate = formatToShortDate(
                person.dueDate.replace(
                    "/",
                    ""
                )
            )
            // The birth date gets the same slash stripping, e.g. "15/06/1990" becomes "15061990"
            // before formatToShortDate.
            val dateOfBirthDay = formatToShortDate(
                person.dob.replace(
                    "/",
                    ""
                )
            )

            Helpers.logDebug("documentNumber $documentNumber")
            Helpers.logDebug("dateOfBirthDay $dateOfBirthDay")
            Helpers.logDebug("expiryDate $expiryDate")


            // buildMrzInfo can return null, and onMrzInfoReady is still called.
            SessionState.mrzInfo = Helpers.buildMrzInfo(documentNumber, dateOfBirthDay, expiryDate)
            // Runs only after SessionState.mrzInfo is assigned, so the scanner is notified once
            // this attempt's keys are stored.
            scanner.onMrzInfoReady()
    }

    /**
     * Only the dialog is dismissed; no error or session state is recorded.
     */
    override fun onError(error: TrueError) {
        Helpers.logDebug("GET OCR FAILED")
        scanner.dismissDialogOnUi()
    }
}
