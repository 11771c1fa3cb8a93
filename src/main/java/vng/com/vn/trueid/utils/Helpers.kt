package vng.com.vn.trueid.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONObject
import vng.com.vn.trueid.DeviceInfo
import vng.com.vn.trueid.TrueID
import vng.com.vn.trueid.TrueIdClient

class Helpers {

    companion object {
        lateinit var resources: Resources
        lateinit var activity: Activity

        var debugEnabled = false
        /**
         * A fresh random value per process until initialize replaces it, so JSON built earlier
         * carries an ID that will not match later ones.
         */
        var deviceId: String = UUID.randomUUID().toString()
        lateinit var applicationId: String
        lateinit var appVersion: String
        lateinit var packageName: String

        lateinit var prefs: SharedPreferences

        /**
         * Backed by JNI; calling it before the native library is loaded throws
         * UnsatisfiedLinkError.
         */
        external fun getSSLCertificatePining(value: String): String

        // Initialize resources and other components from the host activity
        fun initialize(activity: Activity) {
            // Every other helper reads these lateinit fields, so calling one before initialize
            // throws UninitializedPropertyAccessException.
            Helpers.activity = activity
            Helpers.resources = activity.resources

            Helpers.prefs = Helpers.activity.getSharedPreferences("trueID", Context.MODE_PRIVATE)

            val applicationInfoPackageName = activity.applicationInfo.packageName
            // A class with no package reports null, and the fallback then makes both names equal.
            val activityPackageName = Helpers.activity.javaClass.`package`?.name ?: Helpers.activity.applicationInfo.packageName

            // Xác định packageName dựa trên so sánh
            packageName = if (applicationInfoPackageName == activityPackageName) {
                applicationInfoPackageName  // Nếu giống nhau, sử dụng giá trị gốc
            } else {
                var commonPrefixLength = 0
                for (i in applicationInfoPackageName.indices) {
                    if (i < activityPackageName.length) {
                        if (applicationInfoPackageName[i] == activityPackageName[i]) {
                            commonPrefixLength++
                        } else {
                            break
                        }
                    } else {
                        break
                    }
                }
                // Keeps the shared leading characters, which can end on a dot: "com.example.app"
                // and "com.example.ui" give "com.example.", and with no shared characters the
                // result is empty.
                applicationInfoPackageName.substring(0, commonPrefixLength)  // Lấy phần chuỗi chung
            }

            // Thiết lập debugEnabled dựa trên cờ debug
            debugEnabled = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

            logDebug("packageName :$packageName")
            // Logged whatever debugEnabled is, unlike logDebug.
            Log.wtf("trueID", "isDebug $debugEnabled")

            try {
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_ACTIVITIES)
                logDebug("PackageName = ${packageInfo.packageName}\nVersionCode = ${packageInfo.versionCode}\nVersionName = ${packageInfo.versionName}\nPermissions = ${packageInfo.permissions}")
                // Set as soon as packageInfo is read, so a missing BuildConfig class below leaves
                // them in place.
                appVersion = packageInfo.versionCode.toString()
                applicationId = packageInfo.packageName

                // Removes the doubled dot a dotted prefix produces, so "com.example." gives
                // "com.example.BuildConfig". An empty prefix leaves ".BuildConfig", which
                // Class.forName cannot load, so the catch branch runs.
                val buildConfigName = "$packageName.BuildConfig".replace("..", ".")
                val buildConfigClass = Class.forName(buildConfigName).kotlin
                logDebug("buildConfigClass :$buildConfigClass")
            } catch (e: Exception) {
                logDebug(e.printStackTrace())
                // Debug logging also switches off here, so every logDebug after a failed lookup is
                // silent.
                debugEnabled = false
                // Placeholders only when the package info itself could not be read.
                if (!::appVersion.isInitialized) {
                    appVersion = "unknow"
                    applicationId = "unknow"
                }
            } finally {
                // Runs on success and on failure, so deviceId always stops being the random
                // placeholder once initialize returns.
                deviceId = generateDeviceId(activity)
            }
        }

        /**
         * Only activity is checked; it is the first field initialize assigns.
         */
        fun isInitialized(): Boolean {
            // Kiểm tra xem `activity` đã được khởi tạo hay chưa
            return ::activity.isInitialized
        }

