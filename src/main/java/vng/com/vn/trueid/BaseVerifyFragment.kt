/*
 * Base fragment for the verification screens. It fetches the activity-scoped EkycViewModel that
 * all screens share, and gives them a click debounce, a retry counter that ends the session at a
 * limit, theme-built drawables, loading-dialog helpers and a step bar. Subclasses override the
 * empty hooks for camera, session and theme work. The attached activity is kept from onAttach and
 * used by getCurrentActivity, with requireActivity as the fallback. viewModel is only set in
 * onCreate, so registerFailure and setupStepBar need that step to have run first.
 */
package vng.com.vn.trueid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import vng.com.vn.trueid.models.SecurityEx
import vng.com.vn.trueid.models.TrueError
import vng.com.vn.trueid.utils.Helpers

abstract class BaseVerifyFragment : Fragment() {
    /**
     * Failures counted by registerFailure for this fragment instance; nothing shown here lowers
     * it.
     */
    private var retryCount = 0
    private var activity: Activity? = null
    lateinit var viewModel: EkycViewModel

    /**
     * Set by tryClick and cleared on the main looper after the delay; while it is true, tryClick
     * reports the tap as blocked.
     */
    var clickLocked = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as? Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the host activity, so every fragment of that activity gets the same
        // EkycViewModel instance and sees the same screenList.
        viewModel = ViewModelProvider(requireActivity()).get(EkycViewModel::class.java)
    }

    /**
     * Returns false when the tap may proceed and starts a lock for timeDelay ms; returns true
     * while the lock holds. With the default 1000, taps at 0 ms and 300 ms give false then true,
     * and a tap at 1200 ms gives false again.
     */
    open fun tryClick(timeDelay: Long = 1000) = if (!clickLocked) {
        clickLocked = true
        Handler(Looper.getMainLooper()).postDelayed({ clickLocked = false }, timeDelay)
        Helpers.logDebug(" checkClick checkClick checkClick false")
        false
    } else {
        Helpers.logDebug(" checkClick checkClick checkClick true")
        true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        System.currentTimeMillis()
    }

    open fun onNewIntent(intent: Intent) {
        Helpers.logDebug("onNewIntent onNewIntent onNewIntent onNewIntent")
    }

    override fun onResume() {
        Helpers.logDebug("onResume onResume onResume onResume")
        super.onResume()
    }

    /**
     * Reads the platform status_bar_height dimension in pixels; getIdentifier returns 0 when no
     * such resource exists, and then the 24 dp fallback from Helpers.dpToPx is kept.
     */
    fun getStatusBarHeight(): Int {
        var result = Helpers.dpToPx(24)
        val resourceId = getCurrentActivity().resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = getCurrentActivity().resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Outline-only shape with a 1 px stroke in the theme secondary color, no fill, and corners
     * from the theme borderRadius.
     */
    fun createBorderDrawable(): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = ThemeHolder.theme.borderRadius.toFloat()
            setStroke(1, ThemeHolder.theme.secondaryColor)
        }
    }

    /**
     * Solid primary-color shape with the theme corner radius.
     */
    fun createFilledDrawable(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(ThemeHolder.theme.primaryColor)
            cornerRadius = ThemeHolder.theme.borderRadius.toFloat()
            setStroke(0, ThemeHolder.theme.primaryColor) // Tắt viền
        }
    }

    fun createInputDrawable(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(ThemeHolder.theme.backgroundColor)
            // A quarter of the theme radius, e.g. borderRadius 16 gives 4.
            cornerRadius = ThemeHolder.theme.borderRadius.toFloat() / 4
            val defaultColor =
                if (Helpers.isInitialized()) Helpers.activity.getString(R.color.true_border_input_color) else "#FFFFFF"
            // 2 px border from the borderInputColor config string when present, otherwise from the
            // resource color, or white when Helpers is not initialized.
            setStroke(
                2, Color.parseColor(
                    ThemeHolder.theme.getConfigColorString("borderInputColor") ?: defaultColor
                )
            )
        }
    }

    /**
     * Prefers the activity stored in onAttach; otherwise falls back to requireActivity, which
     * throws IllegalStateException when the fragment has no host.
     */
    fun getCurrentActivity(): Activity = activity ?: requireActivity()

    val hostActivity: Activity
        get() = getCurrentActivity()

    // Hooks the screens override; each does nothing here.
    open fun prepareCamera() {}
    open fun startCameraProvider() {}
    open fun postStartStep() {}
    open fun initSession() {}
    open fun applyStyles() {}
    open fun applyTheme() {}
    open fun applyThemeAsync() {}
    open fun setupListeners() {}
    open fun onFaceGood() {}
    open fun onFaceLost() {}

    /**
     * Counts one failure and returns true once the count reaches TrueID.maxRetry(), after
     * resetting SessionState, storing a LOCK_OUT TrueError and finishing through the view model.
     * With maxRetry 3 the first two calls return false and the third returns true, so callers
     * offer a retry only on false.
     */
    fun registerFailure(): Boolean {
        retryCount++
        return if (retryCount >= TrueID.maxRetry()) {
            SessionState.reset()
            val err = TrueError(SecurityEx.LOCK_OUT.code, SecurityEx.LOCK_OUT.toString())
            SessionState.lastError = err
            viewModel.finishEkyc()
            true
        } else {
            false
        }

    }

    open fun hideOverlayOnUi() {
        getCurrentActivity().runOnUiThread {
            LoadingDialogUtil.hideProgressDialog(getCurrentActivity())
        }
    }

    /**
     * Dismisses the shared LoadingDialogUtil dialog only if it is showing, then drops the
     * reference either way.
     */
    open fun dismissDialogOnUi() {
        getCurrentActivity().runOnUiThread {
            if (LoadingDialogUtil.dialog != null && LoadingDialogUtil.dialog!!.isShowing) {
                LoadingDialogUtil.dialog?.dismiss()
            }
            LoadingDialogUtil.dialog = null
        }
    }

    fun setupStepBar(progressBarLayout: LinearLayout, name: String) {
        Helpers.logDebug(viewModel.screenList.toString())
        // Draws nothing when the step bar is disabled or the flow has exactly one screen.
        if (TrueID.isShowStepBar() && viewModel.screenList.size != 1) {
            // Left, right and top margins all use the configUI defaultSpacing in dp, or 18 dp when
            // that key is absent.
            progressBarLayout.setMarginsAndLayout(
                leftMargin = Helpers.dpToPx(
                    if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18
                ),
                rightMargin = Helpers.dpToPx(
                    if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18
                ),
                topMargin = (Helpers.dpToPx(
                    if (TrueID.configUI.has("defaultSpacing")) TrueID.configUI.getInt("defaultSpacing") else 18
                ))
            )
            // The segment count leaves out a SCAN screen when the list has one.
            var size = viewModel.screenList.size
            if (viewModel.screenList.contains("SCAN")) {
                size--
            }
            // Flips to true once the loop reaches the current screen, so segments up to and
            // including it get stepBarColor and later ones get stepBarBackgroundColor. For screens
            // [A, B, C] with name B, A and B are filled and C gets the background color.
            var isSelectedTab = false


            // Listener để chờ layout hoàn tất
            val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                // Runs after the layout pass, because measuredWidth is 0 before it; removing the
                // listener first means the segments are built only once.
                override fun onGlobalLayout() {
                    // Gỡ bỏ listener ngay sau khi thực thi để tránh bị gọi lặp lại
                    progressBarLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // Tính toán lại chiều rộng khi layout đã sẵn sàng
                    val calculateWeightStepBar = (progressBarLayout.measuredWidth - (size - 1) * 10) / size
                    Helpers.logDebug("nameClass :$name")
                    viewModel.screenList.forEach { nameClass ->
                        Helpers.logDebug("nameClass :$nameClass")
                        val view = LinearLayout(getCurrentActivity()).apply {
                            layoutParams = LinearLayout.LayoutParams(calculateWeightStepBar, LinearLayout.LayoutParams.MATCH_PARENT)
                            setBackgroundColor(
                                if (name != nameClass && isSelectedTab) {
                                    val defaultColor = if (Helpers.isInitialized()) Helpers.activity.getString(
                                        R.color.true_step_bar_background_color
                                    ) else "#E4F4FF"
                                    val colorKey = "stepBarBackgroundColor"
                                    // A config color is used only when it starts with # and has 7
                                    // or 9 characters; otherwise the resource default is parsed,
                                    // or the literal when Helpers is not initialized.
                                    val configColor = if (TrueID.configUI.has(colorKey) && TrueID.configUI.getString(colorKey).let { color ->
                                            color.startsWith("#") && (color.length == 7 || color.length == 9)
                                        }
                                    ) TrueID.configUI.getString(colorKey) else null
                                    Color.parseColor(configColor ?: defaultColor)
                                } else {
                                    if (name == nameClass) isSelectedTab = true
                                    val defaultColor = if (Helpers.isInitialized()) Helpers.activity.getString(
                                        R.color.true_step_bar_color
                                    ) else "#1780DE"
                                    val colorKey = "stepBarColor"
                                    val configColor = if (TrueID.configUI.has(colorKey) && TrueID.configUI.getString(colorKey).let { color ->
                                            color.startsWith("#") && (color.length == 7 || color.length == 9)
                                        }
                                    ) TrueID.configUI.getString(colorKey) else null
                                    Color.parseColor(configColor ?: defaultColor)
                                }
                            )
                            orientation = LinearLayout.VERTICAL
                        }

                        progressBarLayout.addView(view)

                        // A 10 px spacer follows every segment, matching the gap used in the width
                        // calculation.
                        val spaceView = LinearLayout(context).apply {
                            layoutParams = LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT)
                        }
                        progressBarLayout.addView(spaceView)
                    }
                }
            }

            // Đăng ký listener vào ViewTreeObserver
            progressBarLayout.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

}
