/*
 * Wraps a request body so that its bytes are gzip-compressed as they are written, keeping its
 * content type.
 */
package vng.com.vn.trueid.networks

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

class GzipRequestBody(val wrappedBody: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? {
        return wrappedBody.contentType();
    }

    override fun contentLength(): Long {
        // -1 marks the length as unknown, because the compressed size exists only after writing.
        return -1
    }

    override fun writeTo(sink: BufferedSink) {
        val sink = GzipSink(sink).buffer()
        wrappedBody.writeTo(sink)
        sink.close()
    }
}
