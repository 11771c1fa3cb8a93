/*
 * Pairs a numeric result code with a user-facing message, mostly taken from the app's string
 * resources through Helpers.resources. The secondary constructor turns a bare code into its
 * message, while the companion keeps two shared ready-made results. Because message is a var,
 * changing it on a companion instance changes it for every caller that holds that instance.
 */
package vng.com.vn.trueid.models

import vng.com.vn.trueid.R
import vng.com.vn.trueid.utils.Helpers

data class TrueError(val code: Int, var message: String = "") {
    companion object {
        /**
         * The companion is initialized on first access, so this lookup needs Helpers.resources to
         * be ready by then. The message is read only once, at that moment.
         */
        val NetworkError = TrueError(-1, Helpers.resources.getString(R.string.true_mess_error_connection))
        val Success = TrueError(1, "")
    }

    // Maps a server/SDK error code to its localized message
    constructor(code: Int) : this(code, "") {
        // The primary constructor first sets message to "" and this assignment replaces it. For
        // example, TrueError(17) gets the face-not-matched string, and TrueError(999) falls
        // through to the generic invalid-image string.
        message = when (code) {
            1 -> ""
            // Code 0 gets fixed English text rather than a localized resource.
            0 -> "TrueID SDK close"
            401 -> Helpers.resources.getString(R.string.true_token_expired)
            -3 -> Helpers.resources.getString(R.string.true_unsupport_type)
            14 -> Helpers.resources.getString(R.string.true_id_miss_corner)
            4 -> Helpers.resources.getString(R.string.true_image_too_small)
            10 -> Helpers.resources.getString(R.string.true_spam_image)
            36,
            2,
            15,
            26,
            29,
            30,
            38,
            42,
            56,
            57,
            58,
            59,
            60 -> Helpers.resources.getString(R.string.true_invalid_id_template)
            // These codes and code 25, further down, all resolve to the same invalid-selfie
            // string.
            18,
            34,
            50,
            66,
            24, -> Helpers.resources.getString(R.string.true_invalid_selfie)
            17 -> Helpers.resources.getString(R.string.true_face_not_matched)
            25, -> Helpers.resources.getString(R.string.true_invalid_selfie)
            // All ten codes in this group share the invalid-text-fields message.
            40,
            43,
            44,
            45,
            46,
            47,
            48,
            55,
            39,
            33, -> Helpers.resources.getString(R.string.true_invalid_id_text_fields)
            102 -> Helpers.resources.getString(R.string.true_id_nfc_not_support)
            103 -> Helpers.resources.getString(R.string.true_id_nfc_not_enable)
            23 -> Helpers.resources.getString(R.string.true_image_overexposed)
            27 -> Helpers.resources.getString(R.string.true_image_blurry)
            28 -> Helpers.resources.getString(R.string.true_image_too_dark)
            31 -> Helpers.resources.getString(R.string.true_id_card_in_image_too_small)
            41 -> Helpers.resources.getString(R.string.true_duplicated_id)
            // Each listed pair of codes shares one message.
            51, 52 -> Helpers.resources.getString(R.string.true_duplicated_face)
            53, 54 -> Helpers.resources.getString(R.string.true_blacklisted)
            64 -> Helpers.resources.getString(R.string.true_liveness_fail)
            65 -> Helpers.resources.getString(R.string.true_id_be_obscured)

            else -> Helpers.resources.getString(R.string.true_input_image_is_invalid)
        }
    }
}
