package vng.com.vn.trueid.models

enum class DocType {
    // Passport.
    PASSPORT,

    // ID Card.
    ID_CARD,

    /**
     * Any document type other than a passport or an ID card.
     */
    OTHER
}
