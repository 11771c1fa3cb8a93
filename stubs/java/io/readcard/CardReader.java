// Stand-in for the NFC chip reader library (io.readcard), which no registry serves here. Written
// only from this project's callers. It stands in for both the chip and its reader: it connects to
// the IsoDep and closes it, but exchanges no APDUs. DG1 is encoded with JMRTD from the keys it is
// given; every other data group is an empty string.
package io.readcard;

import android.content.Context;
import android.nfc.tech.IsoDep;
import android.util.Base64;

import io.readcard.exception.CardReaderException;
import io.readcard.model.CardReaderConfig;
import io.readcard.model.CardReaderResult;

import java.io.IOException;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

public class CardReader {

    /**
     * Receives read progress as a percentage, 0 to 100.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    private final Context context;

    public CardReader(Context context) {
        this.context = context;
    }

    /**
     * Reads the data groups the config asks for.
     *
     * @param dateOfBirth yyMMdd
     * @param dateOfExpiry yyMMdd
     * @throws CardReaderException when isoDep is null, the keys do not make an MRZ, or the
     *     connection fails
     */
    public CardReaderResult readCard(IsoDep isoDep, String documentNumber, String dateOfBirth,
            String dateOfExpiry, ProgressListener progress, CardReaderConfig config)
            throws CardReaderException {
        if (isoDep == null) {
            throw new CardReaderException("No ISO-DEP tag");
        }
        if (config == null) {
            config = new CardReaderConfig();
        }
        MRZInfo mrzInfo = buildMrzInfo(documentNumber, dateOfBirth, dateOfExpiry);
        try {
            isoDep.connect();
            report(progress, 20);
            String dg1 = config.isReadDg1Data() ? base64(new DG1File(mrzInfo).getEncoded()) : "";
            report(progress, 60);
            CardReaderResult result = new CardReaderResult("", dg1, "", "", "");
            report(progress, 100);
            return result;
        } catch (IOException e) {
            throw new CardReaderException("Could not connect to the card", e);
        } finally {
            try {
                isoDep.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }
    }

    /**
     * A TD1 ID card MRZ from the three access keys; the other fields are placeholders. Keys that
     * could never open a chip (no document number, dates not yyMMdd) are refused here, since
     * MRZInfo accepts some of them and then writes a broken MRZ.
     */
    @SuppressWarnings("deprecation") // JMRTD's only TD1 constructor
    private static MRZInfo buildMrzInfo(String documentNumber, String dateOfBirth,
            String dateOfExpiry) throws CardReaderException {
        if (documentNumber == null || documentNumber.isEmpty() || !isDate(dateOfBirth)
                || !isDate(dateOfExpiry)) {
            throw new CardReaderException("The keys do not make an MRZ");
        }
        try {
            return new MRZInfo("I", "NNN", documentNumber, "", dateOfBirth, Gender.UNSPECIFIED,
                    dateOfExpiry, "NNN", "", "", "");
        } catch (RuntimeException e) {
            throw new CardReaderException("The keys do not make an MRZ", e);
        }
    }

    private static boolean isDate(String yyMMdd) {
        return yyMMdd != null && yyMMdd.matches("[0-9]{6}");
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static void report(ProgressListener progress, int percent) {
        if (progress != null) {
            progress.onProgress(percent);
        }
    }
}
