/*
 * Reads build and device identity values from android.os.Build when a DeviceInfo is constructed,
 * and composes a display name from manufacturer and model. The companion checks NFC through the
 * system NfcManager and, when asked, shows an alert through DialogHolder if NFC is missing or
 * turned off. A nested reader gets Android system properties by reflection on the SystemProperties
 * class. It caches the looked-up method in companion state, and after the first failure it uses
 * the getprop command for good.
 */
package vng.com.vn.trueid

import android.annotation.SuppressLint
import android.content.Context
import android.nfc.NfcManager
import android.os.Build
import android.view.View
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.util.Locale
import vng.com.vn.trueid.utils.Helpers

class DeviceInfo(context: Context) {

    /**
     * Every field is read from Build once, in declaration order, at construction; deviceName comes
     * from buildDeviceName, which reads Build itself rather than these fields.
     */
    val manufacturer = Build.MANUFACTURER
    private val brand = Build.BRAND
    private val buildType = Build.TYPE
    private val buildRelease = Build.VERSION.INCREMENTAL
    val deviceName = buildDeviceName()
    private val buildHardware = Build.HARDWARE
    private val buildBoard = Build.BOARD
    private val buildBootloader = Build.BOOTLOADER
    private val buildUser = Build.USER
    private val buildHost = Build.HOST
    val osRelease = Build.VERSION.RELEASE
    val sdkVersion = Build.VERSION.SDK_INT
    private val buildId = Build.ID
    private val buildTime = Build.TIME
    val fingerprint = Build.FINGERPRINT
    val buildNumber = Build.DISPLAY

    @SuppressLint("DefaultLocale")
    private fun buildDeviceName(): String {
        val deviceModel = Build.MODEL
        val deviceManufacturer = Build.MANUFACTURER

        // Example: manufacturer "Acme" and model "X1" give "Acme X1", while model "acme X1" gets
        // no prefix because the prefix check ignores case, and becomes "Acme X1".
        var deviceName: String = deviceModel

        //-- If model name doesn't contain manufacturer name, combine them to get full device name
        if (!deviceModel.lowercase(Locale.getDefault()).startsWith(
                deviceManufacturer.lowercase(
                    Locale.getDefault()
                )
            )
        ) deviceName =
            "$deviceManufacturer $deviceName"

        // Only the first character is raised, so manufacturer "acme" with model "X1" yields "acme
        // X1" and then "Acme X1"; an empty name skips this step.
        if (deviceName.isNotEmpty() && deviceName.first().isLowerCase()) {
            deviceName = deviceName.replaceFirstChar { it.uppercaseChar() }
        }

        return deviceName
    }

    companion object NfcHelper {
        /**
         * Shared by every caller in the process: once set, reflection is never tried again and
         * getSystemProperty goes straight to getprop.
         */
        private var systemPropsFailed = false
        /**
         * Cached reflection handle for SystemProperties.get(String, String), looked up on first
         * use and cleared when a call through it throws.
         */
        private var systemPropsMethod: Method? = null

        fun hasNfcHardware(): Boolean {
            // Uses Helpers.activity, not a passed context; a null default adapter is taken to mean
            // the device has no NFC hardware.
            val manager = Helpers.activity.getSystemService(Context.NFC_SERVICE) as NfcManager
            val adapter = manager.defaultAdapter

            return adapter != null
        }

        fun checkNfcState(
            isShowPopup: Boolean,
            context: Context,
            positiveListener: View.OnClickListener? = null,
            negativeListener: View.OnClickListener? = null
        ): Boolean {
            val manager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
            val adapter = manager.defaultAdapter

            // Returns true only when an adapter exists and is enabled; every other path returns
            // false, and shows an alert only when isShowPopup is true.
            if (adapter != null && adapter.isEnabled) {
                Helpers.logDebug("defaultAdapter != null && defaultAdapter.isEnabled")
                return true
            }

            if (adapter == null) {//nfc is not available
                if (isShowPopup) {
                    Helpers.logDebug("defaultAdapter == null")
                    // Only show the alert when no other dialog is currently visible
                    val dialog = DialogHolder.dialog
                    if (!(dialog != null && dialog.isShowing)) {
                        // The missing-hardware alert gets no negative listener, unlike the NFC-off
                        // alert below.
                        DialogHolder.showAlert(context, context.resources.getString(R.string.true_nfc_404), positiveListener, null)
                    }
                }
                return false
            }

            if (isShowPopup) {
                Helpers.logDebug("true_nfc_off")
                val dialog = DialogHolder.dialog
                // As above, the alert is skipped while DialogHolder already holds a showing
                // dialog, so repeated checks don't stack alerts.
                if (!(dialog != null && dialog.isShowing)) {
                    DialogHolder.showAlert(context, context.resources.getString(R.string.true_nfc_off), positiveListener, negativeListener)
                }
            }
            return false
        }

        internal object SystemPropertyReader {

            @SuppressLint("PrivateApi")
            fun getSystemProperty(propName: String, defaultResult: String): String {
                if (!systemPropsFailed) {
                    // Any exception from the lookup or the invoke is caught below and turns off
                    // reflection for all later calls.
                    try {
                        if (systemPropsMethod == null) {
                            systemPropsMethod = Class.forName(
                                "android.os.SystemProperties"
                            ).getMethod(
                                "get", String::class.java, String::class.java
                            )
                        }
                        val result = systemPropsMethod!!.invoke(
                            null,
                            propName,
                            defaultResult
                        ) as String?
                        return result ?: defaultResult
                    } catch (e: Exception) {
                        systemPropsMethod = null
                        systemPropsFailed = true
                    }
                }
                // Fall back to the getprop shell tool when reflection is unavailable
                var processObj: Process? = null
                return try {
                    // getprop gets the default as its second argument and its first output line is
                    // returned; an IOException returns defaultResult, and the process is destroyed
                    // whether or not reading succeeded.
                    processObj = Runtime.getRuntime().exec(
                        arrayOf("getprop", propName, defaultResult)
                    )
                    val reader = BufferedReader(InputStreamReader(processObj.inputStream))
                    reader.readLine()
                } catch (e: IOException) {
                    defaultResult
                } finally {
                    processObj?.destroy()
                }
            }
        }
    }
}
