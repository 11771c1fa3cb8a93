/*
 * Holds connection settings, app credentials and optional zoom settings, and turns the domains
 * into a ConfigEndPoint. The secondary constructors fill fields they don't take with empty strings
 * or with copies of other arguments.
 */
package vng.com.vn.trueid.models

/**
 * If configEndPoint is omitted, it is built from domain and authDomain exactly as given. It is a
 * var, so it can be swapped after construction.
 */
data class ConfigInfo(
    val domain: String = "",
    val authDomain: String = "",
    val appId: String = "",
    val appSecret: String = "",
    val zoomLicenseKey: String = "",
    val zoomPublicKey: String = "",
    val zoomServerBaseURL: String = "",
    val zoomKeyURL: String = "",
    val zoomClient: String = "",
    var configEndPoint: ConfigEndPoint = ConfigEndPoint(domain, authDomain)
) {

    /**
     * authDomain is set to domain, and all five zoom fields, zoomClient included, are left as
     * empty strings.
     */
    constructor(
        domain: String,
        appId: String,
        appSecret: String,
        configEndPoint: ConfigEndPoint
    ): this(
        domain, domain, appId, appSecret, "", "", "", "", "", configEndPoint
    )

    /**
     * authDomain is set to domain, and zoomClient takes the value of appId instead of its own
     * argument.
     */
    constructor(
        domain: String,
        appId: String,
        appSecret: String,
        zoomLicenseKey: String,
        zoomPublicKey: String,
        zoomServerBaseURL: String,
        zoomKeyURL: String,
        configEndPoint: ConfigEndPoint,
    ): this(
        domain, domain, appId, appSecret, zoomLicenseKey, zoomPublicKey, zoomServerBaseURL, zoomKeyURL, appId, configEndPoint
    )

    /**
     * The paths are not stored. They are joined to their domains by plain string concatenation
     * with no separator added, so domain "a.com" with domainPath "/v1" gives "a.com/v1".
     */
    constructor(
        domain: String,
        domainPath: String,
        authDomain: String,
        authDomainPath: String,
        appId: String,
        appSecret: String
    ): this(
        domain,
        authDomain,
        appId,
        appSecret,
        "",
        "",
        "",
        "",
        "",
        ConfigEndPoint(domain + domainPath, authDomain + authDomainPath)
    )

    /**
     * This uses the same path concatenation as the constructor above, keeps the zoom values given,
     * and copies appId into zoomClient.
     */
    constructor(
        domain: String,
        domainPath: String,
        authDomain: String,
        authDomainPath: String,
        appId: String,
        appSecret: String,
        zoomLicenseKey: String,
        zoomPublicKey: String,
        zoomServerBaseURL: String,
        zoomKeyURL: String
    ): this(
        domain,
        authDomain,
        appId,
        appSecret,
        zoomLicenseKey,
        zoomPublicKey,
        zoomServerBaseURL,
        zoomKeyURL,
        appId,
        ConfigEndPoint(domain + domainPath, authDomain + authDomainPath)
    )

}
