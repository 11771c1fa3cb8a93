/*
 * Ordinals follow declaration order: None is 0, Active is 1, Passive is 2.
 */
package vng.com.vn.trueid

/**
 * How the selfie step checks liveness. Its ordinal is sent to the server as liveness_strategy.
 */
enum class LivenessDetectionMode {
    None,
    Active,
    Passive
}
