/*
 * Builds the URLs for the token, request, ID front/back, selfie, OCR, complete and NFC/QR calls,
 * either from a domain or from explicit strings. The domain-based constructors pass ten full URLs
 * to the ten-parameter constructor, which stores them unchanged. The eleven-parameter constructor
 * adds a domain in front of each path instead. Fields stay mutable after construction.
 */
package vng.com.vn.trueid.models

class ConfigEndPoint {

    constructor(domain: String, authDomain: String) : this(
        authDomain + "/accessToken",
        domain + "/request/create",
        domain + "/id/verify/front",
        domain + "/id/verify/back",
        domain + "/selfie/verify",
        domain + "/id/ocr",
        domain + "/complete",
        domain + "/nfcqr/verify",
        // the RAR endpoint is served by API v2.0
        (domain + "/nfcqr/verify").replace("v1.2", "v2.0"),
        domain + "/nfcqr/upload"
    )

    /**
     * Uses the same base for the token URL.
     */
    constructor(domain: String) : this(domain, domain)

    constructor(
        accesstoken: String = "/v1/oauth/accessToken",
        createrequest: String = "/ekyc/v1.2/request/create",
        front: String = "/ekyc/v1.2/id/verify/front",
        back: String = "/ekyc/v1.2/id/verify/back",
        selfie: String = "/ekyc/v1.2/selfie/verify",
        ocr: String = "/ekyc/v1.2/id/ocr",
        complete: String = "/ekyc/v1.2/complete",
        nfcqrverify: String = "/ekyc/v1.2/nfcqr/verify",
        nfcrar: String = "/ekyc/v2.0/nfcqr/verify",
        nfcbshield: String = "/ekyc/v1.2/nfcqr/upload"
    ) {
        this.createrequest = createrequest
        this.accesstoken = accesstoken
        this.front = front
        this.back = back
        this.selfie = selfie
        this.ocr = ocr
        this.complete = complete
        this.nfcqrverify = nfcqrverify
        this.nfcrar = nfcrar
        this.nfcbshield = nfcbshield
    }

    constructor(
        domain: String = "",
        accesstoken: String = "/v1/oauth/accessToken",
        createrequest: String = "/ekyc/v1.2/request/create",
        front: String = "/ekyc/v1.2/id/verify/front",
        back: String = "/ekyc/v1.2/id/verify/back",
        selfie: String = "/ekyc/v1.2/selfie/verify",
        ocr: String = "/ekyc/v1.2/id/ocr",
        complete: String = "/ekyc/v1.2/complete",
        nfcqrverify: String = "/ekyc/v1.2/nfcqr/verify",
        nfcrar: String = "/ekyc/v2.0/nfcqr/verify",
        nfcbshield: String = "/ekyc/v1.2/nfcqr/upload"
    ) {
        // Each path is appended to domain as is, so a domain ending in "/" yields "//"; with
        // domain "" the results equal the plain defaults.
        this.createrequest = domain + createrequest
        this.accesstoken = domain + accesstoken
        this.front = domain + front
        this.back = domain + back
        this.selfie = domain + selfie
        this.ocr = domain + ocr
        this.complete = domain + complete
        this.nfcqrverify = domain + nfcqrverify
        this.nfcrar = domain + nfcrar
        this.nfcbshield = domain + nfcbshield
    }

    /**
     * These initializers run before the constructor bodies, which then overwrite every field.
     */
    var accesstoken: String = ""
    var createrequest: String = ""

    var front: String = ""
    var back: String = ""
    var selfie: String = ""
    var ocr: String = ""
    var complete: String = ""
    var nfcqrverify: String = ""
    var nfcrar: String = ""
    var nfcbshield: String = ""

}