        // Get resource ID
        fun getResourceId(variableName: String, resourcename: String): Int {
            return try {
                // getIdentifier returns 0 for an unknown name; -1 only comes from an exception.
                resources.getIdentifier(variableName, resourcename, activity.packageName)
            } catch (e: Exception) {
                e.printStackTrace()
                // Return -1 in case of error (resource not found)
                -1
            }
        }

        // String access
        fun getString(resId: Int): String {
            return activity.getString(resId)
        }

        //dp funct
        fun dpToPx(dp: Int): Int {
            val densityDpi = resources.displayMetrics.densityDpi
            // Truncates toward zero: 480 dpi and 10 dp give 3.0 × 10 = 30 px, and 240 dpi and 3 dp
            // give 4.5, so 4 px.
            return (densityDpi / 160.toFloat() * dp).toInt()
        }

        // Log debugging
        fun logDebug(vararg messages: Any?) {
            // Stays false until initialize reads the debuggable flag, so earlier messages are
            // dropped.
            if (debugEnabled) {
                val logMessage = messages.joinToString(" ")
                Log.d("trueID", logMessage)
            }
        }

        // Log error
        fun logError(vararg errors: Any?) {
            val logMessage = errors.joinToString(" ")
            Log.e("trueID", logMessage)
        }

        // Build MRZ info with text supplied
        fun buildMrzInfo(documentNumber: String, dateOfBirth: String, expiryDate: String): MRZInfo? {
            var mrzInfo: MRZInfo? = null
            try {
                // Returns null when the constructor rejects the input, so callers must handle a
                // missing result.
                mrzInfo = MRZInfo(
                    "P",
                    "NNN",
                    "",
                    "",
                    documentNumber,
                    "NNN",
                    dateOfBirth,
                    Gender.UNSPECIFIED,
                    expiryDate,
                    ""
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mrzInfo
        }

        /**
         * Generates a device identifier from the Android ID. When it is not available,
         * the ID is derived from build information (board, brand, CPU, device, etc.)
         * and the serial number, or a random UUID as a last resort.
         *
         * @param context The context used to access system services and resources.
         * @return A device identifier as a String.
         */
        @SuppressLint("HardwareIds")
        fun generateDeviceId(context: Context): String {
            var sn: String? = null

            // Retrieve Android ID and generate a UUID from it
            val aid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Name-based UUIDs are deterministic, so the same Android ID yields the same device ID
            // on every call.
            if (!aid.isNullOrEmpty()) {
                try {
                    val bytes = aid.toByteArray(charset("utf8"))
                    sn = UUID.nameUUIDFromBytes(bytes).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (sn.isNullOrEmpty()) {
                val sb = StringBuilder()

                // Collect device specifications for creating the ID
                sb.apply {
                    // Builds "35" plus thirteen digits, each a field length mod 10: a BRAND of
                    // "google" adds 6. A null CPU_ABI counts as 0.
                    append("35").apply {
                        append(Build.BOARD.length % 10)
                        append(Build.BRAND.length % 10)
                        append((Build.CPU_ABI?.length ?: 0) % 10)
                        append(Build.DEVICE.length % 10)
                        append(Build.DISPLAY.length % 10)
                        append(Build.HOST.length % 10)
                        append(Build.ID.length % 10)
                        append(Build.MANUFACTURER.length % 10)
                        append(Build.MODEL.length % 10)
                        append(Build.PRODUCT.length % 10)
                        append(Build.TAGS.length % 10)
                        append(Build.TYPE.length % 10)
                        append(Build.USER.length % 10)
                    }
                }
                val devIdShort = sb.toString()

                // Build.getSerial needs READ_PHONE_STATE and throws SecurityException without it.
                // The catch then hashes the fixed text "serial", so devices differ only by
                // devIdShort.
                sn = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    try {
                        // Serial number is only readable up to Android 10
                        val serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Build.getSerial()
                        } else {
                            Build.SERIAL
                        }
                        // Each half holds a sign-extended 32-bit hash, so only 64 bits of the UUID
                        // vary.
                        UUID(devIdShort.hashCode().toLong(), serial.hashCode().toLong()).toString()
                    } catch (e: Exception) {
                        UUID(devIdShort.hashCode().toLong(), "serial".hashCode().toLong()).toString()
                    }
                } else {
                    UUID(devIdShort.hashCode().toLong(), "unknown".hashCode().toLong()).toString()
                }
            }

            if (sn.isNullOrEmpty()) {
                sn = UUID.randomUUID().toString()
            }

            return sn // Return the generated ID
        }

        /**
         * Saves a Bitmap as a JPEG file, adds EXIF attributes (device details, user agent
         * and the device info JSON) to the image, and returns the file as a Base64-encoded string.
         *
         * @param bitmap The Bitmap to save.
         * @return The Base64-encoded string of the image.
         */
        fun saveBitmapAsBase64(bitmap: Bitmap): String {
            val ctx = Helpers.activity.applicationContext
            val root: File = createOrGetCacheDirectory(ctx)

            val file: File = File(root, "Image-${System.currentTimeMillis()}.jpg")
            logDebug("file : $file")

            file.apply {
                try {
                    createNewFile()
                    FileOutputStream(this).use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 98, it)
                        it.flush()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Ghi dữ liệu EXIF vào ảnh
            val exifInterface = ExifInterface(file.absolutePath)
            exifInterface.setAttribute(ExifInterface.TAG_COPYRIGHT, "trueID")
            exifInterface.setAttribute(ExifInterface.TAG_MAKE, DeviceInfo(Helpers.activity).manufacturer)
            exifInterface.setAttribute(ExifInterface.TAG_MODEL, DeviceInfo(Helpers.activity).deviceName)
            exifInterface.setAttribute(ExifInterface.TAG_SOFTWARE, "A-${DeviceInfo(Helpers.activity).sdkVersion}-Build-2.2.14-Type-release")
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, getDeviceInfoJson())
            // Holds epoch milliseconds as text rather than the EXIF date layout.
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, System.currentTimeMillis().toString())
            exifInterface.setAttribute("MakerNote", getDeviceInfoJson())

            val deviceOS = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> "Android 15"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> "Android 14"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> "Android 13"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> "Android 12"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> "Android 11"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> "Android 10"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> "Android 9 (Pie)"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> "Android 8 (Oreo)"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> "Android 7 (Nougat)"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> "Android 6 (Marshmallow)"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 -> "Android 5.1 (Lollipop MR1)"
                else -> "Android 5.0 (Lollipop)"
            }

            // Pipe-separated fields; a field that itself contains "|" shifts every later position.
            val userAgent = buildString {
                append("trueid|sdk|Android|")
                append(deviceOS)
                append("|vng.com.vn.trueid|")
                append(Build.MODEL)
                append("|2.2.14|24062513|")
                // The stored language code, else the device language, is named in the default
                // locale's language: "vi" becomes "Vietnamese" under an English locale.
                append(PreferenceManager.getDefaultSharedPreferences(Helpers.activity).getString("Locale.Helper.Selected.Language", Locale.getDefault().language)?.let { Locale(it).displayLanguage })
            }

            exifInterface.setAttribute("User-Agent", userAgent)

            // Rewrites the file in place; it must come before readBytes or the encoded image lacks
            // these tags.
            exifInterface.saveAttributes()

            // Convert file to Base64 and return
            return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        }

