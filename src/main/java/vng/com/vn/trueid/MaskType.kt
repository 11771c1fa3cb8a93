/*
 * Ordinals follow declaration order, so an attribute value of 0 means Oval and 1 means RoundRect.
 */
package vng.com.vn.trueid

/**
 * Shape of the clear area in SelfiePassiveMaskView; the maskType attribute gives its ordinal.
 */
enum class MaskType {
    Oval,
    RoundRect
}
