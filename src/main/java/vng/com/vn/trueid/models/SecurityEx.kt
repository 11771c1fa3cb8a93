/*
 * Lists security failures numbered 301 to 305, each with a fixed English message, and makes
 * toString return that message instead of the constant name.
 */
package vng.com.vn.trueid.models

enum class SecurityEx(val code: Int, val message: String) {
    TIME_OUT(code = 301, message = "Liveness timeout"),
    LOCK_OUT(302, message = "Trueid Locked"),
    LOCK_SIMULATOR(303, message = "Simulator cannot start ekyc Sdk "),
    SWITCH_APP(304, message = "Error background mode"),
    PERMISSION_DENIED(305, message = "Permission denied");

    override fun toString(): String {
        return message
    }
}
