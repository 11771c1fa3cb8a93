/*
 * Holds the fields read from one identity document and flattens them into a string-keyed map,
 * where each of the six location fields becomes its own nested code/value map.
 */
package vng.com.vn.trueid.models

/**
 * The six ResultValue fields have no default, so every construction must supply them, while text
 * fields default to empty and idType to zero.
 */
data class Person(
    val idNumber: String = "",
    val idType: Int = 0,
    val gender: String = "",
    val dob: String = "",
    val fullname: String = "",
    val address: String = "",
    val doi: String = "",
    val givenPlace: String = "",
    val origin: String = "",
    val dueDate: String = "",
    val idOriginWard: ResultValue,
    val idOriginDistrict: ResultValue,
    val idOriginProvince: ResultValue,
    val idAddressProvince: ResultValue,
    val idAddressDistrict: ResultValue,
    val idAddressWard: ResultValue,
    val qrText: String = "",
) {

    /**
     * Keys match the property names one for one, so renaming a property also means changing its
     * key here.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "idNumber" to idNumber,
            "idType" to idType,
            "gender" to gender,
            "dob" to dob,
            "fullname" to fullname,
            "address" to address,
            "doi" to doi,
            "givenPlace" to givenPlace,
            "origin" to origin,
            "dueDate" to dueDate,
            "idOriginWard" to idOriginWard.toMap(),
            "idOriginDistrict" to idOriginDistrict.toMap(),
            "idOriginProvince" to idOriginProvince.toMap(),
            "idAddressProvince" to idAddressProvince.toMap(),
            "idAddressDistrict" to idAddressDistrict.toMap(),
            "idAddressWard" to idAddressWard.toMap(),
            "qrText" to qrText
        )
    }

}
