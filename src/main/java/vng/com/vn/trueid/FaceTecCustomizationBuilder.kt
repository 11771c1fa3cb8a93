/*
 * Turns a JSON colour configuration into a FaceTecCustomization for the FaceTec face and ID scan
 * screens. Each colour is chosen from a FaceTec-specific key, then a shared generic key, then a
 * fixed default. Every colour string is parsed with Color.parseColor before the customization
 * object is created, so a string it cannot parse throws and nothing is returned. The nine resolved
 * colours are then reused across the overlay, frame, guidance, oval, feedback bar, result screen
 * and ID scan sections, and vocal guidance is turned off.
 */
package vng.com.vn.trueid

import android.graphics.Color
import com.facetec.sdk.FaceTecCancelButtonCustomization
import com.facetec.sdk.FaceTecCustomization
import com.facetec.sdk.FaceTecSecurityWatermarkImage
import com.facetec.sdk.FaceTecVocalGuidanceCustomization
import org.json.JSONObject

object FaceTecCustomizationBuilder {

    /**
     * Read once from TrueID.configInfo when this object is first accessed. Later changes to
     * configInfo are not seen here unless this property is reassigned.
     */
    var zoomServerBaseUrl = TrueID.configInfo.zoomServerBaseURL


    /**
     * Keys are checked with has(), so an absent key falls through to the next choice. A present
     * key with a value Color.parseColor cannot read throws IllegalArgumentException. Example: with
     * only {"primaryColor":"#00AA00"}, the oval stroke, oval progress, button and feedback bar,
     * and highlight colours become #00AA00. The disabled colour becomes #9900AA00, instructional
     * text falls back to #417FB2, and the three backgrounds fall back to #ffffff.
     */
    fun buildCustomization(jsonConfig: JSONObject): FaceTecCustomization {
        // The outer background prefers outerBackgroundColor. It shares the backgroundColor
        // fallback with the frame background and frame border, so setting backgroundColor alone
        // gives all three the same colour.
        val background = if (jsonConfig.has("outerBackgroundColor")) jsonConfig.getString("outerBackgroundColor") else if (jsonConfig.has(
                "backgroundColor"
            )
        ) jsonConfig.getString("backgroundColor") else "#ffffff"

        val frameBackground =
            if (jsonConfig.has("frameColorFaceTec")) jsonConfig.getString("frameColorFaceTec") else if (jsonConfig.has(
                    "backgroundColor"
                )
            ) jsonConfig.getString("backgroundColor") else "#ffffff"

        val frameBorder =
            if (jsonConfig.has("borderColorFaceTec")) jsonConfig.getString("borderColorFaceTec") else if (jsonConfig.has(
                    "backgroundColor"
                )
            ) jsonConfig.getString("backgroundColor") else "#ffffff"

        val ovalStroke =
            if (jsonConfig.has("ovalColorFaceTec")) jsonConfig.getString("ovalColorFaceTec") else if (jsonConfig.has(
                    "primaryColor"
                )
            ) jsonConfig.getString("primaryColor") else "#417FB2"

        val ovalProgress =
            if (jsonConfig.has("dualSpinnerColorFaceTec")) jsonConfig.getString("dualSpinnerColorFaceTec") else if (jsonConfig.has(
                    "primaryColor"
                )
            ) jsonConfig.getString("primaryColor") else "#417FB2"

        // Instructional text is the one colour that falls back to textColor rather than
        // primaryColor. Its default is the same blue as the primary default.
        val instructionalText =
            if (jsonConfig.has("textColorFaceTec")) jsonConfig.getString("textColorFaceTec") else if (jsonConfig.has(
                    "textColor"
                )
            ) jsonConfig.getString("textColor") else "#417FB2"

        val buttonAndFeedbackBarBackground =
            if (jsonConfig.has("buttonAndFeedbackBarColorFaceTec")) jsonConfig.getString("buttonAndFeedbackBarColorFaceTec") else if (jsonConfig.has(
                    "primaryColor"
                )
            ) jsonConfig.getString("primaryColor") else "#417FB2"

        val buttonAndFeedbackBarTextFont =
            if (jsonConfig.has("buttonAndFeedbackBarTextColorFaceTec")) jsonConfig.getString("buttonAndFeedbackBarTextColorFaceTec") else if (jsonConfig.has(
                    "textButtonColor"
                )
            ) jsonConfig.getString("textButtonColor") else "#ffffff"

        // When only primaryColor is given, its colour takes alpha 0x99 (about 60% opacity), so
        // "#417FB2" and "#FF417FB2" both become "#99417FB2".
        val buttonDisabled = if (jsonConfig.has("buttonColorPressedFaceTec")) jsonConfig.getString("buttonColorPressedFaceTec") else if (jsonConfig.has(
                "primaryColor"
            )
        ) "#99" + jsonConfig.getString("primaryColor").takeLast(6) else "#417FB2"

        // This checks the same first key as buttonDisabled. So when buttonColorPressedFaceTec is
        // set, both states get that exact colour and the 0x99 alpha is not applied.
        val buttonHighlight = if (jsonConfig.has("buttonColorPressedFaceTec")) jsonConfig.getString("buttonColorPressedFaceTec") else if (jsonConfig.has(
                "primaryColor"
            )
        ) jsonConfig.getString("primaryColor") else "#417FB2"


        // All strings are parsed here, before any FaceTecCustomization exists. Color.parseColor
        // accepts #RRGGBB, #AARRGGBB and a few colour names, and throws IllegalArgumentException
        // for anything else.
        val backgroundColor = Color.parseColor(background)

        val frameBackgroundColor = Color.parseColor(frameBackground)
        val frameBorderColor = Color.parseColor(frameBorder)
        val ovalStrokeColor = Color.parseColor(ovalStroke)
        val ovalProgressColor = Color.parseColor(ovalProgress)
        val instructionalTextColor = Color.parseColor(instructionalText)
        val buttonAndFeedbackBarBackgroundColor =
            Color.parseColor(buttonAndFeedbackBarBackground)
        val buttonAndFeedbackBarTextFontColor = Color.parseColor(buttonAndFeedbackBarTextFont)
        val buttonColorDisabled = Color.parseColor(buttonDisabled)
        val buttonColorHighlight = Color.parseColor(buttonHighlight)

        // The cancel button uses this drawable at the top-left corner; both values are applied in
        // the cancel button section below.
        val closeButtonIcon = R.drawable.true_ic_close
        val cancelButtonLocation =
            FaceTecCancelButtonCustomization.ButtonLocation.TOP_LEFT

        val securityWatermarkImage = FaceTecSecurityWatermarkImage.FACETEC


        // Initialize the object
        var result = FaceTecCustomization()

        /// Overlay Customization
        var overlayCustomization = result.overlayCustomization
        overlayCustomization.brandingImage = 0
        // No branding image is shown, whatever the JSON holds.
        overlayCustomization.showBrandingImage = false
        overlayCustomization.backgroundColor = backgroundColor


        /// Frame Customization
        var frameCustomization = result.frameCustomization
        // The frame corner radius is fixed at 20 and does not come from the JSON.
        frameCustomization.cornerRadius = 20
        frameCustomization.backgroundColor = frameBackgroundColor
        frameCustomization.borderColor = frameBorderColor


        /// Guidance Customization
        var guidanceCustomization = result.guidanceCustomization
        // The guidance screen reuses the frame background and instructional text colours, so it
        // always matches the frame.
        guidanceCustomization.backgroundColors = frameBackgroundColor
        guidanceCustomization.foregroundColor = instructionalTextColor
        guidanceCustomization.buttonBackgroundNormalColor =
            buttonAndFeedbackBarBackgroundColor
        guidanceCustomization.buttonBackgroundDisabledColor =
            buttonColorDisabled
        guidanceCustomization.buttonBackgroundHighlightColor =
            buttonColorHighlight

        // Button text keeps one colour in the normal, disabled and highlighted states; only the
        // button background changes between states.
        guidanceCustomization.buttonTextNormalColor =
            buttonAndFeedbackBarTextFontColor
        guidanceCustomization.buttonTextDisabledColor =
            buttonAndFeedbackBarTextFontColor
        guidanceCustomization.buttonTextHighlightColor =
            buttonAndFeedbackBarTextFontColor

        // The retry screen's image border and oval stroke follow the frame border colour, not the
        // oval stroke colour.
        guidanceCustomization.retryScreenImageBorderColor = frameBorderColor
        guidanceCustomization.retryScreenOvalStrokeColor = frameBorderColor


        /// Oval Customization
        var ovalCustomization = result.ovalCustomization

        ovalCustomization.strokeColor = ovalStrokeColor
        // Both progress colours take the same value, resolved from dualSpinnerColorFaceTec or
        // primaryColor.
        ovalCustomization.progressColor1 = ovalProgressColor
        ovalCustomization.progressColor2 = ovalProgressColor

        /// Feedback Customization
        var feedbackCustomization = result.feedbackCustomization
        // The feedback bar uses the same background and text colours as the normal buttons.
        feedbackCustomization.backgroundColors = buttonAndFeedbackBarBackgroundColor

        feedbackCustomization.textColor =
            buttonAndFeedbackBarTextFontColor

        /// Cancel Button Customization
        var cancelButtonCustomization = result.cancelButtonCustomization
        cancelButtonCustomization.customImage = closeButtonIcon
        cancelButtonCustomization.setLocation(cancelButtonLocation)

        /// Result Screen Customization
        var resultScreenCustomization =
            result.resultScreenCustomization
        resultScreenCustomization.backgroundColors = frameBackgroundColor
        resultScreenCustomization.foregroundColor = instructionalTextColor
        // The activity indicator, result animation background and upload fill all use the button
        // colour. The animation foreground uses the button text colour.
        resultScreenCustomization.activityIndicatorColor =
            buttonAndFeedbackBarBackgroundColor
        resultScreenCustomization.resultAnimationBackgroundColor =
            buttonAndFeedbackBarBackgroundColor
        resultScreenCustomization.resultAnimationForegroundColor =
            buttonAndFeedbackBarTextFontColor
        resultScreenCustomization.uploadProgressFillColor =
            buttonAndFeedbackBarBackgroundColor

        result.securityWatermarkImage = securityWatermarkImage


        /// ID Scan Customization
        var idScanCustomization = result.idScanCustomization
        // The ID scan screens reuse the same palette. The frame background colours the selection,
        // review and capture backgrounds. The button colours fill the text backgrounds and
        // buttons. The frame border colours the capture frame stroke.
        idScanCustomization.selectionScreenBackgroundColors =
            frameBackgroundColor
        idScanCustomization.selectionScreenForegroundColor = instructionalTextColor

        idScanCustomization.reviewScreenBackgroundColors =
            frameBackgroundColor
        // Review and capture screen text uses the button text colour, which pairs with the
        // button-coloured text background set next to it.
        idScanCustomization.reviewScreenForegroundColor =
            buttonAndFeedbackBarTextFontColor
        idScanCustomization.reviewScreenTextBackgroundColor =
            buttonAndFeedbackBarBackgroundColor

        idScanCustomization.captureScreenForegroundColor =
            buttonAndFeedbackBarTextFontColor
        idScanCustomization.captureScreenTextBackgroundColor =
            buttonAndFeedbackBarBackgroundColor
        idScanCustomization.buttonBackgroundNormalColor =
            buttonAndFeedbackBarBackgroundColor
        idScanCustomization.buttonBackgroundDisabledColor =
            buttonColorDisabled
        idScanCustomization.buttonBackgroundHighlightColor =
            buttonColorHighlight
        idScanCustomization.buttonTextNormalColor =
            buttonAndFeedbackBarTextFontColor
        idScanCustomization.buttonTextDisabledColor =
            buttonAndFeedbackBarTextFontColor
        idScanCustomization.buttonTextHighlightColor =
            buttonAndFeedbackBarTextFontColor
        idScanCustomization.captureScreenBackgroundColor =
            frameBackgroundColor
        idScanCustomization.captureFrameStrokeColor =
            frameBorderColor


        // Vocal guidance is always disabled, whatever the JSON holds.
        result.vocalGuidanceCustomization.mode =
            FaceTecVocalGuidanceCustomization.VocalGuidanceMode.NO_VOCAL_GUIDANCE


        return result
    }

}
