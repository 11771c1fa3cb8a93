/*
 * Holds one process-wide userId string in a companion object, starting empty.
 */
package vng.com.vn.trueid

class TrueFace {
    companion object {
        var userId: String = ""
    }
}
