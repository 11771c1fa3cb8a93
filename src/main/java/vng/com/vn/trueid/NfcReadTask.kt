/*
 * Runs one NFC read by logging and then returning the reader fragment's readNfcData result for the
 * intent.
 */
package vng.com.vn.trueid

import android.content.Intent
import vng.com.vn.trueid.utils.Helpers

class NfcReadTask(
    private val reader: BaseFragment,
    private val intent: Intent
) {
    fun read(): MutableMap<String, Any>? {
        Helpers.logDebug("NFC readNfcJob readTask")
        return reader.readNfcData(intent)
    }
}
