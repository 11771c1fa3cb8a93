/*
 * Holds the identity-card fields read over NFC as strings that default to empty, with the face
 * image as the only nullable field, and turns them into a string-keyed map for export.
 */
package vng.com.vn.trueid.models

data class NfcInfo(
    val mrz: String = "",
    val cardNumber: String = "",
    val dateOfBirth: String = "",
    val issueDate: String = "",
    val previousNumber: String = "",
    val name: String = "",
    val sex: String = "",
    val nationality: String = "",
    val nation: String = "",
    val religion: String = "",
    val hometown: String = "",
    val address: String = "",
    val character: String = "",
    val expiredDate: String = "",
    val fatherName: String = "",
    val motherName: String = "",
    val partnerName: String = "",
    val faceImage: String? = null,
) {
    /**
     * Builds a map keyed by each property name; mrz is left out, and faceImage passes through as
     * is, so a missing image appears as a null value rather than an absent key.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "cardNumber" to cardNumber,
            "dateOfBirth" to dateOfBirth,
            "issueDate" to issueDate,
            "previousNumber" to previousNumber,
            "name" to name,
            "sex" to sex,
            "nationality" to nationality,
            "nation" to nation,
            "religion" to religion,
            "hometown" to hometown,
            "address" to address,
            "character" to character,
            "expiredDate" to expiredDate,
            "fatherName" to fatherName,
            "motherName" to motherName,
            "partnerName" to partnerName,
            "faceImage" to faceImage,
        )
    }
}
