// Stands in for the verification server that the library talks to (it can't be had here).
// A plain in-process HTTP server on a free loopback port: it answers the library's endpoints in
// the JSON shapes its callbacks read, computing each answer from what the request carries.
package vng.com.vn.trueid.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in verification server. Start it, point ConfigInfo's domain at {@link #domain()}, its
 * authDomain at {@link #authDomain()} and zoomKeyURL at {@link #livenessKeyUrl()}, then read
 * {@link #requests()} to see what the library sent.
 *
 * <p>Endpoints (routed by path suffix, POST with a JSON object body unless noted):
 * accessToken, request/create, id/verify/front, id/verify/back, selfie/verify, id/ocr, complete,
 * nfcqr/verify (v1.2 and v2.0), and GET {@value #LIVENESS_KEY_PATH}. All but accessToken and the
 * liveness key need "Authorization: Bearer &lt;issued token&gt;" (HTTP 401 otherwise); all but
 * those two and request/create need "request_id" in the body (HTTP 400 otherwise).
 */
public final class VerificationServer implements AutoCloseable {
    public static final String LIVENESS_KEY_PATH = "/liveness/key";

    /** "result" codes; each maps to a message in the library's TrueError. */
    public static final int RESULT_OK = 1;
    /** Not decodable (image or chip data): TrueError's default "image is not valid" message. */
    public static final int RESULT_INVALID_INPUT = 3;
    /** Card image under {@value CardReading#MIN_CARD_LONG_SIDE}x{@value CardReading#MIN_CARD_SHORT_SIDE} px. */
    public static final int RESULT_IMAGE_TOO_SMALL = 4;
    public static final int RESULT_INVALID_SELFIE = 18;
    /** id/ocr when the front held no card QR code (or no front was sent): "text could not be read". */
    public static final int RESULT_FIELDS_UNREADABLE = 33;

    /** attributes.id_type.type: 5 (CCCD, chip card) when the front holds the card's QR code. */
    public static final int ID_TYPE_CHIP_CARD = 5;
    public static final int ID_TYPE_OTHER = 1;

    public static final int DECISION_ACCEPT = 1;
    public static final int DECISION_REJECT = 0;

    /** Every request the server received, in order, with the reply it gave. */
    public static final class RecordedRequest {
        public final String method;
        public final String path;
        /** Header names are case-insensitive. */
        public final Map<String, List<String>> headers;
        public final String rawBody;
        /** The parsed body; null when there was none or it was not a JSON object. */
        public final JSONObject body;
        public final int status;
        public final JSONObject response;

        RecordedRequest(String method, String path, Map<String, List<String>> headers, String rawBody,
                        JSONObject body, int status, JSONObject response) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.rawBody = rawBody;
            this.body = body;
            this.status = status;
            this.response = response;
        }

        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** The body's request_id, or null. */
        public String requestId() {
            return body == null || !body.has("request_id") ? null : body.optString("request_id");
        }

        @Override
        public String toString() {
            return method + " " + path + " -> " + status + " " + response;
        }
    }

    /** What the server keeps for one request id. */
    private static final class Session {
        BufferedImage front, back, selfie;
        String frontQr;
        Map<String, Object> frontCard;   // fields of the front's QR code, or null
        Map<String, Object> nfcQrCard;   // fields of qrcode_info.raw_content sent with the chip data
        Map<String, Object> nfc;         // nfc_* attributes, null until chip data was sent

        Map<String, Object> card() {
            return frontCard != null ? frontCard : nfcQrCard;
        }
    }

    private static final class Reply {
        final int status;
        final Map<String, Object> json;

        Reply(int status, Map<String, Object> json) {
            this.status = status;
            this.json = json;
        }
    }

    private final String appId;
    private final String appSecret;
    private final Map<String, Object> config;
    private final String livenessKey;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param configJson the request/create "config" object, e.g. {"liveness_flow":0,"nfc_flow":1};
     *                   null leaves "config" out of the reply
     * @param livenessKey the text served as "data" at the liveness-key URL; null serves no data
     */
    public VerificationServer(String appId, String appSecret, String configJson, String livenessKey) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.livenessKey = livenessKey;
        if (configJson == null) {
            this.config = null;
        } else {
            try {
                JSONObject c = new JSONObject(configJson);
                Map<String, Object> m = new LinkedHashMap<>();
                for (java.util.Iterator<String> it = c.keys(); it.hasNext(); ) {
                    String k = it.next();
                    m.put(k, c.get(k));
                }
                this.config = m;
            } catch (JSONException e) {
                throw new IllegalArgumentException("config is not a JSON object: " + configJson, e);
            }
        }
    }

    public VerificationServer(String appId, String appSecret, int livenessFlow, int nfcFlow, String livenessKey) {
        this(appId, appSecret, "{\"liveness_flow\":" + livenessFlow + ",\"nfc_flow\":" + nfcFlow + "}", livenessKey);
    }

    public synchronized VerificationServer start() throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "verification-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    @Override
    public void close() {
        stop();
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** ConfigInfo.domain: "http://127.0.0.1:PORT/ekyc/v1.2". */
    public String domain() {
        return baseUrl() + "/ekyc/v1.2";
    }

    /** ConfigInfo.authDomain: "http://127.0.0.1:PORT/v1/oauth". */
    public String authDomain() {
        return baseUrl() + "/v1/oauth";
    }

    /** ConfigInfo.zoomKeyURL: "http://127.0.0.1:PORT/liveness/key". */
    public String livenessKeyUrl() {
        return baseUrl() + LIVENESS_KEY_PATH;
    }

    /** Issues a token the way accessToken does, for a test that hands the library its own token. */
    public String issueToken() {
        String t = randomHex(16);
        tokens.add(t);
        return t;
    }

    /** A snapshot of all requests received so far. */
    public List<RecordedRequest> requests() {
        synchronized (requests) {
            return Collections.unmodifiableList(new ArrayList<>(requests));
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /** The latest request whose path ends with the suffix, or null. */
    public RecordedRequest lastRequest(String pathSuffix) {
        List<RecordedRequest> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.endsWith(pathSuffix)) return all.get(i);
        }
        return null;
    }

    /** Waits up to timeoutMillis for a request whose path ends with the suffix; null if none came. */
    public RecordedRequest awaitRequest(String pathSuffix, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                for (RecordedRequest r : requests) {
                    if (r.path.endsWith(pathSuffix)) return r;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                requests.wait(left);
            }
        }
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Headers h = ex.getRequestHeaders();
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            headers.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
        }
        String raw = "";
        JSONObject body = null;
        Reply reply;
        try {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            raw = new String(CardReading.readAll(in), StandardCharsets.UTF_8);
            if (!raw.trim().isEmpty()) {
                try {
                    body = new JSONObject(raw);
                } catch (JSONException notJson) {
                    body = null;
                }
            }
            reply = route(method, path, h, raw, body);
        } catch (Exception e) {
            reply = error(500, "stand-in failure: " + e);
        }
        JSONObject json = new JSONObject(reply.json);
        synchronized (requests) {
            requests.add(new RecordedRequest(method, path, Collections.unmodifiableMap(headers), raw, body,
                    reply.status, json));
            requests.notifyAll();
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Headers h, String raw, JSONObject body) {
        if (path.endsWith(LIVENESS_KEY_PATH)) {
            if (!"GET".equals(method)) return error(405, "GET only");
            Map<String, Object> m = new LinkedHashMap<>();
            if (livenessKey != null) m.put("data", livenessKey);
            return new Reply(200, m);
        }
        if (!"POST".equals(method)) return error(405, "POST only");
        if (body == null) return error(400, "body is not a JSON object");
        if (path.endsWith("/accessToken")) return accessToken(body);

        String auth = h.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            return error(401, "missing or unknown Bearer token");
        }
        if (path.endsWith("/request/create")) return createRequest();

        boolean known = path.endsWith("/id/verify/front") || path.endsWith("/id/verify/back")
                || path.endsWith("/selfie/verify") || path.endsWith("/id/ocr") || path.endsWith("/complete")
                || path.endsWith("/v1.2/nfcqr/verify") || path.endsWith("/v2.0/nfcqr/verify");
        if (!known) return error(404, "no such endpoint: " + path);
        String requestId = body.optString("request_id", "");
        if (requestId.isEmpty()) return error(400, "request_id missing");
        Session s = sessions.computeIfAbsent(requestId, k -> new Session());
        synchronized (s) {
            if (path.endsWith("/id/verify/front")) return front(s, requestId, body);
            if (path.endsWith("/id/verify/back")) return back(s, requestId, body);
            if (path.endsWith("/selfie/verify")) return selfie(s, requestId, body);
            if (path.endsWith("/id/ocr")) return ocr(s, requestId);
            if (path.endsWith("/complete")) return complete(s, requestId, body);
            return nfc(s, requestId, body);
        }
    }

    // ── Endpoints ────────────────────────────────────────────────────────────

    private Reply accessToken(JSONObject body) {
        if (!appId.equals(body.optString("client_id", null)) || !appSecret.equals(body.optString("client_secret", null))) {
            return error(401, "invalid_client");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", issueToken());
        // This refresh token is random and never stored, and accessToken reads only client_id and
        // client_secret from the body, so nothing here accepts the refresh token. Under OAuth, a
        // refresh token can be exchanged for a new access token.
        m.put("refresh_token", randomHex(16));
        m.put("token_type", "Bearer");
        // The reply gives a one-hour lifetime, but issued tokens are never removed from tokens, so
        // this stub keeps accepting a token after that hour. Under OAuth, an access token stops
        // being accepted once its expires_in has passed.
        m.put("expires_in", 3600);
        return new Reply(200, m);
    }

    private Reply createRequest() {
        String id = java.util.UUID.randomUUID().toString();
        sessions.put(id, new Session());
        Map<String, Object> m = result(RESULT_OK, id);
        if (config != null) m.put("config", new LinkedHashMap<>(config));
        return new Reply(200, m);
    }

    /** Decodes "id_card"; null reply when it is a usable card image. */
    private Reply checkCardImage(BufferedImage img, String requestId) {
        if (img == null) return failure(RESULT_INVALID_INPUT, requestId, "id_card is not a decodable image");
        if (CardReading.tooSmallForCard(img)) {
            return failure(RESULT_IMAGE_TOO_SMALL, requestId, "image " + img.getWidth() + "x" + img.getHeight()
                    + " is under " + CardReading.MIN_CARD_LONG_SIDE + "x" + CardReading.MIN_CARD_SHORT_SIDE);
        }
        return null;
    }

    private Reply front(Session s, String requestId, JSONObject body) {
        BufferedImage img = CardReading.decodeImage(body.optString("id_card", ""));
        Reply bad = checkCardImage(img, requestId);
        if (bad != null) return bad;
        s.front = img;
        s.frontQr = CardReading.readQr(img);
        s.frontCard = CardReading.parseCardQr(s.frontQr);
        Map<String, Object> m = result(RESULT_OK, requestId);
        m.put("id_card_token", "front-" + randomHex(12));
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("id_type", idType(s.frontCard != null));
        m.put("attributes", attributes);
        return new Reply(200, m);
    }

    private static Map<String, Object> idType(boolean chipCard) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("type", chipCard ? ID_TYPE_CHIP_CARD : ID_TYPE_OTHER);
        t.put("name", chipCard ? "CCCD" : "CMND");
        return t;
    }

    private Reply back(Session s, String requestId, JSONObject body) {
        BufferedImage img = CardReading.decodeImage(body.optString("id_card", ""));
        Reply bad = checkCardImage(img, requestId);
        if (bad != null) return bad;
        s.back = img;
        Map<String, Object> m = result(RESULT_OK, requestId);
        m.put("id_card_token", "back-" + randomHex(12));
        return new Reply(200, m);
    }

    private Reply selfie(Session s, String requestId, JSONObject body) {
        BufferedImage img = CardReading.decodeImage(body.optString("selfie", ""));
        if (img == null) return failure(RESULT_INVALID_SELFIE, requestId, "selfie is not a decodable image");
        s.selfie = img;
        Map<String, Object> m = result(RESULT_OK, requestId);
        m.put("selfie_token", "selfie-" + randomHex(12));
        return new Reply(200, m);
    }

    private Reply ocr(Session s, String requestId) {
        if (s.front == null) return failure(RESULT_FIELDS_UNREADABLE, requestId, "no front image for this request");
        Map<String, Object> card = s.frontCard;
        if (card == null) return failure(RESULT_FIELDS_UNREADABLE, requestId, "the front image holds no card QR code");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id_number", value(card.get("id_number")));
        fields.put("old_id_number", value(card.get("old_id_number")));
        fields.put("name", value(card.get("name")));
        fields.put("dob", value(card.get("dob")));
        fields.put("gender", value(card.get("gender")));
        fields.put("id_address", value(card.get("address")));
        fields.put("given_date", value(card.get("given_date")));
        // The address's last three comma-separated parts as province, district and ward (no codes known).
        String[] parts = String.valueOf(card.get("address")).split(",");
        String[] keys = {"id_address_province", "id_address_district", "id_address_ward"};
        for (int i = 0; i < keys.length; i++) {
            int idx = parts.length - 1 - i;
            Map<String, Object> cv = new LinkedHashMap<>();
            cv.put("code", "");
            cv.put("value", idx >= 0 ? parts[idx].trim() : "");
            fields.put(keys[i], cv);
        }
        Map<String, Object> m = result(RESULT_OK, requestId);
        m.put("data_fields", fields);
        return new Reply(200, m);
    }

    private Reply nfc(Session s, String requestId, JSONObject body) {
        JSONObject nfcData = body.optJSONObject("nfc_data");
        if (nfcData == null) return failure(RESULT_INVALID_INPUT, requestId, "nfc_data missing");
        JSONObject qr = body.optJSONObject("qrcode_info");
        if (qr != null) s.nfcQrCard = CardReading.parseCardQr(qr.optString("raw_content", ""));
        Map<String, Object> attrs = CardReading.readChip(nfcData);
        s.nfc = attrs;
        if (!Integer.valueOf(0).equals(attrs.get("nfc_decoding_status"))) {
            return failure(RESULT_INVALID_INPUT, requestId, "nfc_data.dg1 does not decode");
        }
        Map<String, Object> m = result(RESULT_OK, requestId);
        m.put("attributes", new LinkedHashMap<>(attrs));
        return new Reply(200, m);
    }

    private Reply complete(Session s, String requestId, JSONObject body) {
        Map<String, Object> card = s.card();
        String sentId = body.optString("id_number", "").trim();
        String sentName = body.optString("full_name", "");
        boolean liveness = body.optBoolean("liveness_status", false);
        boolean idMatched = card != null && String.valueOf(card.get("id_number")).equals(sentId);
        boolean nameMatched = card != null
                && CardReading.normalizeName(String.valueOf(card.get("name"))).equals(CardReading.normalizeName(sentName));
        boolean accept = idMatched && nameMatched && liveness;

        List<String> reasons = new ArrayList<>();
        if (card == null) reasons.add("no card data for this request");
        else {
            if (!idMatched) reasons.add("id_number does not match the card");
            if (!nameMatched) reasons.add("full_name does not match the card");
        }
        if (!liveness) reasons.add("liveness_status is not true");

        Map<String, Object> front = new LinkedHashMap<>();
        if (card != null) {
            front.putAll(card);
            front.put("id_type", idType(true));
        }
        if (s.nfc != null) front.putAll(s.nfc);

        Map<String, Object> decision = new LinkedHashMap<>();
        decision.put("code", accept ? DECISION_ACCEPT : DECISION_REJECT);
        decision.put("decision", accept ? "accept" : "reject");
        decision.put("reasons", reasons);

        Map<String, Object> compare = new LinkedHashMap<>();
        double similarity = 0;
        if (s.selfie != null && s.front != null) {
            similarity = Math.round(CardReading.histogramSimilarity(s.selfie, s.front) * 10000) / 100.0;
        }
        compare.put("matched", similarity >= 50);
        compare.put("similarity", similarity);
        compare.put("confidence_level", similarity / 100.0);

        Map<String, Object> completeInfo = new LinkedHashMap<>();
        completeInfo.put("liveness_status", liveness);
        completeInfo.put("id_number_matched", idMatched);
        completeInfo.put("name_matched", nameMatched);

        Map<String, Object> kyc = new LinkedHashMap<>();
        kyc.put("front", front);
        kyc.put("decision", decision);
        kyc.put("compare", compare);
        kyc.put("complete", completeInfo);
        Map<String, Object> m = result(RESULT_OK, requestId);
        m.put("kyc_result", kyc);
        return new Reply(200, m);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static Map<String, Object> result(int code, String requestId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", code);
        m.put("request_id", requestId);
        return m;
    }

    private static Reply failure(int code, String requestId, String message) {
        Map<String, Object> m = result(code, requestId);
        m.put("message", message);
        return new Reply(200, m);
    }

    private static Reply error(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return new Reply(status, m);
    }

    private static Map<String, Object> value(Object v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("value", v == null ? "" : String.valueOf(v));
        return m;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
