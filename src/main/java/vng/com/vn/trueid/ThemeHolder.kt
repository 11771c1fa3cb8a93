/*
 * Supplies the UI theme (colors, spacings, corner radius) as computed properties that are
 * recalculated on every read. Most colors resolve in three tiers: a hard-coded hex default, then a
 * color resource read as a string once Helpers reports it is initialized, then a value from
 * TrueID.configUI if getConfigColorString accepts it. The chosen string is then parsed with
 * Color.parseColor. Size values take dp numbers from configUI or fixed defaults and convert them
 * with Helpers.dpToPx. Nothing is cached, so a change to configUI shows up on the next read.
 */
package vng.com.vn.trueid

import android.annotation.SuppressLint
import android.graphics.Color
import vng.com.vn.trueid.utils.Helpers

object ThemeHolder {
    /**
     * Single shared instance used by all callers.
     */
    val theme = ThemeValues()

    class ThemeValues {

        // Fixed at 12 dp with no configUI override.
        val smallSpacing: Int
            get() = Helpers.dpToPx(12)

        val primaryColor: Int
            @SuppressLint("ResourceType")
            get() {
                var primaryColor = "#1780DE"
                if (Helpers.isInitialized()) {
                    // The color resource is read as a string so it can pass through the same
                    // parseColor call as the config value; the lint suppression covers this
                    // resource-type mismatch.
                    primaryColor = Helpers.activity.getString(R.color.true_primary_color)
                }
                val configColor = getConfigColorString("primaryColor")
                return Color.parseColor(configColor ?: primaryColor)
            }

        val textButtonColor: Int
            @SuppressLint("ResourceType")
            get() {
                var textButtonColor = "#FFFFFF"
                if (Helpers.isInitialized()) {
                    textButtonColor = Helpers.activity.getString(R.color.true_text_button_color)
                }
                val configColor = getConfigColorString("textButtonColor")
                return Color.parseColor(configColor ?: textButtonColor)
            }

        val secondaryColor: Int
            get() {
                // With no valid secondaryColor key this returns the fully resolved primaryColor,
                // including any primaryColor override from configUI.
                val primaryColor = this.primaryColor
                val configColor = getConfigColorString("secondaryColor")
                return if (configColor != null) Color.parseColor(configColor) else primaryColor
            }

        val errorTextColor: Int
            @SuppressLint("ResourceType")
            get() {
                var errorTextColor = "#FFFFFF"
                if (Helpers.isInitialized()) {
                    errorTextColor = Helpers.activity.getString(R.color.true_error_color)
                }
                val configColor = getConfigColorString("errorTextColor")
                return Color.parseColor(configColor ?: errorTextColor)

            }


        val textColor: Int
            @SuppressLint("ResourceType")
            get() {
                var textColor = "#FFFFFF"
                if (Helpers.isInitialized()) {
                    textColor = Helpers.activity.getString(R.color.true_text_color)
                }
                val configColor = getConfigColorString("textColor")
                return Color.parseColor(configColor ?: textColor)
            }

        val titleTextColor: Int
            @SuppressLint("ResourceType")
            get() {
                // Unlike the other color getters, this reads the activity without the
                // isInitialized guard, so Helpers must be initialized before it is read.
                var result = Helpers.activity.getString(R.color.true_text_title_color)
                // Uses the textColor key, not a key of its own, so the title text follows the
                // configured body text color.
                val configColor = getConfigColorString("textColor")
                if (configColor != null) {
                    // A #RRGGBB color gets a 0x99 alpha prefix
                    result = if (configColor.length == 7) {
                        // For example, #1A2B3C becomes #991A2B3C, which is about 60% opacity (0x99
                        // = 153 of 255). A 9-character value keeps its own alpha.
                        configColor.replace("#", "#99")
                    } else {
                        configColor
                    }
                }
                return Color.parseColor(result)
            }


        val closeColor: Int
            @SuppressLint("ResourceType")
            get() {
                var closeColor = "#FFFFFF"
                if (Helpers.isInitialized()) {
                    closeColor = Helpers.activity.getString(R.color.true_close_color)
                }
                val configColor = getConfigColorString("closeColor")
                return Color.parseColor(configColor ?: closeColor)
            }

        val backgroundColor: Int
            @SuppressLint("ResourceType")
            get() {
                var backgroundColor = "#000B42"
                if (Helpers.isInitialized()) {
                    backgroundColor = Helpers.activity.getString(R.color.true_background_color)
                }
                val configColor = getConfigColorString("backgroundColor")
                return Color.parseColor(configColor ?: backgroundColor)
            }

        val borderRadius: Int
            get() {
                // A configured borderRadius is taken as dp; without the key the default is 16 dp.
                return Helpers.dpToPx(
                    if (TrueID.configUI.has("borderRadius")) TrueID.configUI.getInt("borderRadius")
                    else 16
                )
            }

        val defaultSpacing: Int
            get() {
                // A configured defaultSpacing is taken as dp; without the key the default is 18
                // dp.
                return Helpers.dpToPx(
                    if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing")
                    else 18
                )
            }

        val buttonMarginBottom: Int
            get() {
                val resources = Helpers.resources
                // getDimension already returns density-scaled pixels, so the value is only
                // truncated to Int and not passed through dpToPx.
                val dpValue = resources.getDimension(R.dimen.true_button_margin_bottom).toInt()
                return dpValue
            }

        // Weighted luminance of the color; half or less of full brightness counts as dark
        fun isDarkColor(color: Int): Boolean {
            // For example, white (255,255,255) gives 0 and counts as light, while pure blue
            // (0,0,255) gives 1 − 0.114 = 0.886 and counts as dark.
            val darkness =
                1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(
                    color
                )) / 255
            return darkness >= 0.5
        }

        val detectSuccessColor: Int
            @SuppressLint("ResourceType")
            get() {
                var detectSuccessColor = "#00CE7B"
                if (Helpers.isInitialized()) {
                    detectSuccessColor = Helpers.activity.getString(R.color.true_id_detect_success)
                }
                val configColor = getConfigColorString("detectSuccess")
                // Uses the config key detectSuccess, which differs from the property name.
                return Color.parseColor(configColor ?: detectSuccessColor)
            }

        val titleColor: Int
            @SuppressLint("ResourceType")
            get() {
                val configColor = getConfigColorString("titleColor")
                // A valid titleColor key yields the configured color; without one the title uses
                // the resolved primaryColor.
                return if (configColor != null) {
                    var titleColor = "#00CE7B"
                    if (Helpers.isInitialized()) {
                        titleColor = Helpers.activity.getString(R.color.true_id_detect_success)
                    }
                    Color.parseColor(getConfigColorString("titleColor") ?: titleColor)
                } else {
                    primaryColor
                }

            }

        // Returns the configured color only when it looks like #RRGGBB or #AARRGGBB
        fun getConfigColorString(key: String): String? {
            // The key is checked first so getString is only called when it is present. Only the #
            // prefix and the length are tested, so a value such as #GGGGGG is returned and
            // Color.parseColor will throw IllegalArgumentException on it.
            val needValidate = TrueID.configUI.has(key)
            val color = if (needValidate) TrueID.configUI.getString(key) else ""
            return if (needValidate && color.startsWith("#") && (color.length == 7 || color.length == 9))
                TrueID.configUI.getString(key)
            else null
        }

    }
}
