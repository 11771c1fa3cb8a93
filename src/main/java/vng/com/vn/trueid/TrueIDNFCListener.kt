/*
 * Callback interface whose completion method receives an NfcResult.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.NfcResult

interface TrueIDNFCListener {
    fun completion(result: NfcResult)
}
