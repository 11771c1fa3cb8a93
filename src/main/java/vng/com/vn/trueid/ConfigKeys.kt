/*
 * Holds file-private string constants that name configuration keys, such as retry limits, selfie
 * and liveness options, guide and step bar display, and OCR editing. Because they are private,
 * only this file can use them.
 */
package vng.com.vn.trueid

private const val IMAGE_CONFIRMATION = "imageConfirmation"
private const val IS_MANUAL_SELFIE = "isManualSelfie"
private const val MAX_RETRY = "maxRetry"
private const val WATERMARK = "trueidWatermark"


private const val IS_GUIDE = "idGuide"
private const val IS_SHOW_STEP_BAR = "isShowStepBar"
private const val IS_SHOW_SKIP_NFC = "isShowSkipNFC"
private const val IS_DISABLE_SECURITY = "isDisableSecurity"
private const val IS_LOCK_SIMULATOR = "isLockSimulator"

private const val IS_SELFIE_EYES_OPEN = "isSelfieEyesOpen"

private const val LIVELINESS_TYPE = "livenessType"

private const val ALLOW_EDIT_OCR = "allowEditOcr"

private const val LIVENESS_ACTIVE_MODE = "facetec"
