// Stands in for the verification server: the image, QR-code and chip reading behind VerificationServer.
// Nothing here is a real document check; it only reads what the requests carry.
package vng.com.vn.trueid.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.json.JSONObject;

/** Decoding helpers: base64 images, the card's QR code, and the chip's data groups. */
final class CardReading {
    /** An ID card image must be at least this many pixels on its longer side... */
    static final int MIN_CARD_LONG_SIDE = 320;
    /** ...and on its shorter side; anything smaller is "too small to hold a card" (result 4). */
    static final int MIN_CARD_SHORT_SIDE = 200;

    /** Every nfc_* key the library reads; absent ones are reported as "". */
    static final String[] NFC_KEYS = {
        "nfc_full_name", "nfc_mrz", "nfc_features", "nfc_father_name", "nfc_origin", "nfc_given_date",
        "nfc_old_idnumber", "nfc_address", "nfc_idnumber", "nfc_ethnic", "nfc_gender", "nfc_mother_name",
        "nfc_duedate", "nfc_nationality", "nfc_partner_name", "nfc_religion", "nfc_image", "nfc_date_of_birth"
    };

    private CardReading() {}

    /** Base64 (standard or URL-safe, wrapped or not, optional data: prefix) to bytes; null if not base64. */
    static byte[] decodeBase64(String text) {
        if (text == null) return null;
        String s = text.trim();
        int comma = s.indexOf(',');
        if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1);
        s = s.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        if (s.isEmpty()) return null;
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Decodes base64 image text (JPEG, PNG, ...) with ImageIO; null when it is not an image. */
    static BufferedImage decodeImage(String base64) {
        byte[] bytes = decodeBase64(base64);
        if (bytes == null || bytes.length == 0) return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    static boolean tooSmallForCard(BufferedImage img) {
        int longSide = Math.max(img.getWidth(), img.getHeight());
        int shortSide = Math.min(img.getWidth(), img.getHeight());
        return longSide < MIN_CARD_LONG_SIDE || shortSide < MIN_CARD_SHORT_SIDE;
    }

    /** The text of a QR code in the image, or null when zxing finds none. */
    static String readQr(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        LuminanceSource source = new RGBLuminanceSource(w, h, argb);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        BinaryBitmap[] attempts = {
            new BinaryBitmap(new HybridBinarizer(source)),
            new BinaryBitmap(new GlobalHistogramBinarizer(source))
        };
        for (BinaryBitmap bitmap : attempts) {
            try {
                Result r = reader.decodeWithState(bitmap);
                return r.getText();
            } catch (NotFoundException e) {
                reader.reset();
            }
        }
        return null;
    }

    /**
     * The fields of a chip card's QR text, split on '|' as the library's QR step reads them:
     * id number (12 digits) | old id number | full name | birth date ddMMyyyy | gender | address |
     * issue date ddMMyyyy. Six fields (no old id number) are accepted too. Null when the text is
     * not such a card code.
     */
    static Map<String, Object> parseCardQr(String text) {
        if (text == null) return null;
        String[] f = text.split("\\|", -1);
        if (f.length == 6) {
            String[] seven = new String[7];
            seven[0] = f[0];
            seven[1] = "";
            System.arraycopy(f, 1, seven, 2, 5);
            f = seven;
        }
        if (f.length < 7 || !f[0].trim().matches("\\d{12}")) return null;
        String dob = slashDate(f[3]);
        if (dob == null) return null;
        String given = slashDate(f[6]);
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("id_number", f[0].trim());
        card.put("old_id_number", f[1].trim());
        card.put("name", f[2].trim());
        card.put("dob", dob);
        // The card prints the sex in Vietnamese; the server reports it as Male or Female.
        String sex = f[4].trim();
        card.put("gender", sex.equalsIgnoreCase("Nam") ? "Male" : sex.equalsIgnoreCase("Nữ") ? "Female" : sex);
        card.put("address", f[5].trim());
        card.put("given_date", given == null ? "" : given);
        return card;
    }

    /** ddMMyyyy to dd/MM/yyyy; null when it is not eight digits. */
    static String slashDate(String ddMMyyyy) {
        String s = ddMMyyyy == null ? "" : ddMMyyyy.trim();
        if (!s.matches("\\d{8}")) return null;
        return s.substring(0, 2) + "/" + s.substring(2, 4) + "/" + s.substring(4);
    }

    /** MRZ yyMMdd to dd/MM/yyyy; birth dates after this year fall in the previous century. */
    static String mrzDate(String yyMMdd, boolean birth) {
        if (yyMMdd == null || !yyMMdd.matches("\\d{6}")) return "";
        int yy = Integer.parseInt(yyMMdd.substring(0, 2));
        int thisYy = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) % 100;
        int century = birth && yy > thisYy ? 1900 : 2000;
        return yyMMdd.substring(4, 6) + "/" + yyMMdd.substring(2, 4) + "/" + (century + yy);
    }

