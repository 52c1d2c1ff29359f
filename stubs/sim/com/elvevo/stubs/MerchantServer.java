/*
 * Stand-in for the merchant server behind com.elvevo.core.ServerConnector: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver). Base URL url() = http://127.0.0.1:<port>/merchant; point
 * the SDK at it with the system property elvevo.server.url before creating AndroidTerminal.
 *
 * - Terminals (id, secret, currencies, taxes, tips) come from terminal-config.json beside this file.
 * - Every POST is checked: hash.digest must be sha256(":" + F + ":" + dateTime + ":" + S), F the
 *   record's non-empty values joined by ":" in the order the SDK's records hash them (amounts x100,
 *   percentages x10^4), S the terminal secret, or for settings/get and authenticationRequest the
 *   temporary key last issued to the terminal.
 * - Rule: a sale is declined (code D) when the cents of its total amount are 51; otherwise approved
 *   (code A). A referenced refund is declined when it exceeds what is left of the approved sale it
 *   names; an unreferenced refund is approved.
 * - A repeated sale orderId gets "errorpage.orderalreadyprocessed", a currency the terminal lacks
 *   "Currency not supported by terminal", a bad digest "Invalid digest".
 * - refund, reporting/list and settings/update need a token; the login page (GET authentication,
 *   the URL requestSecuredUrl builds) checks its SHA-512 digest and redirects to redirectionURL with
 *   ?token=..., which authenticate(url) follows as a browser would.
 * - Sales and refunds are kept in memory (transactions()); settings updates change the terminal.
 * - EMV sales (paymentMethod emv or emvTlv) get emvTags [{hex 8A, value 3030 approved / 3035 declined}].
 */
