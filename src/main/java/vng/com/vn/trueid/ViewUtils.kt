/*
 * Gathers stateless view helpers used across the screens: system bar styling driven by
 * ThemeHolder, margin changes, vector path recoloring, visibility switches, HTML text, and a font
 * named in TrueID.configUI. The extension functions at the end only forward to these methods, so
 * either call style gives the same behavior, and a change made here reaches both.
 */
package vng.com.vn.trueid

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.devs.vectorchildfinder.VectorChildFinder
import vng.com.vn.trueid.utils.Helpers

object ViewUtils {

    fun setTransparentStatusBar(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The light-status-bar flag is added only when the theme background is not dark,
                // which turns the status icons dark on light backgrounds. Both branches keep an
                // immersive full-screen layout with the navigation bar hidden.
                window.decorView.systemUiVisibility = when (ThemeHolder.theme.isDarkColor(ThemeHolder.theme.backgroundColor)) {
                    true -> View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    false -> View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                }
            } else {
                // Below M the light-status-bar flag is not available, so only the full-screen
                // layout flag is set.
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            // The transparent color takes effect because translucent status was cleared and system
            // bar background drawing was enabled above.
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    fun setTopMargin(view: View, margin: Int) {
        // The cast throws ClassCastException when the view's params carry no margins; the same
        // holds in setMargins.
        val params =
            view.layoutParams as ViewGroup.MarginLayoutParams
        // Left, right and bottom margins are reset to 0 rather than kept.
        params.setMargins(0, margin, 0, 0)
        // Reassigning layoutParams is what makes the view lay itself out again with the new
        // margins.
        view.layoutParams = params
    }

    fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val params =
            view.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(left, top, right, bottom)
        view.layoutParams = params
    }

    fun setMarginsAndLayout(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutParams = view.layoutParams

        // Unlike setTopMargin and setMargins, this silently does nothing for params without
        // margins.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.setMargins(left, top, right, bottom)
            view.requestLayout()
        }
    }

    fun setVectorPathColor(
        pathView: ImageView,
        context: Context,
        vectorResId: Int,
        pathName: String,
        colorId: Int
    ) {
        // The finder ties the vector resource to pathView, the named path is recolored, and
        // invalidate redraws the view. colorId is stored as the path's fill color as it is given.
        val vectorChildFinder = VectorChildFinder(context, vectorResId, pathView)
        val path = vectorChildFinder.findPathByName(pathName)
        path.fillColor = colorId
        pathView.invalidate()
    }

    fun setGone(view: View) {
        view.visibility = View.GONE
    }

    fun applyCustomFont(textView: TextView) {
        val currentTypeface = textView.typeface
        // Starts empty, so without a fontName key the typeface is left unchanged.
        var fontPath = ""

        if (TrueID.configUI.has("fontName")) {
            fontPath = TrueID.configUI.getString("fontName")
        }

        // Blank names are skipped, so whitespace in the config does not trigger a resource lookup.
        if (fontPath.isNotEmpty() && fontPath.isNotBlank()) {
            // check found font file for font
            var resId = Helpers.getResourceId(fontPath, "font")
            // check fonts
            if (resId == -1) {
                // The fonts resource type is tried only when the lookup under the font type
                // returned -1.
                resId = Helpers.getResourceId(fontPath, "fonts")
            }
            // Only a positive id is applied, so an unknown name keeps the current font. The
            // current style, such as bold, is carried over to the new typeface.
            if (resId > 0) {
                textView.setTypeface(ResourcesCompat.getFont(textView.context, resId), currentTypeface.style)
            }
        }


    }

    fun setHtmlText(textView: TextView, html: String) {
        // Empty input becomes empty text without going through HTML parsing. Android N and later
        // use the legacy mode flag; older versions use the one-argument form.
        val spannedText = if (html.isEmpty()) {
            SpannableString("")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }

        textView.text = spannedText
    }

    fun setTextFromResource(textView: TextView, resourceId: Int) {
        val resources = textView.resources
        // Resource strings go through the same HTML parsing, so markup inside them is rendered,
        // not shown as text.
        val htmlString = resources.getString(resourceId)
        setHtmlText(textView, htmlString)
    }

    fun setInvisible(view: View) {
        view.visibility = View.INVISIBLE
    }

    fun setVisible(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Behaves exactly like setVisible.
     */
    fun makeVisible(view: View) {
        setVisible(view)
    }
}

// The screens call ViewUtils' helpers on the view itself.
fun View.setGone() = ViewUtils.setGone(this)

fun View.setVisible() = ViewUtils.setVisible(this)

fun View.makeVisible() = ViewUtils.makeVisible(this)

fun View.setInvisible() = ViewUtils.setInvisible(this)

fun TextView.applyCustomFont() = ViewUtils.applyCustomFont(this)

fun TextView.setHtmlText(html: String) = ViewUtils.setHtmlText(this, html)

fun TextView.setTextFromResource(resourceId: Int) = ViewUtils.setTextFromResource(this, resourceId)

/**
 * Like the method it forwards to, this sets only the top margin and clears the other three.
 */
fun View.setTopMargin(margin: Int) = ViewUtils.setTopMargin(this, margin)

fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) = ViewUtils.setMargins(this, left, top, right, bottom)

/**
 * The same margin on all four sides.
 */
fun View.setMargin(margin: Int) = ViewUtils.setMargins(this, margin, margin, margin, margin)

/**
 * The defaults let callers name only the sides they want. Any side not named becomes 0 instead of
 * keeping its old value.
 */
fun View.setMarginsAndLayout(leftMargin: Int = 0, topMargin: Int = 0, rightMargin: Int = 0, bottomMargin: Int = 0) =
    ViewUtils.setMarginsAndLayout(this, leftMargin, topMargin, rightMargin, bottomMargin)

fun ImageView.setVectorPathColor(context: Context, vectorResId: Int, pathName: String, colorId: Int) =
    ViewUtils.setVectorPathColor(this, context, vectorResId, pathName, colorId)
