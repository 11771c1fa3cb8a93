/*
 * A single-method callback interface, and the token it receives is never null.
 */
package vng.com.vn.trueid

/**
 * Gets the liveness session token that SessionTokenCallback read.
 */
interface SessionListener {
    fun onSessionToken(sessionToken: String)
}
