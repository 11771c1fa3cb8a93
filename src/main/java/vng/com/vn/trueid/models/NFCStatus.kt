/*
 * Each outcome carries an explicit integer, so its value doesn't depend on declaration order.
 */
package vng.com.vn.trueid.models

/**
 * Outcome of the chip check as the verification server reports it; VerificationResult.nfcStatus
 * holds its state.
 */
enum class NFCStatus(val state: Int) {
    IGNORED(0),
    SUCCESS(1),
    DECRYPTION_FAILED(2),
    FAKE_DETECTED(3)
}
