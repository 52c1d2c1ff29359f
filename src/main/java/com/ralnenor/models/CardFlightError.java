/*
 * The SDK's own errors are shared constants, so fromMap hands back the same instance for a known
 * code and callers can compare it with ==. Any other code builds a fresh instance on each call.
 * The String overload parses a response body, chooses which map holds the error and passes it to
 * the JSONObject overload, which picks the error by its "code".
 */
package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported to the app: one of the SDK's own errors below, or one the server sent as a
 * map {"code": ..., "message": ...}.
 */
public class CardFlightError
{
    public static final CardFlightError API_KEY_NOT_SET = new CardFlightError("api_key_not_set", "The API token has not been set");
    public static final CardFlightError ACCOUNT_TOKEN_NOT_SET = new CardFlightError("account_token_not_set", "The account token has not been set");
    public static final CardFlightError AMOUNT_NOT_INCLUDED = new CardFlightError("amount_not_included", "No amount was given");
    public static final CardFlightError TRANSACTION_AMOUNT_CANNOT_BE_ZERO = new CardFlightError("transaction_amount_cannot_be_zero", "The transaction amount cannot be zero");
    public static final CardFlightError CARD_NUMBER_NOT_VALID = new CardFlightError("card_number_not_valid", "The card details are not valid");
    public static final CardFlightError NO_INTERNET_CONNECTION = new CardFlightError("no_internet_connection", "The device is offline");
    public static final CardFlightError JSON_ERROR = new CardFlightError("json_error", "The server's answer could not be read");
    public static final CardFlightError CARDFLIGHT_GENERAL_ERROR = new CardFlightError("general_error", "The request failed");
    public static final CardFlightError DEVICE_NOT_SUPPORTED = new CardFlightError("device_not_supported", "This device is not supported");
    public static final CardFlightError DEVICE_TIMEOUT = new CardFlightError("device_timeout", "The reader did not answer in time");
    public static final CardFlightError DIP_NOT_SUPPORTED = new CardFlightError("dip_not_supported", "This reader cannot read chip cards");
    public static final CardFlightError EMV_READER_NOT_CONNECTED = new CardFlightError("emv_reader_not_connected", "No EMV reader is connected");
    public static final CardFlightError READER_BUSY = new CardFlightError("reader_busy", "The reader is busy");
    public static final CardFlightError SWIPE_ERROR = new CardFlightError("swipe_error", "The swipe could not be read");
    public static final CardFlightError SWIPE_INVALID = new CardFlightError("swipe_invalid", "The swiped card is not valid");
    public static final CardFlightError SWIPE_TIMEOUT = new CardFlightError("swipe_timeout", "No card was swiped in time");

    /**
     * fromMap can only return the constants listed here. A constant left out would come back as a
     * new object with the same code, and an == test against it would fail. This array comes after
     * the constants, so all of them are set by the time it is built.
     */
    private static final CardFlightError[] KNOWN = {API_KEY_NOT_SET, ACCOUNT_TOKEN_NOT_SET, AMOUNT_NOT_INCLUDED,
            TRANSACTION_AMOUNT_CANNOT_BE_ZERO, CARD_NUMBER_NOT_VALID, NO_INTERNET_CONNECTION, JSON_ERROR,
            CARDFLIGHT_GENERAL_ERROR, DEVICE_NOT_SUPPORTED, DEVICE_TIMEOUT, DIP_NOT_SUPPORTED,
            EMV_READER_NOT_CONNECTED, READER_BUSY, SWIPE_ERROR, SWIPE_INVALID, SWIPE_TIMEOUT};

    private final String code;
    private final String message;

    /**
     * The constructor is private, so errors only come from the constants above or from fromMap.
     */
    private CardFlightError(final String code, final String message)
    {
        this.code = code;
        this.message = message;
    }

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * The error an error map names: a known code gives that constant, any other code a new error
     * with the server's message; no map gives CARDFLIGHT_GENERAL_ERROR.
     */
    public static CardFlightError fromMap(final JSONObject map)
    {
        // A map with no "code" key, e.g. {"message":"x"}, also gives the general error, and its
        // own message is dropped.
        if (map == null || !map.has("code"))
        {
            return CARDFLIGHT_GENERAL_ERROR;
        }
        // A numeric code such as 404 is read as the text "404", which matches none of the known
        // codes.
        final String code = map.optString("code");
        for (final CardFlightError known : KNOWN)
        {
            if (known.code.equals(code))
            {
                return known;
            }
        }
        // An unknown code keeps the server's message, or "The request failed" when the map has no
        // "message".
        return new CardFlightError(code, map.optString("message", CARDFLIGHT_GENERAL_ERROR.message));
    }

    /**
     * The error in a response body: its "transaction_errors" or "error" map, or the body itself.
     */
    public static CardFlightError fromMap(final String body)
    {
        if (body == null)
        {
            return CARDFLIGHT_GENERAL_ERROR;
        }
        try
        {
            final JSONObject json = new JSONObject(body);
            // "transaction_errors" is checked before "error". A body with both, e.g.
            // {"transaction_errors":{"code":"a"},"error":{"code":"b"}}, gives code "a".
            if (json.optJSONObject("transaction_errors") != null)
            {
                return fromMap(json.optJSONObject("transaction_errors"));
            }
            // With neither key, the body itself is read as the map. {"code":"swipe_error"} gives
            // SWIPE_ERROR, and {"status":"ok"} has no code, so it gives the general error.
            return fromMap(json.optJSONObject("error") != null ? json.optJSONObject("error") : json);
        }
        catch (final JSONException e)
        {
            // A body that is not a JSON object, such as an HTML page or a JSON array, gives the
            // general error.
            return CARDFLIGHT_GENERAL_ERROR;
        }
    }

    @Override
    public String toString()
    {
        // For example "reader_busy: The reader is busy".
        return code + ": " + message;
    }
}
