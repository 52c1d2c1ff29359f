package com.ralnenor.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the payments API server behind com.ralnenor.models.APIResource (point the SDK at it
 * with the system property "ralnenor.api.url" = url()). A JDK HTTP server on 127.0.0.1 for one
 * merchant account: every call must carry its API token ("key"), and the account token where the
 * SDK sends one. Charges are kept in memory with their state; refunds, voids and captures change it.
 *
 * Rule: a card charge or authorization is approved unless the card number fails the Luhn check,
 * the card has expired, or the amount is over 1000.00 (this account's limit); then it is declined
 * with HTTP 402, {"transaction_errors": {code, message}, "charge": {...}}. Cash charges are always
 * approved. Swiped card data is read as its tracks in the clear (hex or text), since the
 * stand-in's readers do not encrypt; "decrypting" a private-label card returns its number.
 * Other errors answer {"error": {code, message}} (401 bad token, 404 no charge, 422 bad request).
 * A chip charge (a "tlv" of the card's data, tags 5A number and 5F24 expiry, instead of a "card")
 * takes the same rule but always answers 200: the charge with "status" approved or declined, the
 * "response_tlv" for the card (8A 02 "00" approved, "05" declined) and "signature_required" when the
 * card's CVM result (9F34) asks for a signature (1E); only an approved one is kept. POST
 * /v1/charges/{token}/batch stores the card's final TLV on the charge.
 */
public final class ApiServer implements AutoCloseable
{
    private static final BigDecimal LIMIT = new BigDecimal("1000.00");
    private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})=(\\d{2})(\\d{2})");
    private static final Pattern TRACK1 = Pattern.compile("%?B(\\d{12,19})\\^[^^]*\\^(\\d{2})(\\d{2})");

    private final String apiKey;
    private final String accountToken;
    private final boolean emvReady;
    private final HttpServer server;
    private final Map<String, JsonObject> charges = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public ApiServer(final String apiKey, final String accountToken, final boolean emvReady) throws IOException
    {
        this.apiKey = apiKey;
        this.accountToken = accountToken;
        this.emvReady = emvReady;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    private static final class Reply extends Exception
    {
        final int status;
        final JsonObject body;

        Reply(final int status, final JsonObject body)
        {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(final int status, final String code, final String message)
    {
        final JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        final JsonObject body = new JsonObject();
        body.add("error", error);
        return new Reply(status, body);
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        int status = 200;
        JsonObject body;
        try
        {
            body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), request(exchange));
        }
        catch (final Reply reply)
        {
            status = reply.status;
            body = reply.body;
        }
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** Query string and body (form or JSON) as one JSON object. */
    private static JsonObject request(final HttpExchange exchange) throws IOException
    {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        final JsonObject request = type != null && type.startsWith("application/json") && !body.isEmpty()
                ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        final String query = exchange.getRequestURI().getRawQuery();
        for (final String form : new String[] {query, type != null && type.startsWith("application/json") ? null : body})
        {
            if (form == null || form.isEmpty())
            {
                continue;
            }
            for (final String pair : form.split("&"))
            {
                final int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    request.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return request;
    }

    private JsonObject route(final String method, final String path, final JsonObject request) throws Reply
    {
        final String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (!apiKey.equals(text(request, "key")))
        {
            throw error(401, "invalid_key", "The API token is not valid");
        }
        if (request.has("account_token") && !accountToken.equals(text(request, "account_token")))
        {
            throw error(401, "invalid_account", "The account token is not valid");
        }
        if ("GET".equals(method) && parts.length == 3 && parts[0].equals("merchant_account") && parts[2].equals("info"))
        {
            if (!accountToken.equals(parts[1]))
            {
                throw error(404, "not_found", "No such merchant account");
            }
            final JsonObject info = new JsonObject();
            info.addProperty("is_emv_ready", String.valueOf(emvReady));
            return info;
        }
        if (!"POST".equals(method) || parts.length < 2 || !parts[0].equals("v1"))
        {
            throw error(404, "not_found", "No such route: " + method + " " + path);
        }
        final String route = path.substring(path.indexOf("/v1/") + 4);
        switch (route)
        {
            case "charges":
                return newCharge(request, !"cash".equals(text(request, "transaction_method")), true);
            case "authorize":
                return newCharge(request, true, false);
            case "cards/tokenize":
                return tokenize(request);
            case "charges/decrypt_private_label_credit_card":
                final JsonObject decrypted = new JsonObject();
                decrypted.addProperty("card", cardFrom(request)[0]);
                return decrypted;
            default:
                break;
        }
        if (parts.length != 4 || !parts[1].equals("charges"))
        {
            throw error(404, "not_found", "No such route: " + path);
        }
        synchronized (charges)
        {
            final JsonObject charge = charges.get(parts[2]);
            if (charge == null)
            {
                throw error(404, "not_found", "No such charge: " + parts[2]);
            }
            return change(charge, parts[3], request);
        }
    }

    private JsonObject change(final JsonObject charge, final String action, final JsonObject request) throws Reply
    {
        final int amount = charge.get("amount").getAsInt();
        final int refunded = charge.get("amount_refunded").getAsInt();
        if (charge.get("voided").getAsBoolean())
        {
            throw error(422, "charge_voided", "The charge has been voided");
        }
        switch (action)
        {
            case "refund":
                final int refund = cents(request);
                if (!charge.get("captured").getAsBoolean() || refund <= 0 || refund > amount - refunded)
                {
                    throw error(422, "invalid_refund", "Refunds must be of a captured charge, up to " + (amount - refunded) + " cents");
                }
                charge.addProperty("amount_refunded", refunded + refund);
                charge.addProperty("refunded", refunded + refund == amount);
                break;
            case "void":
                if (refunded > 0)
                {
                    throw error(422, "invalid_void", "A refunded charge cannot be voided");
                }
                charge.addProperty("voided", true);
                break;
            case "capture":
                final int capture = cents(request);
                if (charge.get("captured").getAsBoolean() || capture <= 0 || capture > amount)
                {
                    throw error(422, "invalid_capture", "Only an uncaptured authorization can be captured, up to " + amount + " cents");
                }
                charge.addProperty("amount", capture);
                charge.addProperty("captured", true);
                break;
            case "batch":
                charge.addProperty("batch_tlv", text(request, "tlv"));
                break;
            case "signature":
                if (text(request, "signature") == null || text(request, "signature").isEmpty())
                {
                    throw error(422, "invalid_signature", "No signature was sent");
                }
                charge.addProperty("signature", text(request, "signature"));
                break;
            default:
                throw error(404, "not_found", "No such action: " + action);
        }
        return charge.deepCopy();
    }

    private JsonObject newCharge(final JsonObject request, final boolean byCard, final boolean capture) throws Reply
    {
        final int amount = cents(request);
        if (amount <= 0)
        {
            throw error(422, "invalid_amount", "The amount must be above zero");
        }
        final JsonObject charge = new JsonObject();
        charge.addProperty("token", "ch_" + ids.incrementAndGet());
        charge.addProperty("currency", request.has("currency") ? text(request, "currency") : "USD");
        charge.addProperty("amount", amount);
        charge.addProperty("amount_refunded", 0);
        charge.addProperty("refunded", false);
        charge.addProperty("captured", capture);
        charge.addProperty("voided", false);
        charge.addProperty("reference_id", "ref_" + ids.get());
        charge.add("metadata", metadata(request.get("metadata")));
        if (byCard && request.has("tlv") && !request.has("card"))
        {
            return chipCharge(request, charge, amount);
        }
        if (byCard)
        {
            final String[] card = cardFrom(request);
            final String decline = !luhn(card[0]) ? "The card number is not valid"
                    : expired(card[1], card[2]) ? "The card has expired"
                    : BigDecimal.valueOf(amount, 2).compareTo(LIMIT) > 0 ? "The amount is over the account's limit" : null;
            if (decline != null)
            {
                final JsonObject errors = new JsonObject();
                errors.addProperty("code", "card_declined");
                errors.addProperty("message", decline);
                final JsonObject body = new JsonObject();
                body.add("transaction_errors", errors);
                body.add("charge", charge);
                throw new Reply(402, body);
            }
        }
        synchronized (charges)
        {
            charges.put(charge.get("token").getAsString(), charge);
        }
        return charge.deepCopy();
    }

    private JsonObject chipCharge(final JsonObject request, final JsonObject charge, final int amount)
    {
        final Map<String, String> tags = new HashMap<>();
        tlv(text(request, "tlv"), tags);
        final String number = tags.getOrDefault("5A", "").replace("F", "");
        final String expiry = tags.getOrDefault("5F24", "");
        final boolean approved = luhn(number) && expiry.length() >= 4 && !expired(expiry.substring(2, 4), expiry.substring(0, 2))
                && BigDecimal.valueOf(amount, 2).compareTo(LIMIT) <= 0;
        charge.addProperty("status", approved ? "approved" : "declined");
        charge.addProperty("response_tlv", approved ? "8A023030" : "8A023035");
        charge.addProperty("signature_required", tags.getOrDefault("9F34", "").startsWith("1E"));
        if (approved)
        {
            synchronized (charges)
            {
                charges.put(charge.get("token").getAsString(), charge);
            }
        }
        return charge.deepCopy();
    }

    /** BER-TLV (hex) into tag -> value (hex), the contents of constructed tags included. */
    private static void tlv(final String hex, final Map<String, String> tags)
    {
        int i = 0;
        while (hex != null && i + 4 <= hex.length())
        {
            final int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            int end = i + 2;
            if ((first & 0x1F) == 0x1F)
            {
                while ((Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0)
                {
                    end += 2;
                }
                end += 2;
            }
            final String tag = hex.substring(i, end);
            int length = Integer.parseInt(hex.substring(end, end + 2), 16);
            end += 2;
            if (length > 0x80)
            {
                final int bytes = length - 0x80;
                length = Integer.parseInt(hex.substring(end, end + 2 * bytes), 16);
                end += 2 * bytes;
            }
            final String value = hex.substring(end, Math.min(hex.length(), end + 2 * length));
            tags.put(tag.toUpperCase(), value.toUpperCase());
            if ((first & 0x20) != 0)
            {
                tlv(value, tags);
            }
            i = end + 2 * length;
        }
    }

    private JsonObject tokenize(final JsonObject request) throws Reply
    {
        final String[] card = cardFrom(request);
        if (!luhn(card[0]) || expired(card[1], card[2]))
        {
            throw error(422, "invalid_card", "The card is not valid");
        }
        final JsonObject token = new JsonObject();
        token.addProperty("token", "card_" + ids.incrementAndGet());
        token.addProperty("last_4", card[0].substring(card[0].length() - 4));
        token.addProperty("card_type", card[0].startsWith("4") ? "Visa" : card[0].startsWith("5") ? "MasterCard"
                : card[0].startsWith("34") || card[0].startsWith("37") ? "American Express" : card[0].startsWith("6") ? "Discover" : "Unknown");
        token.addProperty("exp_month", Integer.parseInt(card[1]));
        token.addProperty("exp_year", Integer.parseInt(card[2]));
        return token;
    }

    /** {number, month, year} from the "card" object or swipe text, or from top-level fields. */
    private static String[] cardFrom(final JsonObject request) throws Reply
    {
        final JsonElement card = request.get("card");
        if (card != null && card.isJsonObject())
        {
            return new String[] {text(card.getAsJsonObject(), "number"), text(card.getAsJsonObject(), "exp_month"), text(card.getAsJsonObject(), "exp_year")};
        }
        if (card == null)
        {
            if (text(request, "number") == null)
            {
                throw error(422, "missing_card", "No card was sent");
            }
            return new String[] {text(request, "number"), text(request, "exp_month"), text(request, "exp_year")};
        }
        String data = card.getAsString().replace(" ", "");
        if (data.matches("([0-9a-fA-F]{2})+"))
        {
            final byte[] bytes = new byte[data.length() / 2];
            for (int i = 0; i < bytes.length; i++)
            {
                bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
            }
            data = new String(bytes, StandardCharsets.ISO_8859_1);
        }
        Matcher track = TRACK2.matcher(data);
        if (!track.find())
        {
            track = TRACK1.matcher(data);
            if (!track.find())
            {
                throw error(422, "invalid_card_data", "No card track found in the card data");
            }
        }
        return new String[] {track.group(1), track.group(3), "20" + track.group(2)};
    }

    private static boolean luhn(final String number)
    {
        if (number == null || !number.matches("\\d{12,19}"))
        {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++)
        {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1)
            {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean expired(final String month, final String year)
    {
        try
        {
            final int y = Integer.parseInt(year);
            return YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month)).isBefore(YearMonth.now());
        }
        catch (final RuntimeException e)
        {
            return true;
        }
    }

    private static int cents(final JsonObject request) throws Reply
    {
        try
        {
            return new BigDecimal(text(request, "amount")).movePointRight(2).intValueExact();
        }
        catch (final RuntimeException e)
        {
            throw error(422, "invalid_amount", "The amount is not valid: " + text(request, "amount"));
        }
    }

    private static JsonObject metadata(final JsonElement metadata)
    {
        if (metadata != null && metadata.isJsonObject())
        {
            return metadata.getAsJsonObject();
        }
        try
        {
            return JsonParser.parseString(metadata.getAsString()).getAsJsonObject();
        }
        catch (final RuntimeException e)
        {
            return new JsonObject();
        }
    }

    private static String text(final JsonObject json, final String key)
    {
        final JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
