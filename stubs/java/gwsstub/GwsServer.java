// Stand-in for the app's company server (the "GWS"), which can't be had: a small working HTTPS server on
// loopback, written from the app's client code (ServerProxy, ServerClient, Util, PhoneStatusMessage). It
// answers every functionName the app sends from its data (stubs/gws-data.json) and from what clients sent
// before, decrypts the "data" field with the receiver's API password, serves local news and the info
// pages, and stands in for the SMS network's two parts: the gateway that receives the registration SMS
// (receiveSms) and the delivery of the verification code to the phone (printed, and kept in the outbox).
// The start command and the tests start it in-process (start()) and call both directly.
package gwsstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GwsServer {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();
    private static GwsServer instance;

    /** A text "sent" to a phone: the verification code of setPhoneNumber. */
    public static class Sms {
        public final String to;
        public final String text;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    static class Receiver {
        int key;
        String seed, deviceId, apiPassword, smsPassword, password;
        String phoneNumber = "", pendingPhoneNumber, verificationCode;
        boolean validPhoneNumber, initialSmsReceived, active = true, friendSharing = true;
        long expiry;
        String alias = "", followMeHomeActiveSince = "", registrationId, netIsoCode2;
        List<String> friends = new ArrayList<>();
        JsonArray positions = new JsonArray();
        JsonObject status;
        Map<String, String> payloads = new ConcurrentHashMap<>();
        List<String> log = new CopyOnWriteArrayList<>();
    }

    private final JsonObject data;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextKey = new AtomicInteger(100001);
    private final Map<Integer, Receiver> receivers = new ConcurrentHashMap<>();
    private final List<Sms> outbox = new CopyOnWriteArrayList<>();

    public GwsServer(String dataFile, String keyStoreFile) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        char[] pass = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), data.get("port").getAsInt()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/gws", this::handleGws);
        server.createContext("/localnews", this::handleLocalNews);
        server.createContext("/", this::handlePage);
    }

    /** Starts the server of this process once, from stubs/ under the working folder. */
    public static synchronized GwsServer start() throws Exception {
        if (instance == null) {
            instance = new GwsServer("stubs/gws-data.json", "stubs/localhost.p12");
            instance.server.start();
        }
        return instance;
    }

    /** Stops the server of this process, as when the network is down; start() makes a new one. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** The texts delivered to phones so far, newest last. */
    public List<Sms> outbox() {
        return outbox;
    }

    // ------------------------------------------------------------------ transport

    private void handleGws(HttpExchange exchange) throws IOException {
        try {
            Map<String, List<String>> form = parseForm(readBody(exchange));
            Receiver sender = null;
            if (form.containsKey("data")) {
                byte[] raw = Base64.getDecoder().decode(first(form, "data"));
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
                if (in.readByte() != 1) {
                    throw new Refused("unknown version");
                }
                sender = receivers.get(in.readInt());
                if (sender == null) {
                    throw new Refused("unknown receiver");
                }
                byte[] iv = new byte[in.readUnsignedByte()];
                in.readFully(iv);
                byte[] salt = new byte[in.readUnsignedByte()];
                in.readFully(salt);
                byte[] cipherText = in.readAllBytes();
                byte[] plain = decrypt(sender.apiPassword, salt, iv, cipherText);
                form = parseForm(new String(plain, StandardCharsets.UTF_8));
            }
            String function = first(form, "functionName");
            JsonObject result = call(function == null ? "" : function, form, sender);
            reply(exchange, 200, GSON.toJson(result), "application/json");
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorNo", "1");
            error.addProperty("errorText", String.valueOf(e.getMessage()));
            reply(exchange, 500, GSON.toJson(error), "application/json");
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Url-encoded UTF-8 form; a name without "=" has the value null, and names may repeat. */
    static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> form, String name) {
        return form.getOrDefault(name, new ArrayList<>());
    }

    private static void reply(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    static byte[] decrypt(String password, byte[] salt, byte[] iv, byte[] cipherText) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(cipherText);
    }

    static String hex(String algorithm, String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String token(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** Digits only, without a leading international "00". */
    static String digits(String number) {
        String d = number == null ? "" : number.replaceAll("[^0-9]", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    /** The same number, exactly or, for a national-format entry, by its last nine digits. */
    static boolean sameNumber(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return a.equals(b) || (a.length() >= 9 && b.length() >= 9 && a.endsWith(b.substring(b.length() - 9)));
    }

    // ------------------------------------------------------------------ functions

    private Receiver authenticate(Map<String, List<String>> form, Receiver sender) throws Refused {
        Receiver receiver;
        try {
            receiver = receivers.get(Integer.parseInt(first(form, "receiverKey")));
        } catch (NumberFormatException e) {
            throw new Refused("unknown receiver");
        }
        if (receiver == null || (sender != null && sender != receiver)) {
            throw new Refused("unknown receiver");
        }
        if (!receiver.password.equals(first(form, "password"))) {
            throw new Refused("wrong password");
        }
        return receiver;
    }

    private JsonObject register(Map<String, List<String>> form) throws Exception {
        if (!data.get("authenticator").getAsString().equals(first(form, "authenticatestring"))) {
            throw new Refused("wrong authenticator");
        }
        Receiver r = new Receiver();
        r.key = nextKey.getAndIncrement();
        String alnum = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        r.seed = token(16, alnum);
        r.apiPassword = token(16, alnum);
        r.smsPassword = token(16, alnum);
        r.deviceId = String.valueOf(first(form, "deviceId"));
        r.password = hex("SHA-1", r.seed + r.deviceId);
        // No paid time: only a bought item extends the subscription.
        r.expiry = System.currentTimeMillis();
        receivers.put(r.key, r);
        JsonObject o = ok();
        o.addProperty("receiverKey", String.valueOf(r.key));
        o.addProperty("passwordHashSeed", r.seed);
        o.addProperty("appApiPassword", r.apiPassword);
        o.addProperty("smsPassword", r.smsPassword);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("errorNo", "0");
        o.addProperty("errorText", "");
        return o;
    }

    private JsonObject region(String regionId) {
        for (JsonElement e : data.getAsJsonArray("regions")) {
            if (e.getAsJsonObject().get("regionId").getAsString().equals(regionId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject regionByIso(String iso) {
        for (JsonElement e : data.getAsJsonArray("regions")) {
            if (e.getAsJsonObject().get("isoCode2").getAsString().equalsIgnoreCase(iso)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The messages of the regions given (all regions for null), keyed by message key. */
    private JsonObject messages(List<String> regionIds) {
        JsonObject byKey = new JsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("messages").entrySet()) {
            if (regionIds == null || regionIds.contains(e.getKey())) {
                for (JsonElement m : e.getValue().getAsJsonArray()) {
                    JsonObject message = m.getAsJsonObject().deepCopy();
                    byKey.add(message.remove("key").getAsString(), message);
                }
            }
        }
        return byKey;
    }

    /** The messages of the receiver's current country: the last reported one, else all regions'. */
    private JsonObject currentMessages(Receiver r) {
        JsonObject region = r.netIsoCode2 == null ? null : regionByIso(r.netIsoCode2);
        return messages(region == null ? null : List.of(region.get("regionId").getAsString()));
    }

    private JsonObject friendsPositions(Receiver me) {
        JsonObject friends = new JsonObject();
        for (Receiver f : receivers.values()) {
            if (f == me || !f.friendSharing || !f.active || !f.validPhoneNumber) {
                continue;
            }
            boolean sharesWithMe = false;
            for (String number : f.friends) {
                sharesWithMe |= sameNumber(number, me.phoneNumber);
            }
            if (sharesWithMe) {
                JsonObject friend = new JsonObject();
                friend.addProperty("name", f.alias.isEmpty() ? f.phoneNumber : f.alias);
                friend.addProperty("followMeHome", f.followMeHomeActiveSince);
                friend.add("positions", f.positions);
                friends.add(f.phoneNumber, friend);
            }
        }
        return friends;
    }

    private JsonObject call(String function, Map<String, List<String>> form, Receiver sender) throws Exception {
        if (function.equals("registerConsumerApp") || function.equals("registerNewReceiver")) {
            return register(form);
        }
        Receiver r = authenticate(form, sender);
        JsonObject o = ok();
        switch (function) {
            case "getApiPassword":
                o.addProperty("appApiPassword", r.apiPassword);
                break;
            case "getSmsPassword":
                o.addProperty("smsPassword", r.smsPassword);
                break;
            case "setPhoneNumber": {
                // The app sends the number as digits only, its country code first.
                String number = String.valueOf(first(form, "phoneNumber"));
                boolean plausible = number.matches("[0-9]{7,15}");
                if (plausible) {
                    r.pendingPhoneNumber = number;
                    r.verificationCode = token(8, "0123456789");
                    Sms sms = new Sms("+" + number, "Your verification code is " + r.verificationCode);
                    outbox.add(sms);
                    System.out.println("SMS to " + sms.to + ": " + sms.text);
                }
                o.addProperty("returnValue", plausible ? 0 : 1);
                break;
            }
            case "validateVerificationCode": {
                boolean valid = r.verificationCode != null && r.verificationCode.equals(first(form, "verificationCode"));
                if (valid) {
                    r.phoneNumber = r.pendingPhoneNumber;
                    r.validPhoneNumber = true;
                    r.initialSmsReceived = true;
                    r.verificationCode = null;
                }
                o.addProperty("returnValue", valid ? 0 : 1);
                break;
            }
            case "getReceiverStatus":
                o.addProperty("phoneNumber", r.phoneNumber);
                o.addProperty("receiverKeyIsActive", r.active);
                o.addProperty("validPhoneNumber", r.validPhoneNumber);
                o.addProperty("initialSmsReceived", r.initialSmsReceived);
                o.addProperty("followMeHomeActiveSince", r.followMeHomeActiveSince);
                break;
            case "getDaysLeft":
                o.addProperty("daysLeft", Math.max(0, (r.expiry - System.currentTimeMillis() + DAY - 1) / DAY));
                break;
            case "redeemCode":
                throw new Refused("unknown code");
            case "getRegionInfo": {
                JsonArray regions = data.getAsJsonArray("regions");
                o.addProperty("md5", hex("MD5", regions.toString()));
                o.add("regions", regions);
                break;
            }
            case "getReceiverMessageOverviewForRegion": {
                String regionId = first(form, "regionId");
                JsonObject messages = messages(List.of(String.valueOf(regionId)));
                o.addProperty("md5", hex("MD5", regionId + messages));
                o.add("receiverMessages", messages);
                break;
            }
            case "getReceiverMessagesMD5":
                o.addProperty("MD5", hex("MD5", "all:" + currentMessages(r)));
                break;
            case "getReceiverMessageOverviewForAllReceiverMessageKeys":
                o.add("receiverMessages", currentMessages(r));
                break;
            case "getReceiverMessageKeys": {
                JsonArray keys = new JsonArray();
                currentMessages(r).keySet().forEach(k -> keys.add(Integer.parseInt(k)));
                o.addProperty("receiverMessageKeys", keys.toString());
                break;
            }
            case "getReceiverMessageOverview": {
                JsonObject message = messages(null).getAsJsonObject(first(form, "receiverMessageKey"));
                if (message == null) {
                    throw new Refused("unknown message");
                }
                o.add("receiverMessageOverview", message);
                break;
            }
            case "setPhoneStatus": {
                r.status = JsonParser.parseString(first(form, "status")).getAsJsonObject();
                if (r.status.has("netIsoCode2")) {
                    r.netIsoCode2 = r.status.get("netIsoCode2").getAsString();
                }
                if (r.status.has("longitude") && r.status.has("latitude")) {
                    JsonObject position = new JsonObject();
                    position.add("longitude", r.status.get("longitude"));
                    position.add("latitude", r.status.get("latitude"));
                    position.addProperty("time", System.currentTimeMillis());
                    // The trail since follow-me-home started, else only the latest position.
                    if (r.followMeHomeActiveSince.isEmpty()) {
                        r.positions = new JsonArray();
                    }
                    r.positions.add(position);
                }
                break;
            }
            case "putReceivedSms":
                r.log.add("sms " + form);
                break;
            case "getSmsMatchFilter":
                o.add("filter", data.get("smsMatchFilter"));
                break;
            case "getSettings":
                o.add("settings", data.get("settings"));
                break;
            case "getSmsGateways":
                o.add("smsGateways", data.get("smsGateways"));
                break;
            case "getRedirectWebLink":
                data.getAsJsonObject("redirect").entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                break;
            case "setReceiverActive":
                r.active = "1".equals(first(form, "receiverActive"));
                break;
            case "getReceiverActive":
                o.addProperty("receiverActive", r.active ? 1 : 0);
                break;
            case "setEmergency":
                r.log.add("emergency " + JsonParser.parseString(first(form, "emergencyButtonEventLog")));
                break;
            case "getEmergencyPhoneNumbers": {
                JsonObject byMcc = new JsonObject();
                JsonObject byIso = new JsonObject();
                for (JsonElement e : data.getAsJsonArray("regions")) {
                    JsonObject region = e.getAsJsonObject();
                    JsonObject numbers = new JsonObject();
                    for (String type : new String[] {"police", "fire", "medical"}) {
                        numbers.add(type, region.get(type));
                    }
                    byIso.add(region.get("isoCode2").getAsString(), numbers);
                    region.getAsJsonArray("mcc").forEach(mcc -> byMcc.add(mcc.getAsString(), numbers));
                }
                JsonObject all = new JsonObject();
                all.add("mcc", byMcc);
                all.add("isoCode2", byIso);
                o.add("emergencyPhoneNumbers", all);
                break;
            }
            case "getEmergencyButtons":
                o.add("emergencyButtons", data.get("emergencyButtons"));
                break;
            case "getFriends": {
                JsonArray friends = new JsonArray();
                r.friends.forEach(friends::add);
                o.add("friends", friends);
                break;
            }
            case "updateFriends":
                for (String number : all(form, "add[]")) {
                    if (!r.friends.contains(digits(number))) {
                        r.friends.add(digits(number));
                    }
                }
                for (String number : all(form, "remove[]")) {
                    r.friends.remove(digits(number));
                }
                break;
            case "setFriends": {
                List<String> friends = new ArrayList<>();
                all(form, "friends[]").forEach(number -> friends.add(digits(number)));
                r.friends = friends;
                break;
            }
            case "setFriendSharing":
                r.friendSharing = "1".equals(first(form, "enable"));
                break;
            case "getPositionsFromFriends":
                o.add("friends", friendsPositions(r));
                break;
            case "setAlias":
                r.alias = String.valueOf(first(form, "alias"));
                break;
            case "setAndroidRegistrationId":
                r.registrationId = first(form, "registrationId");
                break;
            case "startFollowMeHome":
                r.followMeHomeActiveSince = String.valueOf(System.currentTimeMillis());
                r.positions = new JsonArray();
                break;
            case "stopFollowMeHome":
                r.followMeHomeActiveSince = "";
                break;
            case "getPurchaseItems":
                o.add("purchaseItems", data.get("purchaseItems"));
                break;
            case "getDeveloperPayload": {
                String product = first(form, "productIdentifier");
                if (purchaseItem(product) == null) {
                    throw new Refused("unknown product");
                }
                String payload = token(24, "0123456789abcdef");
                r.payloads.put(payload, product);
                o.addProperty("developerPayload", payload);
                break;
            }
            case "addReceipt": {
                JsonObject purchase = JsonParser.parseString(first(form, "purchaseData")).getAsJsonObject();
                String product = purchase.get("productId").getAsString();
                // Each payload the server issued for this product counts once.
                if (!product.equals(r.payloads.remove(purchase.get("developerPayload").getAsString()))) {
                    throw new Refused("unknown purchase");
                }
                long days = purchaseItem(product).get("days").getAsLong();
                r.expiry = Math.max(r.expiry, System.currentTimeMillis()) + days * DAY;
                r.log.add("receipt " + purchase);
                break;
            }
            default:
                throw new Refused("unknown function " + function);
        }
        return o;
    }

    private JsonObject purchaseItem(String productIdentifier) {
        for (JsonElement e : data.getAsJsonArray("purchaseItems")) {
            if (e.getAsJsonObject().get("productIdentifier").getAsString().equals(productIdentifier)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ local news, pages, SMS

    private void handleLocalNews(HttpExchange exchange) throws IOException {
        String regionId = first(parseForm(readBody(exchange)), "regionId");
        JsonElement items = data.getAsJsonObject("localNews").get(String.valueOf(regionId));
        JsonObject o = new JsonObject();
        o.add("items", items == null ? new JsonArray() : items);
        reply(exchange, 200, GSON.toJson(o), "application/json");
    }

    private void handlePage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parseForm(String.valueOf(exchange.getRequestURI().getRawQuery()));
        String title = null;
        String body = "";
        if (path.equals("/countrycard")) {
            JsonObject region = region(first(query, "regionId"));
            if (region != null) {
                title = region.get("Description").getAsString();
                body = "Police " + region.get("police").getAsString() + ", medical " + region.get("medical").getAsString()
                        + ", fire " + region.get("fire").getAsString();
            }
        } else if (path.equals("/guide")) {
            title = "Guide";
            body = "Choose your country, read its alerts and local news, and share your position with your contacts.";
        } else if (path.equals("/alert")) {
            JsonObject message = messages(null).getAsJsonObject(String.valueOf(first(query, "key")));
            if (message != null) {
                title = message.get("lastPublicationTime").getAsString();
                body = message.get("description").getAsString();
            }
        } else if (path.equals("/news")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("localNews").entrySet()) {
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    if (item.getAsJsonObject().get("link").getAsString().endsWith("?id=" + first(query, "id"))) {
                        title = item.getAsJsonObject().get("title").getAsString();
                    }
                }
            }
        }
        if (title == null) {
            reply(exchange, 404, "Not found", "text/plain");
        } else {
            reply(exchange, 200, "<html><body><h1>" + title + "</h1><p>" + body + "</p></body></html>", "text/html");
        }
    }

    /** The gateway: a carrier delivers an SMS sent to one of the gateway numbers, with its sender's number. */
    public void receiveSms(String from, String to, String text) throws Exception {
        JsonObject gateways = data.getAsJsonObject("smsGateways");
        boolean gateway = gateways.get("default").getAsString().equals(to);
        for (Map.Entry<String, JsonElement> e : gateways.getAsJsonObject("mcc").entrySet()) {
            gateway |= e.getValue().getAsString().equals(to);
        }
        if (!gateway) {
            throw new Refused("not a gateway number");
        }
        if (text == null || !text.startsWith("RP1S4") || text.length() < 7) {
            throw new Refused("not a registration message");
        }
        String signed = text.substring(0, text.length() - 1);
        if (!hex("SHA-1", signed).substring(0, 1).equals(text.substring(text.length() - 1))) {
            throw new Refused("wrong checksum");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(signed.substring(5))));
        if (in.readByte() != 1) {
            throw new Refused("unknown version");
        }
        Receiver r = receivers.get(in.readInt());
        if (r == null) {
            throw new Refused("unknown receiver");
        }
        String keyText = String.valueOf(r.key).repeat(16);
        byte[] packed = decrypt(r.smsPassword, keyText.substring(0, 8).getBytes(StandardCharsets.UTF_8),
                keyText.substring(0, 16).getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        List<String> fields = smsFields(packed);
        if (fields.isEmpty() || !fields.get(0).equals(r.password.substring(0, 5).toUpperCase())) {
            throw new Refused("wrong password");
        }
        r.phoneNumber = digits(from);
        r.validPhoneNumber = true;
        r.initialSmsReceived = true;
        if (fields.size() > 3 && !fields.get(3).isEmpty()) {
            r.netIsoCode2 = fields.get(3);
        }
    }

    /** Unpacks four 6-bit characters from each three bytes and splits at '#', where '$' escapes. */
    static List<String> smsFields(byte[] packed) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 2 < packed.length; i += 3) {
            int bits = (packed[i] & 0xff) << 16 | (packed[i + 1] & 0xff) << 8 | (packed[i + 2] & 0xff);
            for (int shift = 18; shift >= 0; shift -= 6) {
                int v = bits >> shift & 0x3f;
                text.append((char) (v < 32 ? v + 64 : v));
            }
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '$' && i + 1 < text.length()) {
                field.append(text.charAt(++i));
            } else if (c == '#') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        return fields;
    }
}
