/*
 * Shows a themed alert dialog that cannot be cancelled, and keeps one shared reference to it so
 * that a later call or the OK button can close it. showAlert builds the dialog from the alert
 * layout and applies ThemeHolder colors, the corner radius and the configured font. It wires the
 * OK button and the optional close button, then shows the dialog full screen with hidden system
 * bars. dismissDialog closes whatever dialog the shared reference holds and clears the reference,
 * so that reference is the only link between the two methods.
 */
package vng.com.vn.trueid

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

class DialogHolder {

    companion object {

        /**
         * Only one dialog is tracked at a time. Each showAlert closes the earlier alert before
         * replacing this reference, so OK or dismissDialog always closes the one on screen.
         */
        var dialog: Dialog? = null

        /**
         * Takes the clicked view so it can be passed straight in as a click handler. The reference
         * is cleared whether or not the dialog was showing.
         */
        fun dismissDialog(view: View) {
            if (dialog != null && dialog?.isShowing == true)
                dialog?.dismiss()
            dialog = null
        }

        fun showAlert(
            context: Context,
            title: String,
            okListener: View.OnClickListener?,
            closeListener: View.OnClickListener?
        ) {
            dialog?.dismiss()
            dialog = Dialog(context)

            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog?.setContentView(R.layout.trueid_alert_view)
            // The back key and taps outside the dialog do not close it.
            dialog?.setCancelable(false)


            dialog?.findViewById<TextView>(R.id.alertTitle)?.apply {
                ViewUtils.setHtmlText(this, title)
                ViewUtils.applyCustomFont(this)
                setTextColor(ThemeHolder.theme.textColor)
            }

            dialog?.findViewById<TextView>(R.id.ok)?.setOnClickListener {
                dismissDialog(it)
            }

            // The default OK handler dismisses the dialog. A non-null okListener replaces that
            // handler, so the listener must dismiss the dialog itself if the dialog should close.
            if (okListener != null) dialog?.findViewById<TextView>(R.id.ok)
                ?.setOnClickListener(okListener)

            // The close button is made visible and styled only when a closeListener is given;
            // otherwise it keeps its layout state.
            if (closeListener != null) dialog?.findViewById<TextView>(R.id.btnClose)?.apply {
                setOnClickListener(closeListener)
                ViewUtils.makeVisible(dialog!!.findViewById<TextView>(R.id.btnClose))
                ViewUtils.applyCustomFont(dialog!!.findViewById(R.id.btnClose))
                setTextColor(ThemeHolder.theme.primaryColor)
            }

            val theme = ThemeHolder.theme

            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(theme.backgroundColor)
            // borderRadius is used directly as a pixel radius for the dialog background.
            gradientDrawable.cornerRadius = theme.borderRadius.toFloat()
            gradientDrawable.setStroke(0, theme.backgroundColor)
            dialog?.window?.setBackgroundDrawable(gradientDrawable)

            dialog?.findViewById<TextView>(R.id.ok)?.apply {
                ViewUtils.applyCustomFont(this)
                setTextColor(theme.primaryColor)
            }

            // The window stays non-focusable while it is shown and while the full-screen flags are
            // set below. Focus is restored only afterwards, so the dialog already has those flags
            // before it can take focus.
            dialog?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )

            dialog?.show()

            dialog?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }
}
