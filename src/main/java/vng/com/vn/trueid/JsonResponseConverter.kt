/*
 * Reads a Retrofit response body line by line into one string, joining the lines without their
 * breaks, and closes the reader and body. It then parses the text as a JSONObject, returned as T
 * through an unchecked cast.
 */
package vng.com.vn.trueid

import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter

/**
 * Đọc toàn bộ response body và trả về dưới dạng JSONObject.
 */
internal class JsonResponseConverter<T> : Converter<ResponseBody, T> {
    @Suppress("UNCHECKED_CAST")
    override fun convert(value: ResponseBody): T {
        val reader = value.charStream().buffered()
        val builder = StringBuilder()
        var line: String?
        do {
            line = reader.readLine()
            line?.let { builder.append(it) }
        } while (line != null)
        reader.close()
        value.close()

        return JSONObject(builder.toString()) as T
    }
}
