/*
 * A second no-op VerificationResult handler, separate from NoOpCardHandler.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.VerificationResult

object NoOpCardHandler2 : (VerificationResult) -> Unit {
    override operator fun invoke(card: VerificationResult) {}
}
