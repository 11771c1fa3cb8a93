/*
 * Owns an ML Kit text recognizer and the current frame's text, classifies the document from that
 * text, and passes MRZ data to the listener. stop cancels the inherited timer and then closes the
 * recognizer.
 */
package vng.com.vn.trueid

import android.content.Context
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.jmrtd.lds.icao.MRZInfo
import vng.com.vn.trueid.models.DocType

/**
 * Reads the machine-readable zone of an ID card (TD1, three lines of 30) or a passport (TD3, two
 * lines of 44) from the camera's frames; VisionProcessorBase matches the lines in the recognised
 * text and hands each MRZ it finds to the listener.
 */
class TextRecognitionProcessor(
    context: Context,
    options: TextRecognizerOptions,
    private val listener: MrzListener
) : VisionProcessorBase<Text>(context) {

    var textRecognizer: TextRecognizer = TextRecognition.getClient(options)

    /** The recognised text of the current frame, its elements joined with no separator. */
    var scannedTextBuffer = ""

    val idCardMarker = "IDVNM"
    /**
     * Its parts add up to 1+4+9+1+15 = 30 characters, one full TD1 line.
     */
    val idCardLine1Regex = "I[A-Z<]{4}[A-Z0-9<]{9}[0-9<][A-Z0-9<]{15}"
    /**
     * Its parts add up to 6+1+1+6+1+3+11+1 = 30 characters, another full TD1 line.
     */
    val idCardLine2Regex = "[0-9]{6}[0-9<][MF<][0-9]{6}[0-9<][A-Z<]{3}[A-Z0-9<]{11}[0-9<]"
    /**
     * Its parts add up to 1+1+3+39 = 44 characters, one full TD3 line.
     */
    val passportLine1Regex = "P[A-Z<][A-Z<]{3}[A-Z<]{39}"
    /**
     * Its parts add up to 9+1+3+6+1+1+6+1+14+2 = 44 characters, the other full TD3 line.
     */
    val passportLine2Regex = "[A-Z0-9<]{9}[0-9<][A-Z<]{3}[0-9]{6}[0-9<][MF<][0-9]{6}[0-9<][A-Z0-9<]{14}[0-9<]{2}"

    /** An ID card once the text holds its marker, a passport once it holds a passport's first line. */
    val docType: DocType
        get() = when {
            // The marker check comes first, so text holding both the marker and a passport first
            // line counts as an ID card.
            scannedTextBuffer.contains(idCardMarker) -> DocType.ID_CARD
            Regex(passportLine1Regex).containsMatchIn(scannedTextBuffer) -> DocType.PASSPORT
            else -> DocType.OTHER
        }

    fun onMrzInfoDetected(mrzInfo: MRZInfo) {
        listener.onMrz(mrzInfo)
    }

    override fun stop() {
        timer.cancel()
        textRecognizer.close()
    }

    interface MrzListener {
        /**
         * The parameter is nullable here, though onMrzInfoDetected always passes a non-null value.
         */
        fun onMrz(mrzInfo: MRZInfo?)
    }
}
