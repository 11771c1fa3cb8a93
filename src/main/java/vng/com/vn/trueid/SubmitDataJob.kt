/*
 * Reads NFC data off the main thread. A null or empty result restarts the reader, and any other
 * result is encrypted and sent, but only while the session holds no NFC info.
 */
package vng.com.vn.trueid

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vng.com.vn.trueid.utils.Helpers

class SubmitDataJob(
    private val reader: BaseFragment,
    private val intent: Intent
) {
    suspend fun run() {
        // withContext suspends the caller while the read runs on the IO pool, then hands back its
        // map.
        val encryptedData = withContext(Dispatchers.IO) {
            val task = NfcReadTask(reader, intent)
            task.read()
        }?.takeUnless { it.isEmpty() } ?: kotlin.run {
            // nothing was read: restart the reader
            Helpers.logError("encryptedData.isNullOrEmpty()")
            // The reader is stopped, restarted and then started, in that order, before the job
            // returns without submitting.
            reader.stopReader()
            Helpers.logError("restart Reader")
            reader.restartReader()
            reader.startReader()
            return
        }
        val body = reader.encryptData(encryptedData)
        // Data is submitted only when nfcInfo is still null. Otherwise the job only logs.
        if (SessionState.nfcInfo == null) {
            Helpers.logDebug("submitDataToSever submitDataToSever")
            reader.submitData(body)
        } else {
            Helpers.logDebug("submitDataToSever body == null")
        }
    }
}
