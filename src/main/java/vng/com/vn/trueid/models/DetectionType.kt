/*
 * Three kinds of check, each numbered by its declaration position.
 */
package vng.com.vn.trueid.models

/**
 * The check a CheckingRecord reports. Its ordinal goes into CheckingRecord.toMap.
 */
enum class DetectionType {
    /**
     * Reordering entries changes their ordinals: ocrScan is 0 and idVerification is 2.
     */
    ocrScan,
    livenessDetection,
    idVerification
}
