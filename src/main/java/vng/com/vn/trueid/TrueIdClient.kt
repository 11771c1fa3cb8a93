/*
 * Holds the SDK-wide network client and system parameters, and runs every authenticated call in
 * two stages. First, withAccessToken yields a token from TrueID.accessToken, from the cached or
 * stored token, or from a fresh client-credentials request saved by TokenSaveCallback. Then
 * TokenAuthRequest merges headers and params and posts the real request. The reply handlers
 * OcrCallback and SelfieCallback check the JSON result code, build a Person or store selfie state
 * in SessionState, and forward errors. AccessToken parses token JSON and keeps the expiry as epoch
 * milliseconds.
 */
package vng.com.vn.trueid

import java.util.Date
import org.json.JSONObject
import vng.com.vn.trueid.models.Person
import vng.com.vn.trueid.models.ResultValue
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.networks.ApiClient
import vng.com.vn.trueid.utils.Helpers

/**
 *  Global state across sdk.
 */
object TrueIdClient {

    /**
     * This is built on first access to TrueIdClient and reads TrueID.configInfo.domain once, so the
     * config must be set before then.
     */
    @PublishedApi
    internal var networkClient = ApiClient(
            TrueID.configInfo.domain,
            JsonConverterFactory()
    )

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. Both
     * requestId and every authenticated request read it.
     */
    @PublishedApi
    internal lateinit var systemParams: Map<String, String>

    /**
     * Holds one token and its absolute expiry in epoch milliseconds. Fields start empty and 0, and
     * an expiresAt of 0 never counts as expired in withAccessToken, whose range check starts at 1.
     */
    class AccessToken {
        var accessToken: String = ""
        var refreshToken: String = ""
        var expiresAt: Long = 0

        companion object {
            @JvmField
            var cachedToken: AccessToken? = null

            /**
             * Reads prefs only while cachedToken is null and caches whatever was parsed, even an
             * empty token. Prefs are then not read again until cachedToken is replaced.
             */
            fun getCachedToken(): AccessToken? {
                return cachedToken ?: AccessToken(Helpers.prefs.getString("ACCESS_TOKEN", "{}") as String).also {
                    cachedToken = it
                }
            }
        }

