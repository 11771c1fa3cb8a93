/*
 * Helpers every test relies on. newServer comes first, because it also makes Retrofit deliver
 * replies on the main thread. startFlow configures TrueID, starts it from a host activity and
 * opens the TrueIDActivity the host was asked to start. idle and idleUntil let the main looper and
 * server replies move on. registerBackCamera and cardPicture supply the device side, a camera
 * CameraX will bind and pictures handed straight to the steps, and shutDownCamera undoes the
 * binding after each test.
 */
package vng.com.vn.trueid

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Looper
import android.util.Size
import java.time.Duration
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import vng.com.vn.trueid.activity.TrueIDActivity
import vng.com.vn.trueid.models.ConfigInfo
import vng.com.vn.trueid.models.NfcResult
import vng.com.vn.trueid.models.VerificationResult
import vng.com.vn.trueid.stubs.VerificationServer

/**
 * What the tests share: the host app's part (a host activity, configure, start, the listener) and
 * the device's part (a registered camera, pictures), around the verification server stand-in.
 */
const val APP_ID = "app-id"
const val APP_SECRET = "app-secret"

/** The text a card's QR code holds: id|old id|name|birth date|gender|address|issue date. */
const val CARD_QR = "001090012345|123456789|NGUYEN VAN AN|01011990|Nam|12 Ly Thuong Kiet, Hoan Kiem, Ha Noi|15032021"

/**
 * Runs every task due now on the main looper without moving its clock; later tasks stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper, its clock moving on 100 ms a turn, until the condition holds; the server's
 * replies arrive meanwhile. The clock is Robolectric's, so the wait is counted in real sleeps.
 */
fun idleUntil(turns: Int = 1000, condition: () -> Boolean) {
    // With the default 1000 turns the wait allows 100 s of looper time and about 10 s of real
    // sleeps before check fails.
    var left = turns
    while (!condition()) {
        check(left-- > 0) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The short real sleep gives server and network threads time to post their replies.
        Thread.sleep(10)
    }
}

/** What ML Kit's init provider does when the app starts on a phone, once a process, for every ML Kit part. */
fun startMlKit() {
    // Registers only the common, vision-common and text component registrars with the application
    // context.
    MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication(),
        listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), TextRegistrar()))
}

fun newServer(livenessFlow: Int = 0, nfcFlow: Int = 0, livenessKey: String? = null): VerificationServer {
    // Must run before Retrofit's Platform class is first loaded, since that class settles its
    // platform once.
    replyOnMainThread()
    return VerificationServer(APP_ID, APP_SECRET, livenessFlow, nfcFlow, livenessKey).start()
}

/**
 * On a phone Retrofit hands replies to the main thread; it does so when it finds itself on Dalvik,
 * which it checks once. OkHttp, which checks the same, is left on the JVM.
 */
fun replyOnMainThread() {
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try {
        // Class.forName initialises retrofit2.Platform while the property reads Dalvik; finally
        // restores the real name even if loading throws, so code read afterwards sees the JVM.
        Class.forName("retrofit2.Platform")
    } finally {
        System.setProperty("java.vm.name", vm)
    }
}

fun configInfo(server: VerificationServer, secret: String = APP_SECRET) =
    ConfigInfo(server.domain(), server.authDomain(), APP_ID, secret, "", "", "", server.livenessKeyUrl(), APP_ID,
        vng.com.vn.trueid.models.ConfigEndPoint(server.domain(), server.authDomain()))

/**
 * setup takes the plain activity through create, start and resume.
 */
fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The host's listener: keeps what the library hands back. */
class HostListener : TrueIDListener, TrueIDNFCListener {
    // Both stay null until the library calls completion; tests poll result with idleUntil.
    var result: VerificationResult? = null
    var nfcResult: NfcResult? = null

    override fun completion(cardInfo: VerificationResult) {
        result = cardInfo
    }

    override fun completion(result: NfcResult) {
        nfcResult = result
    }
}

/** Opens the TrueIDActivity that TrueID.start or startNFC asked the host to open. */
fun openFlow(host: Activity): ActivityController<TrueIDActivity> {
    // nextStartedActivity removes the intent TrueID.start issued from the queue, so each intent
    // opens only once.
    val controller = Robolectric.buildActivity(TrueIDActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    idle()
    return controller
}

/**
 * Gives whatever fragment sits in R.id.container, or null before one is added.
 */
fun currentStep(controller: ActivityController<TrueIDActivity>) =
    controller.get().supportFragmentManager.findFragmentById(R.id.container)

/** Configures and starts the flow with the given uiConfig, and opens its activity. */
fun startFlow(server: VerificationServer, uiConfig: String, listener: HostListener): ActivityController<TrueIDActivity> {
    val host = hostActivity()
    // configure has to come before start, which uses its settings.
    TrueID.configure(host, configInfo(server), uiConfig)
    TrueID.start(host, listener)
    return openFlow(host)
}

/**
 * The device's part: a back camera that CameraX accepts, and the permission to use it. No frames
 * ever come from it; tests hand the steps their pictures.
 */
fun registerBackCamera() {
    val application = RuntimeEnvironment.getApplication()
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
    // Fields CameraX reads to accept the camera: back-facing, FULL hardware level, sensor turned
    // 90 degrees.
    shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    // One size, 320x240, for each of three output formats.
    val map: StreamConfigurationMap = StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(0x22, Size(320, 240))
        .addOutputSize(0x23, Size(320, 240))
        .addOutputSize(0x21, Size(320, 240))
        .build()
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
    val manager = application.getSystemService(CameraManager::class.java)
    // Registered under id "0" with the camera manager.
    shadowOf(manager).addCamera("0", characteristics)
}

fun shutDownCamera() {
    // get blocks on the provider future; idle then runs what shutdownAsync posted.
    ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync()
    idle()
}

/** A white picture of the given size, with the QR code of qrText in its middle when given. */
fun cardPicture(width: Int = 1080, height: Int = 1920, qrText: String? = null): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    if (qrText != null) {
        // The code square is half the shorter side, centred: for 1080x1920 the side is 540, left
        // 270 and top 690.
        val side = minOf(width, height) / 2
        val matrix = QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, side, side)
        val left = (width - side) / 2
        val top = (height - side) / 2
        for (y in 0 until side) for (x in 0 until side) {
            // Only dark modules are drawn, and the rest stays white.
            if (matrix[x, y]) bitmap.setPixel(left + x, top + y, Color.BLACK)
        }
    }
    return bitmap
}