    /** Lower-cased, space-collapsed, NFC-normalized text for name comparison. */
    static String normalizeName(String s) {
        if (s == null) return "";
        String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
        return n.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Grayscale-histogram intersection of two images in [0, 1] (32 bins). Not face matching: a
     * stand-in measure that is 1 for the same picture and low for very different ones.
     */
    static double histogramSimilarity(BufferedImage a, BufferedImage b) {
        double[] ha = histogram(a), hb = histogram(b);
        double sum = 0;
        for (int i = 0; i < ha.length; i++) sum += Math.min(ha[i], hb[i]);
        return sum;
    }

    private static double[] histogram(BufferedImage img) {
        double[] h = new double[32];
        int w = img.getWidth(), ht = img.getHeight();
        int step = Math.max(1, (int) Math.sqrt((double) w * ht / 250000.0));
        int n = 0;
        for (int y = 0; y < ht; y += step) {
            for (int x = 0; x < w; x += step) {
                int p = img.getRGB(x, y);
                int gray = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                h[gray >> 3]++;
                n++;
            }
        }
        for (int i = 0; i < h.length; i++) h[i] /= n;
        return h;
    }

    /**
     * Reads the chip data sent as nfc_data ({sod, dg1, dg2, ...}, base64). Returns the nfc_*
     * attributes (all keys, "" where the data groups hold nothing) plus nfc_decoding_status (1 when
     * DG1 is missing or does not decode) and nfc_tampered_status (1 when a parseable SOD's hash for
     * DG1 or DG2 differs from the data sent; an absent or unparseable SOD is not checked).
     */
    static Map<String, Object> readChip(JSONObject nfcData) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        for (String k : NFC_KEYS) attrs.put(k, "");
        attrs.put("nfc_decoding_status", 1);
        attrs.put("nfc_tampered_status", 0);
        if (nfcData == null) return attrs;
        byte[] dg1 = decodeBase64(nfcData.optString("dg1", ""));
        if (dg1 == null || dg1.length == 0) return attrs;
        MRZInfo mrz;
        try {
            mrz = new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo();
        } catch (Exception e) {
            return attrs;
        }
        attrs.put("nfc_decoding_status", 0);
        String doc = clean(mrz.getDocumentNumber());
        String optional = clean(mrz.getOptionalData1());
        // Chip cards carry the 12-digit id number at the start of the optional data.
        attrs.put("nfc_idnumber", optional.matches("\\d{12}.*") ? optional.substring(0, 12) : doc);
        attrs.put("nfc_mrz", mrz.toString().trim());
        attrs.put("nfc_date_of_birth", mrzDate(mrz.getDateOfBirth(), true));
        attrs.put("nfc_duedate", mrzDate(mrz.getDateOfExpiry(), false));
        attrs.put("nfc_full_name", (clean(mrz.getPrimaryIdentifier()) + " " + clean(mrz.getSecondaryIdentifier())).trim());
        String g = String.valueOf(mrz.getGender());
        attrs.put("nfc_gender", g.equals("MALE") ? "Male" : g.equals("FEMALE") ? "Female" : "");
        attrs.put("nfc_nationality", clean(mrz.getNationality()));

        byte[] dg2 = decodeBase64(nfcData.optString("dg2", ""));
        if (dg2 != null && dg2.length > 0) {
            try {
                for (FaceInfo face : new DG2File(new ByteArrayInputStream(dg2)).getFaceInfos()) {
                    for (FaceImageInfo image : face.getFaceImageInfos()) {
                        attrs.put("nfc_image", Base64.getEncoder().encodeToString(readAll(image.getImageInputStream())));
                        break;
                    }
                    break;
                }
            } catch (Exception ignored) {
                // No face image: nfc_image stays "".
            }
        }

        byte[] sod = decodeBase64(nfcData.optString("sod", ""));
        if (sod != null && sod.length > 0) {
            try {
                SODFile sodFile = new SODFile(new ByteArrayInputStream(sod));
                MessageDigest md = MessageDigest.getInstance(sodFile.getDigestAlgorithm());
                Map<Integer, byte[]> hashes = sodFile.getDataGroupHashes();
                boolean tampered = hashes.containsKey(1) && !Arrays.equals(hashes.get(1), md.digest(dg1));
                if (dg2 != null && dg2.length > 0 && hashes.containsKey(2)) {
                    tampered |= !Arrays.equals(hashes.get(2), md.digest(dg2));
                }
                attrs.put("nfc_tampered_status", tampered ? 1 : 0);
            } catch (Exception ignored) {
                // An SOD that does not parse is not checked.
            }
        }
        return attrs;
    }

    private static String clean(String mrzText) {
        return mrzText == null ? "" : mrzText.replace('<', ' ').trim().replaceAll("\\s+", " ");
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
