/*
 * Sends JSON POST requests through Retrofit and reports each outcome to a ResponseListener. Each
 * ApiClient builds one Retrofit instance for its domain, using an OkHttp client from the shared
 * ClientFactory. That client has 180-second timeouts, a custom TLS socket factory, an optional
 * certificate pin and a gzip interceptor. postJson turns the parameter map into a JSON body,
 * enqueues the call without blocking, and maps status codes and transport failures to TrueError
 * values.
 */
package vng.com.vn.trueid.networks

import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url
import vng.com.vn.trueid.TlsSocketFactory
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

class ApiClient(domain: String, converter: Converter.Factory) {

    interface ApiService {
        @POST
        fun postJson(
            @Url url: String,
            @HeaderMap headers: Map<String, String>,
            @Body params: RequestBody): Call<JSONObject>
    }

    var retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("$domain/")
        .addConverterFactory(converter)
        .client(clientFactory.createBuilder(domain).build())
        .build()

    companion object {
        val clientFactory: ClientFactory = ClientFactory()

        /** The client of the liveness requests, built on first use. */
        var client: OkHttpClient? = null
    }

    var lastRequestUrl = ""

    class ClientFactory {

        /**
         * Returns the builder unbuilt, so callers can add settings before build(). With the
         * default empty domain, pinning is skipped.
         */
        fun createBuilder(domain: String = ""): OkHttpClient.Builder {
            val builder = OkHttpClient.Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)

            // If TlsSocketFactory fails with one of these three exceptions, only the stack trace
            // is printed. The builder then keeps OkHttp's default socket factory; any other
            // exception propagates.
            try {
                val tlsSocketFactory = TlsSocketFactory()
                builder.sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager())
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyStoreException) {
                e.printStackTrace()
            }

            // Pin the release certificate for https trueid.ai hosts
            if (domain.isNotEmpty()) {
                if(domain.contains("https://") && domain.contains("trueid.ai") && Helpers.getSSLCertificatePining("release").isNotEmpty()) {
                    val certificatePinner = CertificatePinner.Builder()
                        .add(domain.replace("https://",""), Helpers.getSSLCertificatePining("release"))
                        .build()
                    builder.certificatePinner(certificatePinner)
                }
            }

            // As an application interceptor it sees the headers added through @HeaderMap,
            // including Content-Type.
            builder.addInterceptor(GzipRequestInterceptor())

            return builder
        }
    }

    fun postJson(fullURL: String, headers: Map<String, String>, params: Map<String, Any>, listener: ResponseListener) {
        val api: ApiService = this.retrofit.create(ApiService::class.java)
        Helpers.logDebug("post url:", fullURL)
        Helpers.logDebug("headers:", headers)
        Helpers.logDebug("params:", params.toString())
        // Values in the map are converted by org.json, which also wraps nested maps and
        // collections.
        val jsonParams = JSONObject(params)

        var body = RequestBody.create("application/json".toMediaTypeOrNull(), jsonParams.toString())
        // Only an exact "application/x-protobuf" Content-Type switches the media type; the bytes
        // stay the same JSON text. GzipRequestInterceptor then compresses this body.
        if (headers.containsKey("Content-Type") && !headers["Content-Type"].isNullOrEmpty() && headers["Content-Type"].equals("application/x-protobuf")) {
            val protoBytes = jsonParams.toString().toByteArray()
            body = RequestBody.create("application/x-protobuf".toMediaTypeOrNull(), protoBytes)
        }
        // With overlapping calls this holds the URL of whichever call started last.
        this.lastRequestUrl = fullURL
        api.postJson(fullURL, headers, body).enqueue( object : Callback<JSONObject> {
            override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                if(listener != null) {
                    // Only 200 counts as success. For example, 404 gives TrueError(404), while 204
                    // or 302 gives NetworkError.
                    if (response.code() == 200) {
                        Helpers.logDebug("request success")
                        listener.onSuccess(response.body()!!)
                    } else {
                        if(response.code() >= 400) {
                            listener.onError(TrueError(response.code()))
                        } else {
                            listener.onError(TrueError.NetworkError)
                        }
                        Helpers.logError(response.toString())
                    }
                }
            }

            override fun onFailure(call: Call<JSONObject>, t: Throwable) {
                t.printStackTrace()
                if(listener != null) {
                    val message : String = t.message ?: ""
                    // A null message becomes "". A message such as "Unable to resolve host"
                    // matches "host" and gives NetworkError, while "timeout" gives TrueError(-1,
                    // "timeout").
                    if (message.contains("trueid") || message.contains("host") || message.contains("network") || message.contains("connect") || message.contains("java.lang.String cannot")) {
                        listener.onError(TrueError.NetworkError)
                    } else {
                        listener.onError(TrueError(-1, message))
                    }
                }
            }

        })
    }

    interface ResponseListener {
        fun onSuccess(response: JSONObject)
        fun onError(error: TrueError)
    }

    // Gzip-compresses protobuf request bodies that are not already encoded
    class GzipRequestInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val originalRequest = chain.request()
            // An existing Content-Encoding header means the body is already encoded, so
            // compressing it again is skipped.
            if (originalRequest.body == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest)
            }

            // A missing header is null, and equals then returns false, so the request passes
            // through unchanged.
            if (originalRequest.header("Content-Type").equals("application/x-protobuf")) {
                val compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method, GzipRequestBody(originalRequest.body!!))
                    .build()
                return chain.proceed(compressedRequest)
            }
            return chain.proceed(originalRequest)
        }
    }
}
