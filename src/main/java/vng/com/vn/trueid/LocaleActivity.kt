/*
 * Base activity that applies a stored language before any screen content is created.
 * attachBaseContext reads the saved language code from the default shared preferences, falls back
 * to the device language, and writes the code back. It then gives super a context whose
 * configuration uses that locale. It also updates the application resources and publishes them as
 * Helpers.resources. On create, and whenever focus returns, the action bar is hidden and the
 * status bar is kept transparent. onPause closes any shown loading dialog.
 */
package vng.com.vn.trueid

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import vng.com.vn.trueid.utils.Helpers

open class LocaleActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        val defaultLocaleCode = Locale.getDefault().language
        // A saved choice wins; with none saved, the device language is used and is then stored, so
        // later reads return the same code.
        val languageCode = PreferenceManager.getDefaultSharedPreferences(base).getString(
            "Locale.Helper.Selected.Language",
            defaultLocaleCode
        )
        val editor = PreferenceManager.getDefaultSharedPreferences(base).edit()
        // The "en" fallback applies only if getString returns null despite the default passed in.
        editor.putString("Locale.Helper.Selected.Language", languageCode ?: "en")
        editor.apply()
        editor.commit()

        // context starts as base. Only the N-and-later branch replaces it with a context built
        // from the new configuration; the older branch updates base's resources in place and
        // passes base itself to super.
        var context = base
        val resources: Resources?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val localeCode = languageCode ?: "en"
            val locale = Locale(localeCode)
            Locale.setDefault(locale)
            val configuration: Configuration = base.resources.configuration

            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            base.resources.updateConfiguration(configuration, base.resources.displayMetrics)
            context = base.createConfigurationContext(configuration)
        } else {
            val locale = Locale(languageCode ?: "en")
            Locale.setDefault(locale)
            resources = base.resources
            val configuration: Configuration = resources.configuration
            configuration.locale = locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale)
                configuration.setLocale(locale)
            }
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }

        // baseContext can be read below only after super has attached the context.
        super.attachBaseContext(context)

        Helpers.logDebug("attachBaseContext : set language")
        val currentLocaleCode = Locale.getDefault().language
        val savedLanguageCode = PreferenceManager.getDefaultSharedPreferences(base).getString(
            "Locale.Helper.Selected.Language",
            currentLocaleCode
        )
        val locale = if (savedLanguageCode != null) Locale(savedLanguageCode) else null
        val configuration: Configuration = baseContext.resources.configuration
        configuration.setLocale(locale)
        baseContext.resources.updateConfiguration(
            configuration,
            baseContext.resources.displayMetrics
        )
        // The application context's resources are updated too, so lookups through
        // Helpers.resources, assigned just below, use the chosen locale rather than the device
        // one.
        baseContext.applicationContext.resources.updateConfiguration(
            configuration,
            baseContext.resources.displayMetrics
        )
        Helpers.resources = baseContext.applicationContext.resources
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied every time the window regains focus, not only once in onCreate.
        if (hasFocus) ViewUtils.setTransparentStatusBar(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        ViewUtils.setTransparentStatusBar(this)
    }

    override fun onPause() {
        // Closes any shown loading dialog and clears the shared reference on every pause, so a
        // later screen does not act on a dialog from this one.
        if (LoadingDialogUtil.dialog != null && LoadingDialogUtil.dialog!!.isShowing) {
            LoadingDialogUtil.dialog?.dismiss()
        }
        LoadingDialogUtil.dialog = null
        super.onPause()
    }
}
