package vng.com.vn.trueid

/**
 * Base of the processors that upload a liveness session; ZoomProcessor is the one there is.
 */
abstract class FaceScanBase
