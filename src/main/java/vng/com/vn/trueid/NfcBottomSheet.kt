/*
 * Shows NFC scan progress or an error message in a bottom sheet with a cancel button. onCreateView
 * looks up the views and stores them in lateinit fields, and onViewCreated then styles them from
 * ThemeHolder.theme. So showScanning and showError must only be called once the view exists, or
 * reading the lateinit fields throws. Both methods post their work to the UI thread of
 * Helpers.activity, switch which icon is visible and set the message as HTML. onCreateDialog sets
 * immersive system UI flags and, on API 27 and later, gives the window a layered background.
 */
package vng.com.vn.trueid

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import pl.droidsonroids.gif.GifImageView
import vng.com.vn.trueid.utils.Helpers

internal class NfcBottomSheet() : BottomSheetDialogFragment() {
    lateinit var message: TextView
    lateinit var btnCancel: AppCompatButton
    lateinit var icScan: GifImageView
    lateinit var icError: AppCompatImageView

    override fun getTheme(): Int {
        return R.style.NoBackgroundDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view: View =
            inflater.inflate(R.layout.trueid_bottom_sheet_nfc, container, false)
        val title: TextView = view.findViewById(
            R.id.trueid_bottom_sheet_nfc_title)
        message = view.findViewById(R.id.trueid_bottom_sheet_nfc_message)
        btnCancel = view.findViewById(R.id.trueid_bottom_sheet_nfc_btn_cancel)
        icScan = view.findViewById(R.id.icScan)
        icError = view.findViewById(R.id.icAlert)

        // The cancel button only dismisses the sheet and fires no other callback.
        btnCancel.setOnClickListener(this::onCancelClick)
        view.setBackgroundResource(R.drawable.trueid_bottm_sheet_rounded_bg)
        return view
    }

    /**
     * This can be called from any thread, because the view update is posted to the UI thread of
     * Helpers.activity.
     */
    fun showScanning(str: String) {
        Helpers.activity.runOnUiThread {
            setScanningState(str)
        }
    }
    fun showError(str: String) {
        Helpers.activity.runOnUiThread {
            setErrorState(str)
        }
    }
    /**
     * The two setters mirror each other, so after either one runs exactly one of icScan and
     * icError is visible.
     */
    private fun setScanningState(str: String) {
        icError.visibility = View.GONE
        icScan.visibility = View.VISIBLE
        ViewUtils.setHtmlText(message, str)
    }
    private fun setErrorState(str: String) {
        icError.visibility = View.VISIBLE
        icScan.visibility = View.GONE
        ViewUtils.setHtmlText(message, str)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Styling runs here because onCreateView has already assigned message and btnCancel.
        message.applyCustomFont()

        val currentTheme = ThemeHolder.theme
        message.setTextColor(currentTheme.textColor);

        val radius = currentTheme.borderRadius
        // No fill colour is set, so only the rounded corners and the 1 px stroke show; a
        // borderRadius of 8 gives 8 px corners. The stroke still applies after assignment because
        // it is the same drawable object.
        val mGradientDrawable = GradientDrawable();
        mGradientDrawable.cornerRadius = radius.toFloat();
        btnCancel.background = mGradientDrawable;
        mGradientDrawable.setStroke(1, currentTheme.secondaryColor);
        btnCancel.setTextColor(currentTheme.secondaryColor);

    }

    private fun onCancelClick(view: View?) {
        dismiss()
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LOW_PROFILE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val window = dialog.window
            window?.let {
                val displayMetrics = DisplayMetrics()
                it.windowManager.defaultDisplay.getMetrics(displayMetrics)
                // colorDrawable has no colour, so the top layer is empty. The white layer is inset
                // from the top by heightPixels, so on a display that reports 2340 px it starts at
                // y=2340 and paints only beyond that height.
                val colorDrawable = GradientDrawable()
                val whiteDrawable = GradientDrawable()
                whiteDrawable.shape = GradientDrawable.RECTANGLE
                whiteDrawable.setColor(Color.WHITE)
                val drawableList = ArrayList<Drawable>()
                drawableList.add(colorDrawable)
                drawableList.add(whiteDrawable)
                val layerDrawable = LayerDrawable(drawableList.toTypedArray())
                // The white layer starts below the screen height, behind the navigation bar
                layerDrawable.setLayerInset(1, 0, displayMetrics.heightPixels, 0, 0)
                it.setBackgroundDrawable(layerDrawable)
            }
        }

        return dialog
    }

}
