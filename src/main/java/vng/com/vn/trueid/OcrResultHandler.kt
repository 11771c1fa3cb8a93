/*
 * Delivers OCR results to an OcrInfoFragment. On success, it stores the person in SessionState and
 * in the fragment, then displays it. On both success and failure it closes the shared loading
 * dialog and clears the reference to it; on failure the fragment is left as it was.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.Person
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

internal class OcrResultHandler(private val fragment: OcrInfoFragment) : TrueIdClient.PersonListener {
    override fun onPerson(person: Person) {
        Helpers.logDebug("GET OCR SUCCESS")
        SessionState.person = person.copy()
        fragment.personLocal = person.copy()
        fragment.displayPerson(fragment.personLocal)
        if (LoadingDialogUtil.dialog?.isShowing == true) LoadingDialogUtil.dialog?.dismiss()
        LoadingDialogUtil.dialog = null
    }

    override fun onError(error: TrueError) {
        Helpers.logDebug("GET OCR FAILED")
        if (LoadingDialogUtil.dialog?.isShowing == true) LoadingDialogUtil.dialog?.dismiss()
        LoadingDialogUtil.dialog = null
    }
}
