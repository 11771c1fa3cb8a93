/*
 * Checks TrueIdClient's authenticated requests against the local server. sendSelfie resets the
 * session, posts a small Base64 picture to the selfie endpoint and waits for Reply to record
 * either JSON or an error. The tests change what configure gets (extra headers, a wrong secret, a
 * ready token) or the stored token, then inspect the recorded requests. tearDown clears the token
 * and header held on TrueID, since they outlive a test.
 */
package vng.com.vn.trueid

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient
import vng.com.vn.trueid.utils.Helpers

/** Every step's request goes through TrueIdClient with the token, request id and headers. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private val server = newServer()
    private val host = hostActivity()

    /**
     * Both fields null means no answer yet. sendSelfie's wait relies on that.
     */
    private class Reply : ApiClient.ResponseListener {
        var json: JSONObject? = null
        var error: TrueError? = null
        override fun onSuccess(response: JSONObject) { json = response }
        override fun onError(error: TrueError) { this.error = error }
    }

    @After
    fun tearDown() {
        server.stop()
        TrueID.accessToken = ""
        TrueID.configHeader = JSONObject("{}")
    }

    /** A selfie upload as the selfie steps send it, after the session reset TrueID.start does. */
    private fun sendSelfie(): Reply {
        SessionState.reset()
        val reply = Reply()
        val selfie = Helpers.saveBitmapAsBase64(cardPicture(64, 64))
        // requestWithToken gets a token and a request id before the upload, which is why
        // /accessToken and /request/create are in the log.
        TrueIdClient.api.requestWithToken(TrueID.configInfo.configEndPoint.selfie, mapOf("selfie" to selfie), reply)
        idleUntil { reply.json != null || reply.error != null }
        return reply
    }

    @Test
    fun authenticatedRequestCarriesTokenRequestIdHeadersAndBody() {
        // Each key in the header JSON is sent as its own request header.
        TrueID.configure(host, configInfo(server), _configHeader = "{\"X-Partner\":\"shop-1\"}")
        val reply = sendSelfie()

        assertEquals(1, reply.json!!.getInt("result"))
        // The token and request id are read from the server's own answers, so the test doesn't
        // depend on their format.
        val token = server.lastRequest("/accessToken").response.getString("access_token")
        val requestId = server.lastRequest("/request/create").response.getString("request_id")
        val selfie = server.lastRequest("/selfie/verify")
        assertEquals(reply.json!!.getString("selfie_token"), selfie.response.getString("selfie_token"))
        assertEquals("Bearer $token", selfie.header("Authorization"))
        assertEquals(APP_ID, selfie.header("ClientID"))
        assertEquals("shop-1", selfie.header("X-Partner"))
        // substringBefore allows a charset suffix after the media type.
        assertEquals("application/json", selfie.header("Content-Type").substringBefore(";"))
        assertEquals(requestId, selfie.requestId())
        assertEquals("android", selfie.body.getString("platform"))
        assertEquals(Helpers.deviceId, selfie.body.getString("device_id"))
        // These two only need to be non-empty, since their values differ from run to run.
        for (key in listOf("os_version", "selfie")) assertEquals(true, selfie.body.getString(key).isNotEmpty())
        // The host app's own version, although the host has no BuildConfig where the library looks.
        assertEquals(host.packageManager.getPackageInfo(host.packageName, 0).versionCode.toString(), selfie.body.getString("app_version"))
    }

    @Test
    fun storedTokenPastItsExpiryIsRenewed() {
        TrueID.configure(host, configInfo(server))
        assertEquals(1, sendSelfie().json!!.getInt("result"))
        val first = server.lastRequest("/accessToken").response.getString("access_token")
        // The app comes back after the token's hour is over: the stored token has expired.
        Helpers.prefs.edit().putString("ACCESS_TOKEN",
            "{\"access_token\":\"$first\",\"refresh_token\":\"r\",\"expires_at\":\"${System.currentTimeMillis() - 1000}\"}").commit()
        // Clearing the in-memory copy makes the client read the stored token, so its expiry is
        // checked.
        TrueIdClient.AccessToken.cachedToken = null
        // Clearing the log makes the next /accessToken entry the renewal, not the first issue.
        server.clearRequests()
        val reply = Reply()
        TrueIdClient.api.requestWithToken(TrueID.configInfo.configEndPoint.selfie, mapOf("selfie" to "x"), reply)
        idleUntil { reply.json != null || reply.error != null }

        val renewed = server.lastRequest("/accessToken").response.getString("access_token")
        assertEquals("Bearer $renewed", server.lastRequest("/selfie/verify").header("Authorization"))
    }

    @Test
    fun wrongAppSecretGivesTheServers401() {
        TrueID.configure(host, configInfo(server, secret = "wrong"))
        val reply = sendSelfie()

        // The 401 comes from the token request, so the selfie is never sent.
        assertEquals(401, reply.error!!.code)
        assertNull(server.lastRequest("/selfie/verify"))
    }

    @Test
    fun configuredAccessTokenIsUsedWithoutTokenRequest() {
        // A token the server issued itself, passed to configure as its fourth argument.
        val token = server.issueToken()
        TrueID.configure(host, configInfo(server), "{}", token)
        val reply = sendSelfie()

        assertEquals(1, reply.json!!.getInt("result"))
        // With a configured token, no token request is made at all.
        assertNull(server.lastRequest("/accessToken"))
        assertEquals("Bearer $token", server.lastRequest("/selfie/verify").header("Authorization"))
    }

    @Test
    fun serverDownGivesNetworkError() {
        TrueID.configure(host, configInfo(server))
        // Stopping the server first makes the connection fail, giving NetworkError instead of an
        // HTTP code.
        server.stop()
        val reply = sendSelfie()

        assertEquals(TrueError.NetworkError, reply.error)
    }
}