        fun createOrGetCacheDirectory(context: Context): File {
            val cacheDir: File? = context.cacheDir
            val trueIDDir: File? = cacheDir?.let { File(it, "TrueID") }

            // mkdirs returns false when the folder already exists, so existence is checked
            // separately below.
            trueIDDir?.mkdirs() // Tạo folder "trueID" tự động nếu không tồn tại

            return if (trueIDDir != null && trueIDDir.exists()) {
                trueIDDir
            } else {
                // Nếu không thể tạo folder trong cache, sử dụng thư mục gốc của ứng dụng
                context.filesDir
            }
        }

        /**
         * Generates a JSON string containing device details such as OS, app version, build number, and more.
         *
         * @return A JSON string that contains various device-related information.
         */
        fun getDeviceInfoJson(): String {
            val json = JSONObject()

            // Populate the JSON object with device-specific details
            json.apply {
                put("os", "Android")
                put("os_version", DeviceInfo(Helpers.activity).osRelease)
                put("build_number", DeviceInfo(Helpers.activity).buildNumber)
                // The random placeholder if initialize has not run yet.
                put("device_id", deviceId)
                put("app_version", appVersion)
                put("application_id", applicationId)
                put("app_id", TrueID.configInfo.appId)
                put("trueid_version", "2.2.14")
                put("trueid_build", "24062513")
                put("request_id", TrueIdClient.api.requestId)
                put("copyright", "trueID")
            }

            return json.toString()
        }
    }
}
