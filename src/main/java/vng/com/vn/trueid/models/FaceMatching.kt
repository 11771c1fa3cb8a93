/*
 * Holds a face comparison result; toMap exports it, renaming confidence_level to the camelCase key
 * confidenceLevel.
 */
package vng.com.vn.trueid.models

data class FaceMatching(
    var matched: Boolean,
    var similarity: Double,
    var confidence_level: Double
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "matched" to matched,
            "similarity" to similarity,
            "confidenceLevel" to confidence_level,
        )
    }

}
