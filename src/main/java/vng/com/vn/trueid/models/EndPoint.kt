/*
 * Holds a URL and body map, copied from constructor arguments into nullable vars.
 */
package vng.com.vn.trueid.models

class EndPoint(
    _url: String = "",
    _body: Map<String, Any> = mapOf()
) {
    var url: String? = null
    var body: Map<String, Any>? = null

    init {
        this.url = _url
        this.body = _body
    }

}
