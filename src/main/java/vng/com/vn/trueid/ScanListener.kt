/*
 * Callback interface that reports a scan as either a TrueError or a VerificationResult.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.models.VerificationResult

interface ScanListener {
    fun onError(error: TrueError)
    fun onCompletion(result: VerificationResult)
}
