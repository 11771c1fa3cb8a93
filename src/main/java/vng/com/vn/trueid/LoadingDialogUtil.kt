/*
 * Shows and hides one loading spinner dialog, kept in a companion-level field that every caller
 * shares. showProgressDialog first dismisses any dialog still held, then builds a borderless,
 * non-cancelable dialog from the progress layout. It tints the spinner with a configured or
 * fallback colour and shows it with the system bars hidden. hideProgressDialog dismisses the held
 * dialog and clears the field, so a later show always starts fresh.
 */
package vng.com.vn.trueid

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import vng.com.vn.trueid.utils.Helpers

class LoadingDialogUtil {
    companion object {

        fun showProgressDialog(context: Context) {
            // An earlier dialog still showing is closed first, so the one held here is the only one
            // shown and hideProgressDialog can always close it.
            hideProgressDialog(context)
            dialog = Dialog(context)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setContentView(R.layout.trueid_progress_dialog)
            dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Back presses do not close the dialog, and neither do outside touches (set below), so
            // only hideProgressDialog removes it.
            dialog!!.setCancelable(false)
            val progressViewBar = dialog!!.findViewById<ProgressBar>(R.id.trueProgressViewBar)
            progressViewBar.isIndeterminate = true

            val spinner: Drawable = progressViewBar.indeterminateDrawable
            // The resource lookup needs Helpers' activity, so the literal string is used until
            // Helpers is initialized.
            val colorCode = if(Helpers.isInitialized()) Helpers.activity.getString(R.color.true_primary_color) else "#1780DE"
            val colorKey = "primaryColor"
            // A configured colour is only taken when it looks like #RRGGBB or #AARRGGBB
            val configColor = if (TrueID.configUI.has(colorKey) && TrueID.configUI.getString(colorKey).let { color ->
                    color.startsWith("#") && (color.length == 7 || color.length == 9)
                }) TrueID.configUI.getString(colorKey) else null
            val color = configColor ?: colorCode
            spinner.setColorFilter(
                Color.parseColor(color),
                PorterDuff.Mode.MULTIPLY
            )
            dialog!!.setCanceledOnTouchOutside(false)
            // The window stays non-focusable while it is shown and while the hidden-bar flags are
            // applied; focus is given back only afterwards, which keeps the system bars from being
            // revealed as the dialog appears.
            dialog!!.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            dialog!!.show()
            // These flags hide the status and navigation bars; with IMMERSIVE_STICKY a swipe shows
            // them only briefly.
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            dialog!!.window?.decorView?.systemUiVisibility = uiOptions
            dialog!!.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

        /**
         * Dismisses the dialog that showProgressDialog shows, if it still shows.
         */
        fun hideProgressDialog(context: Context) {
            if (dialog?.isShowing == true) dialog?.dismiss()
            dialog = null
        }

        /**
         * Null when no dialog is held; replaced on every show and cleared on every hide.
         */
        var dialog: Dialog? = null
    }
}