package com.elvevo.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MerchantServer {
    /** Hash order of each record kind: field, field#scale (number), field:kind (record or list). */
    private static final Map<String, String> ORDER = new HashMap<>();
    static {
        ORDER.put("request", "account:account apiKey");
        ORDER.put("account", "deviceId operator terminalId terminalType");
        ORDER.put("amount", "amount#2 currency");
        ORDER.put("transaction", "account:account amount:amount autoReady commerceType customer:customer");
        ORDER.put("customer", "city country eMail ipAddress mobileNumber region signature");
        ORDER.put("sale", "avs:avs currencyRate:rate deviceType orderId paymentMethod:payment taxes:taxes tip:tip *transaction");
        ORDER.put("avs", "address1 address2 postCode");
        ORDER.put("rate", "rate#4");
        ORDER.put("payment", "keyedCard:keyed emv:emv emvTlv:tlv track2:track");
        ORDER.put("keyed", "cvv *card");
        ORDER.put("card", "cardHolderName cardNumber cardType expiryDate");
        ORDER.put("emv", "cardType emvTags:tag ksn");
        ORDER.put("tag", "decimal description hex value");
        ORDER.put("tlv", "cardType ksn tlvString");
        ORDER.put("track", "cardHolderName cardType encryptedData fallback ksn");
        ORDER.put("taxes", "tax:tax");
        ORDER.put("tax", "name percentage#4 *amount");
        ORDER.put("tip", "percentage#4 tipType *amount");
        ORDER.put("refund", "refundMethod:method *transaction");
        ORDER.put("method", "referenced:referenced unreferenced:unreferenced");
        ORDER.put("referenced", "uniqueRef reason =REFERENCED");
        ORDER.put("unreferenced", "cardDetails:card cardRef orderId reason =UNREFERENCED");
        ORDER.put("update", "account:account uniqueRef issuerScriptResults:emv customerDetails:details");
        ORDER.put("details", "eMail mobileNumber");
        ORDER.put("settings", "account:account settingCreate:setting settingDelete:setting settingUpdate:setting");
        ORDER.put("setting", "tax:terminalTax tip:terminalTip");
        ORDER.put("terminalTax", "name percentage#4 uid");
        ORDER.put("terminalTip", "amount:amount percentage#4 tipType uid");
    }

    private final Map<String, JsonObject> terminals = new HashMap<>();
    private final Map<String, String> temporaryKeys = new HashMap<>();
    private final Map<String, String[]> authenticationKeys = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<JsonObject> transactions = new ArrayList<>();
    private HttpServer server;
    private int nextRef = 1000, nextUid = 1;

    public MerchantServer() {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                MerchantServer.class.getResourceAsStream("terminal-config.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement t : config.getAsJsonArray("terminals"))
            terminals.put(t.getAsJsonObject().get("terminalId").getAsString(), t.getAsJsonObject());
    }

    public MerchantServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/merchant/", this::serve);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/merchant";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The stored sales and refunds, oldest first: each the request body with amount (the total) and
     * currency flattened, plus uniqueRef, type (SALE/REFUND), code (A/D), card, refunded, transactionDate.
     */
    public synchronized List<JsonObject> transactions() {
        return new ArrayList<>(transactions);
    }

    /** Opens the login URL as a browser would and returns the token from the redirect, or null. */
    public static String authenticate(String loginUrl) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(loginUrl).openConnection();
        con.setInstanceFollowRedirects(false);
        String location = con.getResponseCode() == 302 ? con.getHeaderField("Location") : null;
        con.disconnect();
        return location == null ? null : location.substring(location.indexOf("token=") + 6);
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/merchant/".length());
        JsonObject body = ex.getRequestMethod().equals("POST")
                ? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
        JsonObject reply;
        int status = 200;
        try {
            reply = route(path, ex, body);
        } catch (Refusal r) {
            reply = r.reply;
            status = r.status;
        } catch (RuntimeException e) {
            reply = object("message", "Server error: " + e);
            status = 500;
        }
        if (reply == null) { // the login page's redirect
            ex.getResponseHeaders().add("Location", ex.getRequestURI().getQuery().replaceAll(".*redirectionURL=([^&]*).*", "$1")
                    + "?token=" + token());
            status = 302;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String path, HttpExchange ex, JsonObject body) {
        if (path.startsWith("terminal/security/temporaryKey/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (!terminals.containsKey(id)) throw new Refusal(404, object("code", "ERROR", "description", "Unknown terminal"));
            temporaryKeys.put(id, UUID.randomUUID().toString().replace("-", ""));
            return object("key", temporaryKeys.get(id));
        }
        if (path.equals("authentication")) {
            Map<String, String> q = new HashMap<>();
            for (String pair : ex.getRequestURI().getQuery().split("&")) q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            String[] auth = authenticationKeys.get(q.get("authenticationRequestKey"));
            String expected = auth == null ? null : hex("SHA-512", ":" + q.get("terminalId") + ":" + q.get("authenticationRequestKey") + ":"
                    + q.get("redirectionURL") + ":" + q.get("dateTime") + ":" + auth[1]);
            if (expected == null || !auth[0].equals(q.get("terminalId")) || !expected.equals(q.get("digest")))
                throw new Refusal(403, object("message", "Authentication failed"));
            authenticationKeys.remove(q.get("authenticationRequestKey"));
            return null;
        }
        if (path.startsWith("terminal/reporting/list/")) {
            checkToken(ex);
            return list(path.substring(path.lastIndexOf('/') + 1));
        }
        String id = body.getAsJsonObject("account").get("terminalId").getAsString();
        JsonObject terminal = terminals.get(id);
        if (terminal == null) throw new Refusal(400, path.equals("terminal/settings/get") ? object("code", "ERROR") : object("message", "Invalid account"));
        switch (path) {
            case "terminal/settings/get":
                checkDigest(body, "request", temporaryKeys.get(id), object("code", "INVALID_DIGEST"));
                return settings(terminal);
            case "terminal/security/authenticationRequest":
                checkDigest(body, "request", temporaryKeys.get(id), null);
                String key = UUID.randomUUID().toString();
                authenticationKeys.put(key, new String[] {id, temporaryKeys.get(id)});
                return object("key", key, "validUntil", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 600000)));
            case "terminal/payment/sale":
                checkDigest(body, "sale", secret(terminal), null);
                return sale(terminal, body);
            case "terminal/payment/refund":
                checkToken(ex);
                checkDigest(body, "refund", secret(terminal), null);
                return refund(terminal, body);
            case "terminal/payment/updateTransaction":
                checkDigest(body, "update", secret(terminal), null);
                JsonObject t = find(body.get("uniqueRef").getAsString());
                if (t == null) throw new Refusal(404, object("message", "Transaction not found"));
                t.add("customerDetails", body.get("customerDetails"));
                return object("code", "A", "description", "Transaction updated", "uniqueRef", t.get("uniqueRef").getAsString());
            case "terminal/settings/update":
                checkToken(ex);
                checkDigest(body, "settings", secret(terminal), null);
                return updateSettings(terminal, body);
            default:
                throw new Refusal(404, object("message", "Unknown path " + path));
        }
    }

    private JsonObject settings(JsonObject terminal) {
        JsonObject reply = new JsonObject();
        reply.add("currencies", wrap("currency", terminal.getAsJsonArray("currencies")));
        reply.add("terminalTaxes", wrap("terminalTax", terminal.getAsJsonArray("taxes")));
        reply.add("terminalTips", wrap("terminalTip", terminal.getAsJsonArray("tips")));
        return reply;
    }

    private JsonObject sale(JsonObject terminal, JsonObject body) {
        String currency = body.getAsJsonObject("amount").get("currency").getAsString();
        if (!terminal.getAsJsonArray("currencies").contains(new JsonPrimitive(currency)))
            throw new Refusal(400, object("message", "Currency not supported by terminal"));
        for (JsonObject t : transactions)
            if (t.has("orderId") && t.get("orderId").equals(body.get("orderId"))) throw new Refusal(400, object("message", "errorpage.orderalreadyprocessed"));
        BigDecimal amount = body.getAsJsonObject("amount").get("amount").getAsBigDecimal();
        boolean declined = amount.movePointRight(2).remainder(BigDecimal.valueOf(100)).intValue() == 51;
        return store(body, "SALE", declined, amount, declined ? "Declined: amount ending in .51" : "Approved");
    }

    private JsonObject refund(JsonObject terminal, JsonObject body) {
        BigDecimal amount = body.getAsJsonObject("amount").get("amount").getAsBigDecimal();
        JsonObject referenced = body.getAsJsonObject("refundMethod").getAsJsonObject("referenced");
        if (referenced == null) return store(body, "REFUND", false, amount, "Unreferenced refund approved");
        JsonObject sale = find(referenced.get("uniqueRef").getAsString());
        boolean declined = sale == null || !sale.get("code").getAsString().equals("A")
                || sale.get("amount").getAsBigDecimal().subtract(sale.get("refunded").getAsBigDecimal()).compareTo(amount) < 0;
        if (!declined) sale.addProperty("refunded", sale.get("refunded").getAsBigDecimal().add(amount));
        JsonObject reply = store(body, "REFUND", declined, amount, declined ? "Declined: nothing left to refund" : "Refund approved");
        if (!declined) transactions.get(transactions.size() - 1).add("card", sale.get("card"));
        return reply;
    }

    /** Keeps the transaction and returns its reply (code, description, uniqueRef, authorizedAmount, currency). */
    private JsonObject store(JsonObject body, String type, boolean declined, BigDecimal amount, String description) {
        JsonObject t = body.deepCopy();
        String uniqueRef = (type.equals("SALE") ? "S" : "R") + nextRef++;
        t.addProperty("uniqueRef", uniqueRef);
        t.addProperty("type", type);
        t.addProperty("code", declined ? "D" : "A");
        t.addProperty("amount", amount);
        t.addProperty("currency", body.getAsJsonObject("amount").get("currency").getAsString());
        t.addProperty("refunded", BigDecimal.ZERO);
        t.addProperty("transactionDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        JsonObject payment = body.has("paymentMethod") ? body.getAsJsonObject("paymentMethod") : null;
        JsonObject card = payment != null && payment.has("keyedCard") ? payment.getAsJsonObject("keyedCard").deepCopy()
                : body.has("refundMethod") && body.getAsJsonObject("refundMethod").has("unreferenced")
                ? body.getAsJsonObject("refundMethod").getAsJsonObject("unreferenced").getAsJsonObject("cardDetails").deepCopy() : new JsonObject();
        if (payment != null && !payment.has("keyedCard")) {
            if (body.has("cardHolderName")) card.add("cardHolderName", body.get("cardHolderName"));
            if (body.has("maskedPan")) card.add("cardNumber", body.get("maskedPan"));
            card.add("cardType", payment.entrySet().iterator().next().getValue().getAsJsonObject().get("cardType"));
        }
        card.remove("cvv");
        if (card.has("cardNumber") && card.get("cardNumber").getAsString().length() > 8) {
            String pan = card.get("cardNumber").getAsString();
            card.addProperty("cardNumber", pan.substring(0, 4) + "*".repeat(pan.length() - 8) + pan.substring(pan.length() - 4));
        }
        t.add("card", card);
        transactions.add(t);
        JsonObject reply = object("code", declined ? "D" : "A", "description", description, "uniqueRef", uniqueRef,
                "authorizedAmount", declined ? BigDecimal.ZERO : amount, "currency", t.get("currency").getAsString(),
                "approvalCode", declined ? null : String.valueOf(100000 + nextRef), "dateTime", t.get("transactionDate").getAsString());
        if (payment != null && (payment.has("emv") || payment.has("emvTlv"))) // the issuer's answer for the card: 8A "00" or "05"
            reply.add("emvTags", single(object("hex", "8A", "value", declined ? "3035" : "3030")));
        return reply;
    }

    private JsonObject list(String terminalId) {
        JsonArray items = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject t : transactions) {
            if (!t.getAsJsonObject("account").get("terminalId").getAsString().equals(terminalId)) continue;
            boolean sale = t.get("type").getAsString().equals("SALE"), approved = t.get("code").getAsString().equals("A");
            if (approved) total = sale ? total.add(t.get("amount").getAsBigDecimal()) : total.subtract(t.get("amount").getAsBigDecimal());
            JsonObject card = new JsonObject();
            for (String f : new String[] {"cardHolderName", "cardNumber", "cardType", "expiryDate"})
                card.addProperty(f, t.getAsJsonObject("card").has(f) ? t.getAsJsonObject("card").get(f).getAsString() : "");
            JsonObject item = object("amount", object("amount", t.get("amount").getAsBigDecimal(), "currency", t.get("currency").getAsString()),
                    "commerceType", t.getAsJsonObject("paymentMethod") != null && t.getAsJsonObject("paymentMethod").has("keyedCard") ? "MOTO" : "NOT_APPLICABLE",
                    "keyedCard", card, "orderId", t.has("orderId") ? t.get("orderId").getAsString() : "",
                    "transactionDate", t.get("transactionDate").getAsString(), "transactionState", "CLOSED",
                    "transactionStatus", approved ? "COMPLETE" : "DECLINED", "transactionType", sale ? "SALE" : "REFUND",
                    "uniqueRef", t.get("uniqueRef").getAsString());
            if (t.has("refundMethod") && t.getAsJsonObject("refundMethod").has("unreferenced"))
                item.addProperty("orderId", t.getAsJsonObject("refundMethod").getAsJsonObject("unreferenced").get("orderId").getAsString());
            items.add(item);
        }
        return object("totalCount", items.size(), "totalSummary", "net " + total, "transactionSummary", items);
    }

    private JsonObject updateSettings(JsonObject terminal, JsonObject body) {
        JsonObject reply = new JsonObject();
        for (String op : new String[] {"settingCreate", "settingUpdate", "settingDelete"}) {
            JsonObject done = object("tax", new JsonArray(), "tip", new JsonArray());
            for (JsonElement e : body.has(op) ? body.getAsJsonArray(op) : new JsonArray()) {
                for (String kind : new String[] {"tax", "tip"}) {
                    if (!e.getAsJsonObject().has(kind)) continue;
                    JsonArray list = terminal.getAsJsonArray(kind.equals("tax") ? "taxes" : "tips");
                    JsonElement setting = e.getAsJsonObject().get(kind);
                    String uid = setting.isJsonObject() ? (setting.getAsJsonObject().has("uid") ? setting.getAsJsonObject().get("uid").getAsString() : null) : setting.getAsString();
                    for (int i = list.size() - 1; i >= 0; i--)
                        if (!op.equals("settingCreate") && list.get(i).getAsJsonObject().get("uid").getAsString().equals(uid)) list.remove(i);
                    if (op.equals("settingDelete")) {
                        done.getAsJsonArray(kind).add(uid);
                        continue;
                    }
                    JsonObject kept = setting.getAsJsonObject().deepCopy();
                    if (uid == null) kept.addProperty("uid", kind.toUpperCase() + "-N" + nextUid++);
                    list.add(kept);
                    done.getAsJsonArray(kind).add(kept);
                }
            }
            reply.add(op, done);
        }
        return reply;
    }

    private void checkDigest(JsonObject body, String kind, String secret, JsonObject refusal) {
        String f = joined(body, kind);
        String expected = hex("SHA-256", ":" + f + ":" + body.get("dateTime").getAsString() + ":" + secret);
        if (!expected.equals(body.getAsJsonObject("hash").get("digest").getAsString()))
            throw new Refusal(400, refusal != null ? refusal : object("message", "Invalid digest"));
    }

    private void checkToken(HttpExchange ex) {
        if (!tokens.contains(ex.getRequestHeaders().getFirst("authentication-token")))
            throw new Refusal(401, object("message", "Authentication token is invalid"));
    }

    /** The record's values in hash order, joined by ":" (empty values and a zero tag decimal left out). */
    private static String joined(JsonObject o, String kind) {
        StringBuilder sb = new StringBuilder();
        for (String token : ORDER.get(kind).split(" ")) {
            String part;
            if (token.startsWith("*")) part = joined(o, token.substring(1));
            else if (token.startsWith("=")) part = token.substring(1);
            else {
                String[] f = token.split("[:#]");
                JsonElement v = o.get(f[0]);
                if (v == null || v.isJsonNull()) continue;
                if (kind.equals("track") && f[0].equals("cardHolderName") && v.getAsString().trim().isEmpty()) continue; // as TrackData hashes it
                if (token.contains(":")) {
                    StringBuilder list = new StringBuilder();
                    for (JsonElement e : v.isJsonArray() ? v.getAsJsonArray() : single(v))
                        append(list, e.isJsonObject() ? joined(e.getAsJsonObject(), f[1]) : e.getAsString());
                    part = list.toString();
                } else if (token.contains("#")) {
                    part = v.getAsBigDecimal().movePointRight(Integer.parseInt(f[1])).toBigInteger().toString();
                } else {
                    part = f[0].equals("decimal") && v.getAsString().equals("0") ? "" : v.getAsString();
                }
            }
            append(sb, part);
        }
        return sb.toString();
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static void append(StringBuilder sb, String part) {
        if (part.isEmpty()) return;
        if (sb.length() > 0) sb.append(':');
        sb.append(part);
    }

    private JsonObject find(String uniqueRef) {
        for (JsonObject t : transactions)
            if (t.get("uniqueRef").getAsString().equals(uniqueRef)) return t;
        return null;
    }

    private String token() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static String secret(JsonObject terminal) {
        return terminal.get("secret").getAsString();
    }

    private static JsonObject wrap(String name, JsonArray items) {
        JsonObject o = new JsonObject();
        o.add(name, items.deepCopy());
        return o;
    }

    /** Builds an object from name, value pairs; null values are left out. */
    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) o.add((String) pairs[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) pairs[i], (Number) v);
            else if (v != null) o.addProperty((String) pairs[i], v.toString());
        }
        return o;
    }

    private static String hex(String algorithm, String data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A refused request: its status and JSON reply. */
    private static class Refusal extends RuntimeException {
        final int status;
        final JsonObject reply;

        Refusal(int status, JsonObject reply) {
            this.status = status;
            this.reply = reply;
        }
    }
}
