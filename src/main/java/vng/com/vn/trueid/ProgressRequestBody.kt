/*
 * Wraps an OkHttp RequestBody so that writing it reports upload progress. writeTo sends the inner
 * body's bytes through CountingOutputStream, which writes them to the real sink and gives the
 * listener the running and total byte counts. Content type and length come from the wrapped body.
 */
package vng.com.vn.trueid

import java.io.IOException
import java.io.OutputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer
import okio.sink

class ProgressRequestBody(
    val requestBody: RequestBody,
    val listener: ProgressListener
) : RequestBody() {
    interface ProgressListener {
        fun onProgress(bytesWritten: Long, totalBytes: Long)
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        // The total is the wrapped body's contentLength, which is -1 when the length is unknown.
        val countingStream: OutputStream = CountingOutputStream(sink.outputStream(), contentLength())
        val bufferedSink: BufferedSink = countingStream.sink().buffer()
        requestBody.writeTo(bufferedSink)
        // Flushing pushes the buffered bytes through the counting stream before writeTo returns.
        // Without it, the tail of the body would not be counted.
        bufferedSink.flush()
    }

    inner class CountingOutputStream(
        private val stream: OutputStream,
        private val totalBytes: Long
    ) : OutputStream() {
        private var bytesWritten: Long = 0

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            stream.write(bytes, offset, length)

            // A write of length 100 from an 8192-byte array adds 100. A length equal to or greater
            // than the array size adds the whole array size.
            if (length < bytes.size) {
                bytesWritten += length.toLong()
            } else {
                bytesWritten += bytes.size.toLong()
            }

            listener.onProgress(bytesWritten, totalBytes)
        }

        @Throws(IOException::class)
        override fun write(b: Int) {
            stream.write(b)
            // A single-byte write adds one, and the listener is called again.
            bytesWritten++
            listener.onProgress(bytesWritten, totalBytes)
        }
    }
}
