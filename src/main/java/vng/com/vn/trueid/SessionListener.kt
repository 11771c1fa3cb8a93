package vng.com.vn.trueid

/**
 * Gets the liveness session token that SessionCallback2 read.
 */
interface SessionListener {
    fun onSessionToken(sessionToken: String)
}
