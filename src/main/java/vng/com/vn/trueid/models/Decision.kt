/*
 * Carries a result code and decision text, which can be turned into a string-keyed map.
 */
package vng.com.vn.trueid.models

data class Decision(
    var code: Int,
    var decision: String = ""
) {

    fun toMap(): Map<String, Any> {
        return mapOf(
            "code" to code,
            "decision" to decision,
        )
    }

}
