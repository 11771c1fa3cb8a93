/*
 * A single-method callback interface, and implementers must accept a null key.
 */
package vng.com.vn.trueid

/**
 * Gets the liveness key that SessionCallback read, or null when there is none.
 */
interface FaceTecStartListener {
    fun onResult(key: String?)
}
