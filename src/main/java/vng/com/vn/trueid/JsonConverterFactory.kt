/*
 * Whatever type or annotations a Retrofit method declares, a new JsonResponseConverter is returned
 * for its reply body. The declared type therefore never changes how the body is read.
 */
package vng.com.vn.trueid

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * The converter factory the HTTP client is built with: every reply body is read by
 * JsonResponseConverter as a JSONObject.
 */
class JsonConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = JsonResponseConverter<Any>()
}
