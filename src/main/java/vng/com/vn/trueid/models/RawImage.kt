/*
 * Holds optional front, back and selfie photos and encodes each one as a Base64 string in a map.
 */
package vng.com.vn.trueid.models

import android.graphics.Bitmap
import vng.com.vn.trueid.utils.Helpers

data class RawImage(
    val front: Bitmap? = null,
    val back: Bitmap? = null,
    var selfie: Bitmap? = null,
) {
    /**
     * A null image maps to an empty string, so all three keys always appear.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "selfie" to (selfie?.let { Helpers.saveBitmapAsBase64(it) } ?: ""),
            "front" to (front?.let { Helpers.saveBitmapAsBase64(it) } ?: ""),
            "back" to (back?.let { Helpers.saveBitmapAsBase64(it) } ?: ""),
        )
    }
}
