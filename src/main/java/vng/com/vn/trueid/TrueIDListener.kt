/*
 * Callback interface whose completion method receives a VerificationResult.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.VerificationResult

interface TrueIDListener {
    fun completion(cardInfo: VerificationResult)
}
