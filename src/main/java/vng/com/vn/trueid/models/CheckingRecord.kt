/*
 * Holds one check result and flattens it into a map.
 */
package vng.com.vn.trueid.models

data class CheckingRecord(
    @JvmField val name: String,
    @JvmField val message: String,
    @JvmField val type: DetectionType,
    @JvmField val status: Boolean
) {
    /**
     * Stores type by ordinal, so reordering DetectionType changes the output.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "message" to message,
        "type" to type.ordinal,
        "status" to status
    )
}
