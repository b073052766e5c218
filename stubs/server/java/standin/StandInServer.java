// Stand-in server for everything the app talks to, played on this machine (127.0.0.1):
//   /json.asp?data=...                 the shop's backend (AES data, actions in Shop), plus ?action=terms_el|terms_en (HTML)
//   /paysmartup/...                    PaySmartup: substoresWithViva, getAccessToken, makeTransaction
//   /viva/...                          Viva Wallet: chargetokens (with 3-D Secure markup), cards/tokens, cards/chargetokens
//   /maps/api/place/details/json       Google Place Details for the places of places.json
//   /img/NAME.png, /offers/NAME.png    a generated one-colour PNG
// Point the app at it with -Dshop.server=<url()>. Payments are declined unless a test calls setPayments(true).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static standin.Shop.obj;

public final class StandInServer {

    /** A Viva charge token: the card it was made from, the amount (cents, 0 = from a saved card) and whether the card passed. */
    private static final class Charge {
        final String number; final int amount; final boolean valid; boolean used;
        Charge(String number, int amount, boolean valid) { this.number = number; this.amount = amount; this.valid = valid; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String url;
    private final byte[] key;
    private final Shop shop;
    private JsonArray places;
    private volatile boolean payments;
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();  // token -> "substore_<id>"
    private final Map<String, Charge> charges = new ConcurrentHashMap<>();       // charge token -> charge
    private final Map<String, String> cardTokens = new ConcurrentHashMap<>();    // card token -> card number
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandInServer(int port) throws IOException {
        key = appKey().getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String data = resource("/shop.json");
        if (data == null) throw new IllegalStateException("shop.json is not on the classpath");
        shop = new Shop(data.replace("{server}", url));
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        log("listening on " + url);
    }

    /** The base URL, e.g. "http://127.0.0.1:8080/". */
    public String url() { return url; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Whether makeTransaction pays (true) or declines (false, the default). */
    public void setPayments(boolean pay) { payments = pay; }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
        new CountDownLatch(1).await();
    }

    /** The AES key: the app's own utilities.Tools.header(), so client and server share one source of it. */
    private static String appKey() {
        try {
            Method header = Class.forName("utilities.Tools").getDeclaredMethod("header");
            header.setAccessible(true);
            return (String) header.invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("cannot call utilities.Tools.header(): the app classes must be on the classpath", e);
        }
    }

    // ================================================================ routing

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/json.asp")) shopBackend(ex, query, body);
            else if (path.startsWith("/paysmartup/")) paySmartup(ex, path.substring("/paysmartup/".length()), query, body);
            else if (path.startsWith("/viva/")) viva(ex, path.substring("/viva/".length()), query, body);
            else if (path.equals("/maps/api/place/details/json")) placeDetails(ex, query, body);
            else if ((path.startsWith("/img/") || path.startsWith("/offers/")) && path.endsWith(".png")) image(ex, path);
            else {
                log(ex.getRequestMethod() + " " + path + " -> 404");
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            log("failure: " + t);
            t.printStackTrace();
            try {
                json(ex, 500, obj("error", "stand-in failure: " + t, "code", 100));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    // ================================================================ json.asp

    private void shopBackend(HttpExchange ex, String query, byte[] body) throws IOException {
        Map<String, String> q = params(query, false);
        for (Map.Entry<String, String> e : params(new String(body, StandardCharsets.UTF_8), false).entrySet()) q.putIfAbsent(e.getKey(), e.getValue());
        JsonObject req = null;
        if (q.containsKey("data")) {
            try {
                req = decrypt(q.get("data"));
            } catch (Exception e) {
                log("json.asp undecodable data: " + e);
                json(ex, 200, obj("error", "undecodable data", "code", 100));
                return;
            }
        }
        String action = req != null ? Shop.str(req, "action", "") : q.getOrDefault("action", "");
        if (action.equals("terms_el") || action.equals("terms_en")) {
            String code = action.substring(6);
            log("json.asp " + action + " -> terms page");
            String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Terms</title></head><body>" + shop.terms(code) + "</body></html>";
            send(ex, 200, "text/html; charset=utf-8", asciiHtml(html).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        if (req == null) {
            log("json.asp without data -> error");
            json(ex, 200, obj("error", "missing data", "code", 100));
            return;
        }
        JsonElement answer = shop.handle(req);
        String user = req.has("username") ? " user=" + Shop.str(req, "username", "") : "";
        log("json.asp " + action + user + " -> " + abbreviate(Shop.GSON.toJson(answer)));
        json(ex, 200, answer);
    }

    /** data= : Base64 (line breaks and spaces tolerated) of AES/CBC/PKCS5Padding with a zero IV, holding one flat JSON object. */
    private JsonObject decrypt(String data) throws Exception {
        byte[] bytes = Base64.getMimeDecoder().decode(data.replace(' ', '+'));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return Shop.GSON.fromJson(new String(cipher.doFinal(bytes), StandardCharsets.UTF_8), JsonObject.class);
    }

    // ================================================================ PaySmartup

    private void paySmartup(HttpExchange ex, String op, String query, byte[] body) throws IOException {
        Map<String, String> q = params(query, true);
        int status = 200;
        JsonObject answer;
        switch (op) {
            case "substoresWithViva":
                answer = obj("substoreIds", shop.vivaSubstores());
                break;
            case "getAccessToken": {
                String substore = q.getOrDefault("substoreId", "");
                boolean viva = false;
                for (JsonElement s : shop.vivaSubstores()) viva |= s.getAsString().equals(substore);
                if (!viva) {
                    status = 400;
                    answer = obj("accessToken", null, "error", "no Viva account for " + substore);
                } else {
                    String token = "at_" + UUID.randomUUID();
                    accessTokens.put(token, substore);
                    answer = obj("accessToken", token);
                }
                break;
            }
            case "makeTransaction": {
                JsonObject b = parse(body);
                Charge c = charges.get(Shop.str(b, "chargeToken", ""));
                int amount = Shop.num(b, "amount", 0);
                if (!accessTokens.containsKey(Shop.str(b, "accessToken", "")) || c == null || !c.valid || c.used) {
                    status = 400;
                    answer = obj("transactionId", null, "error", "unknown access token or unusable charge token");
                } else if (amount <= 0 || (c.amount > 0 && c.amount != amount)) {
                    status = 400;
                    answer = obj("transactionId", null, "error", "the amount " + amount + " does not match the charge");
                } else if (!payments) {
                    status = 402;
                    answer = obj("transactionId", null, "error", "declined (the stand-in's payments are off)");
                } else {
                    c.used = true;
                    answer = obj("transactionId", UUID.randomUUID().toString(), "error", null);
                }
                break;
            }
            default:
                status = 404;
                answer = obj("error", "unknown PaySmartup call " + op);
        }
        log("paysmartup " + op + " -> " + status + " " + abbreviate(Shop.GSON.toJson(answer)));
        json(ex, status, answer);
    }

    // ================================================================ Viva Wallet

    private void viva(HttpExchange ex, String op, String query, byte[] body) throws IOException {
        Map<String, String> q = params(query, true);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean authorized = auth != null && auth.startsWith("Bearer ") && accessTokens.containsKey(auth.substring(7).trim());
        int status = 200;
        JsonObject answer;
        if (op.equals("nativecheckout/v2/chargetokens")) {
            // 200 with a charge token; the 3-D Secure markup says whether the card passed
            JsonObject b = parse(body);
            String number = Shop.str(b, "number", "").replaceAll("\\D", "");
            int year = Shop.num(b, "expirationYear", 0), month = Shop.num(b, "expirationMonth", 0);
            if (year < 100) year += 2000;
            boolean valid = authorized && luhn(number) && month >= 1 && month <= 12
                    && !YearMonth.of(year, month).isBefore(YearMonth.now()) && Shop.str(b, "cvc", "").matches("\\d{3,4}");
            String token = "ct_" + UUID.randomUUID();
            int amount = Shop.num(b, "amount", 0);
            charges.put(token, new Charge(number, amount, valid));
            String tail = number.length() >= 4 ? number.substring(number.length() - 4) : number;
            String markup = "<div><p>Stand-in bank, 3-D Secure: card ending " + tail + ", " + Shop.money(amount / 100.0) + " EUR, "
                    + (valid ? "approved" : "declined") + ".</p></div><script>window.location.href='about:about';</script>";
            answer = obj("chargeToken", token, "redirectToACSForm", markup);
        } else if (!authorized) {
            status = 401;
            answer = obj("message", "missing or unknown access token");
        } else if (op.equals("acquiring/v1/cards/tokens")) {
            Charge c = charges.get(q.getOrDefault("chargetoken", ""));
            if (c == null || !c.valid) {
                status = 400;
                answer = obj("message", "the card was declined or the charge token is unknown");
            } else {
                String token = "tok_" + UUID.randomUUID();
                cardTokens.put(token, c.number);
                answer = obj("token", token);
            }
        } else if (op.equals("acquiring/v1/cards/chargetokens")) {
            String number = cardTokens.get(q.getOrDefault("token", ""));
            if (number == null) {
                status = 404;
                answer = obj("message", "unknown card token");
            } else {
                String token = "ct_" + UUID.randomUUID();
                charges.put(token, new Charge(number, 0, true));
                answer = obj("chargeToken", token);
            }
        } else {
            status = 404;
            answer = obj("message", "unknown Viva call " + op);
        }
        log("viva " + op + " -> " + status + " " + abbreviate(Shop.GSON.toJson(answer)));
        json(ex, status, answer);
    }

    private static boolean luhn(String digits) {
        if (digits.length() < 12 || digits.length() > 19) return false;
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    // ================================================================ Google Place Details

    private void placeDetails(HttpExchange ex, String query, byte[] body) throws IOException {
        Map<String, String> q = params(query, true);
        q.putAll(params(new String(body, StandardCharsets.UTF_8), true));
        // The stub finds the place by its id alone and ignores the key and every other parameter,
        // so a request with a missing or wrong key still gets OK here, unlike Google's Place
        // Details service, which answers REQUEST_DENIED without a valid key.
        String id = q.containsKey("placeid") ? q.get("placeid") : q.getOrDefault("place_id", "");
        JsonObject place = null;
        for (JsonElement p : places()) if (Shop.str(p.getAsJsonObject(), "id", "").equals(id)) place = p.getAsJsonObject();
        JsonObject answer;
        if (place == null) {
            answer = obj("html_attributions", new JsonArray(), "status", "NOT_FOUND");
        } else {
            JsonArray components = new JsonArray();
            String key = place.has("address_components") ? "address_components" : "components";
            if (place.has(key))
                for (JsonElement c : place.getAsJsonArray(key)) {
                    JsonObject o = c.getAsJsonObject();
                    String shortName = Shop.str(o, "short_name", "");
                    components.add(obj("long_name", Shop.str(o, "long_name", shortName), "short_name", shortName, "types", o.get("types")));
                }
            JsonObject location = obj("lat", Shop.dbl(place, "lat"), "lng", Shop.dbl(place, "lng"));
            answer = obj("html_attributions", new JsonArray(), "result", obj("place_id", id, "name", Shop.str(place, "address", ""),
                    "formatted_address", Shop.str(place, "address", ""), "geometry", obj("location", location),
                    "address_components", components), "status", "OK");
        }
        log("place details " + id + " -> " + Shop.str(answer, "status", ""));
        json(ex, 200, answer);
    }

    /** places.json of the Places stand-in, read on first use (an empty list when it is not on the classpath). */
    private synchronized JsonArray places() {
        if (places == null) {
            String text = resource("/places.json");
            JsonElement e = text == null ? null : Shop.GSON.fromJson(text, JsonElement.class);
            places = e != null && e.isJsonArray() ? e.getAsJsonArray()
                    : e != null && e.isJsonObject() && e.getAsJsonObject().has("places") ? e.getAsJsonObject().getAsJsonArray("places") : new JsonArray();
        }
        return places;
    }

    // ================================================================ images

    private void image(HttpExchange ex, String path) throws IOException {
        byte[] png = images.computeIfAbsent(path, p -> {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = java.awt.Color.HSBtoRGB((p.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f);
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
        send(ex, 200, "image/png", png);
    }

    // ================================================================ plumbing

    /** Query or form text -> map. The shop's data= keeps '+' (plusIsSpace false): it is raw Base64 in the URL. */
    private static Map<String, String> params(String raw, boolean plusIsSpace) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            m.put(decode(eq < 0 ? part : part.substring(0, eq), plusIsSpace), decode(eq < 0 ? "" : part.substring(eq + 1), plusIsSpace));
        }
        return m;
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static JsonObject parse(byte[] body) {
        try {
            JsonObject o = Shop.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            return o != null ? o : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** JSON with every non-ASCII character written as \\uXXXX, so the client's default charset cannot garble it. */
    private static void json(HttpExchange ex, int status, JsonElement answer) throws IOException {
        String text = Shop.GSON.toJson(answer);
        StringBuilder b = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c < 0x80) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        send(ex, status, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String asciiHtml(String html) {
        StringBuilder b = new StringBuilder(html.length());
        for (char c : html.toCharArray()) {
            if (c < 0x80) b.append(c);
            else b.append("&#").append((int) c).append(';');
        }
        return b.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String resource(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String abbreviate(String s) { return s.length() <= 200 ? s : s.substring(0, 200) + "..."; }

    private static void log(String line) { System.out.println("[standin] " + line); }
}