        // Invalid JSON is caught here and leaves every field at its default, so an unreadable
        // stored value behaves like the "{}" default.
        constructor(jsonString: String) {
            try {
                val json = JSONObject(jsonString)
                parseTokenJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Has no try of its own, but parseTokenJson catches every failure, so parsing never throws
        // out of this constructor.
        constructor(jsonObject: JSONObject) {
            parseTokenJson(jsonObject)
        }

        fun parseTokenJson(json: JSONObject) {
            try {
                // An empty object, such as the "{}" default from preferences, leaves accessToken
                // empty and expiresAt 0. Callers treat that as "no token".
                if (json.length() == 0)
                    return

                // If a key is missing, getString throws and the exception is swallowed. Fields
                // read before the failure keep their new values, the rest keep their defaults.
                accessToken = json.getString("access_token")
                refreshToken = json.getString("refresh_token")

                // Values up to 10000000 are taken as seconds and converted to milliseconds.
                if (json.has("expires_in")) {
                    val expiresIn = json.getLong("expires_in")
                    // Read once here, so a relative expiry counts from the moment this reply is
                    // parsed, not from when the server issued it.
                    val now: Long = Date().time

                    // Seconds become milliseconds here: an expires_in of 3600 gives now +
                    // 3,600,000. Anything above 10000000 is added as if already in milliseconds.
                    expiresAt = now + (if (expiresIn <= 10000000) expiresIn * 1000L else expiresIn)

                } else if (json.has("expires_at")) {
                    val expiresAtValue = json.getLong("expires_at")
                    // An absolute time above 10000000 is kept as milliseconds, and a smaller one
                    // is read as seconds. The value saved by TokenSaveCallback is milliseconds, so
                    // it reloads unchanged. getLong also accepts it in its quoted string form.
                    expiresAt = if (expiresAtValue > 10000000) expiresAtValue else expiresAtValue * 1000L
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * onSuccess receives only the access token string, while the refresh token and expiry stay in
     * AccessToken.
     */
    interface TokenListener {
        fun onSuccess(token: String)
        fun onError(error: TrueError)
    }

    /**
     * Sits between the token endpoint and the waiting TokenListener: it parses, caches and
     * persists the token, then hands it on.
     */
    class TokenSaveCallback(private val listener: TokenListener) : ApiClient.ResponseListener {
        override fun onSuccess(jsonObject: JSONObject) {
            try {
                // Save token.
                val token: AccessToken = AccessToken(jsonObject)

                // The in-memory cache is updated before the prefs write, so later withAccessToken
                // calls reuse this token without reading prefs.
                AccessToken.cachedToken = token

                val key = "ACCESS_TOKEN"
                // Saved with expires_at as the absolute expiry in milliseconds, so a reload
                // restores the same moment rather than extending it. For example, an expires_in of
                // 3600 parsed at time T is saved as T + 3,600,000 and reloads unchanged.
                val value = "{\"access_token\": \"${token.accessToken}\",\"refresh_token\":\"${token.refreshToken}\",\"expires_at\":\"${token.expiresAt}\"}"

                val prefs = Helpers.prefs.edit()

                prefs.putString(key, value)
                prefs.apply()
                prefs.commit()

                listener.onSuccess(token.accessToken)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure while parsing or saving the token response is reported to the
                // listener as -1.
                listener.onError(TrueError(-1, e.message as String))
            }
        }

        override fun onError(error: TrueError) {
            listener.onError(error)
        }

    }

    interface JsonListener {
        fun onJson(json: JSONObject)
        fun onError(error: TrueError)
    }

    interface PersonListener {
        fun onPerson(person: Person)
        fun onError(error: TrueError)
    }

    /**
     * Turns an OCR reply into a Person. Every field is read through getValue or parseResultValue,
     * so an absent field becomes an empty string or an empty ResultValue rather than an error.
     */
    class OcrCallback(private val listener: PersonListener) : ApiClient.ResponseListener {
        override fun onSuccess(jsonObject: JSONObject) {
            try {
                // Only result 1 with non-null data_fields builds a Person. Any other result code
                // is passed through as the error.
                val code = jsonObject.getInt("result")

                if (code == 1 && jsonObject.has("data_fields") && !jsonObject.isNull("data_fields")) {
                    val data = jsonObject.getJSONObject("data_fields")

                    val id_number = api.getValue(data, "id_number")

                    val gender = api.getValue(data, "gender")

                    val dob = api.getValue(data, "dob")
                    // Dates pass through normalizeDate before use, and the due-date fallback below
                    // tests the normalized given date, not the raw one.
                    val dob_final = normalizeDate(dob)

                    val name = api.getValue(data, "name")

                    val id_address = api.getValue(data, "id_address")

                    val given_date = api.getValue(data, "given_date")
                    var given_date_final = normalizeDate(given_date)

                    val given_place = api.getValue(data, "given_place")
                    val id_origin = api.getValue(data, "id_origin")

                    val due_date = api.getValue(data, "due_date")
                    var due_date_final = normalizeDate(due_date)

                    // Without a due date, it is taken as 15 years after the given date.
                    if(due_date_final.isEmpty() && (given_date_final.isNotEmpty() && given_date_final.length == 10)){
                        // The last four characters are taken as the year. A non-numeric tail makes
                        // toInt throw, which is reported below as -4.
                        var yearStr = given_date_final.substring(given_date_final.length-4)

                        // Reached only with a 10-character given date. For example, "01/02/2015"
                        // gives yearStr "2015" and year 2015.
                        var year = yearStr.toInt()

                        // Every occurrence of the year text is shifted by 15. A date ending in
                        // 2015 therefore becomes one ending in 2030, which is then normalized
                        // again.
                        due_date_final = normalizeDate(given_date_final.replace(year.toString(), (year+15).toString()))
                    }

                    // The six place fields carry both a code and a value, so they are read with
                    // parseResultValue instead of getValue.
                    val id_origin_ward = api.parseResultValue(data, "id_origin_ward")
                    val id_origin_district = api.parseResultValue(data, "id_origin_district")
                    val id_origin_province = api.parseResultValue(data, "id_origin_province")

                    val id_address_province = api.parseResultValue(data, "id_address_province")
                    val id_address_district = api.parseResultValue(data, "id_address_district")
                    val id_address_ward = api.parseResultValue(data, "id_address_ward")

                    // Arguments are positional and mostly strings, so their order must match
                    // Person's constructor. The retry count and OCR session id are read from
                    // SessionState at this moment, and a null session id becomes an empty string.
                    val person = Person(id_number, SessionState.retryCount, gender, dob_final, name, id_address, given_date_final, given_place, id_origin, due_date_final, id_origin_ward, id_origin_district, id_origin_province, id_address_province, id_address_district, id_address_ward, SessionState.ocrSessionId ?: "")

                    listener.onPerson(person)

                } else {
                    // The server's result code is passed on unchanged as the error code.
                    listener.onError(TrueError(code))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Parse failures are reported as -4, including a field that is not an object or a
                // bad year.
                listener.onError(TrueError(-4, message = "Scan FrontOCR failed!"))
            }
        }

        override fun onError(error: TrueError) {
            listener.onError(error)
        }
    }

    /**
     * Keeps the selfie string it was sent with, because the success path turns that same string
     * into SessionState.portraitImage.
     */
    class SelfieCallback(private val selfie: String, private val listener: TokenListener) : ApiClient.ResponseListener {
        override fun onSuccess(jsonObject: JSONObject) {
            try {
                val code = jsonObject.getInt("result")

                if (code == 1) {
                    // If a later step throws, the listener gets -2 while lastError and extraParams
                    // keep the values already set here. selfieToken, portraitImage and
                    // livenessPassed are then left as they were.
                    SessionState.lastError = TrueError(1)
                    // The whole reply is converted into extraParams, not only selected keys.
                    SessionState.extraParams = if (jsonObject == JSONObject.NULL) HashMap() else JsonConverters.convertObject(jsonObject)

                    // Success. Return token.
                    val token = jsonObject.getString("selfie_token")
                    SessionState.portraitImage = decodeBase64Image(selfie)
                    SessionState.selfieToken = token
                    // A selfie the server accepts passes the liveness check; the active step then
                    // sets its own outcome.
                    SessionState.livenessPassed = true

                    SessionState.lastError = TrueError.Success
                    // Session state is fully set before the listener runs, so listener code
                    // already sees selfieToken, portraitImage and livenessPassed.
                    listener.onSuccess(token)
                } else {
                    // A result other than 1 changes no SessionState here, unlike a transport
                    // error, which onError below records in lastError.
                    listener.onError(TrueError(code))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including a reply without selfie_token, becomes error -2 carrying
                // the exception's text.
                listener.onError(TrueError(-2, e.toString()))
            }
        }

        override fun onError(error: TrueError) {
            // The failure is recorded on the session before the listener sees it.
            SessionState.lastError = error
            listener.onError(error)
        }

    }

    /**
     *  Private API Interface.
     */
    @PublishedApi
    internal object api {
        /**
         * Delegates both ways to TrueIdClient.systemParams; api keeps no copy of its own.
         */
        var systemParams: Map<String, String>
            get() = TrueIdClient.systemParams
            set(sParams) {
                TrueIdClient.systemParams = sParams
            }

        var requestId: String
            get() {
                // This returns an empty string when no request_id is set.
                return systemParams["request_id"] ?: ""
            }
            set(rq) {
                // plus builds a new map with request_id replaced, and the result is assigned back
                // through systemParams.
                systemParams = systemParams.plus(Pair("request_id", rq))
            }
        /**
         * Makes network request with token, handling any token errors and delivering result.
         */
        fun requestWithToken(endpoint: String, params: Map<String, Any>, listener: ApiClient.ResponseListener) {
            // params form the request body. systemParams are merged only later in
            // TokenAuthRequest.onSuccess, so the values sent are the ones present when that method
            // runs, not when this call is made.
            val auth = TokenAuthRequest(url = endpoint, params = params, listener = listener)
            val tokenHandler = RequestIdTokenHandler(auth)

            // Authenticate first; the request is sent once a token is available.
            withAccessToken(tokenHandler)
        }

        /**
         * Requests for an access-token.
         */
        fun withAccessToken(listener: TokenListener) {
            // Same lazy load as AccessToken.getCachedToken: prefs are read only while the
            // in-memory token is null, and whatever was parsed, even an empty token, is cached.
            val cachedToken = AccessToken.cachedToken ?: AccessToken(Helpers.prefs.getString("ACCESS_TOKEN", "{}") as String).also {
                AccessToken.cachedToken = it
            }

            // A host-supplied TrueID.accessToken always wins over the cached token. An empty cached
            // access token, or one whose known expiry has passed, leads to a client-credentials
            // request.
            if (TrueID.accessTokenInitialized() && TrueID.accessToken.isNotEmpty()) {
                // The host token is passed on as is: its expiry is not checked, and it is neither
                // cached nor saved.
                listener.onSuccess(TrueID.accessToken)
            } else if (cachedToken.accessToken.isEmpty() || cachedToken.expiresAt in 1..Date().time) {
                // Prepare params.
                var headers: Map<String, String> = mapOf("Content-Type" to "application/json", "Accept" to "application/json")
                // configHeader is read on every token request, so headers changed later in the
                // session still apply.
                if (TrueID.configHeader.length() > 0) {
                    val headerKeys = TrueID.configHeader.keys()

                    while (headerKeys.hasNext()) {
                        val headerKey = headerKeys.next()

                        // Later keys replace earlier ones, so config headers can override
                        // Content-Type and Accept.
                        headers = headers.plus(mapOf(headerKey to TrueID.configHeader.optString(headerKey)))
                    }
                }

                // Credentials are read from TrueID.configInfo at call time. The stored
                // refreshToken is not sent, so a new token always comes from a client-credentials
                // grant.
                val rcsGrant = mapOf(
                        "client_id" to TrueID.configInfo.appId,
                        "client_secret" to TrueID.configInfo.appSecret,
                        "grant_type" to "client_credentials")

                // Request an access token.
                networkClient.postJson(TrueID.configInfo.configEndPoint.accesstoken, headers, rcsGrant, TokenSaveCallback(listener))
            } else {
                // Reached with a non-empty cached token whose expiry is unknown or still ahead. An
                // expiresAt of 0 never falls in 1..now, so such a token is reused until the cache
                // is replaced.
                listener.onSuccess(cachedToken.accessToken)
            }
        }

        /**
         * Returns the object's value entry, or an empty string when the key is missing, is JSON
         * null, or has no value entry.
         */
        fun getValue(data: JSONObject, key: String): String {
            if (data.has(key) && !data.isNull(key)) {
                // Fields are expected as objects with a "value" entry. A non-object value throws
                // to the caller.
                val value = data.getJSONObject(key)

                return value.optString("value", "")
            } else {
                return ""
            }
        }

        /**
         * code and value default independently, so a field can come back with a value but an empty
         * code, or the reverse.
         */
        fun parseResultValue(data: JSONObject, key: String): ResultValue {
            if (data.has(key) && !data.isNull(key)) {
                // A missing or null key yields empty code and value, never null.
                val value = data.getJSONObject(key)
                val value_code = value.optString("code", "")
                val value_value = value.optString("value", "")

                return ResultValue(value_code, value_value)
            } else {
                return ResultValue("", "")
            }
        }

        /**
         * The reply goes through OcrCallback, so the listener gets either a Person or a TrueError.
         */
        fun scanFrontId(listener: PersonListener) {
            // The body is empty, so only systemParams are sent.
            requestWithToken(TrueID.configInfo.configEndPoint.ocr, HashMap<String, String>(), OcrCallback(listener))
        }

        /**
         * The selfie string is both sent and handed to SelfieCallback, which needs it again on
         * success.
         */
        fun scanSelfie(selfieData: String, listener: TokenListener) {
            // A null sessionId is sent as an empty zsessionId.
            val requestBody = mapOf("selfie" to selfieData, "zsessionId" to (SessionState.sessionId ?: ""))

            requestWithToken(TrueID.configInfo.configEndPoint.selfie, requestBody, SelfieCallback(selfieData, listener))
        }

        /**
         * Wraps a listener after a successful token fetch, meaning you can finally perform the
         * intended network request with the given token.
         */
        class TokenAuthRequest(private val params: Map<String, Any>, private val url: String, private val listener: ApiClient.ResponseListener) : TokenListener {
            /**
             * Default headers here differ from the token request's: Authorization and ClientID are
             * added and Accept is absent, while configHeader still merges over them.
             */
            override fun onSuccess(token: String) {
                // Prepare params.
                var headers: Map<String, String> = mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $token", "ClientID" to TrueID.configInfo.appId)
                if (TrueID.configHeader.length() > 0) {
                    val headerKeys = TrueID.configHeader.keys()

                    while (headerKeys.hasNext()) {
                        val headerKey = headerKeys.next()

                        // Config headers are merged after the defaults, so a matching key replaces
                        // Content-Type, Authorization or ClientID.
                        headers = headers.plus(mapOf(headerKey to TrueID.configHeader.getString(headerKey)))
                    }
                }

                // A fresh map is filled, so the merge never modifies the caller's params map.
                var param: HashMap<String, Any> = HashMap()
                param.putAll(params)
                // System params are copied last, so they replace any request param with the same
                // key, such as request_id.
                param.putAll(api.systemParams)

                // Launch request.
                networkClient.postJson(url, headers, param, listener)
            }

            /**
             * A token failure goes straight to the request's listener, which therefore gets a
             * TrueError whether the token fetch or the request failed.
             */
            override fun onError(error: TrueError) {
                listener.onError(error)
            }
        }
    }

}
