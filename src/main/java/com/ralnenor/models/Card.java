/*
 * Holds one payment card, either as manually entered number, expiry, CVV and zip or as swipe data
 * in cardData, and sends it to the remote API to charge, authorize, tokenize or decrypt a
 * private-label number. Each network method checks the tokens held by the CardFlight singleton,
 * builds a JSON body or form parameters, and later reports a parsed Charge, Token, decrypted
 * number or error to the caller's handler from an asynchronous response callback. In charge,
 * authorize and tokenize requests, non-empty cardData takes priority over the manual fields. A
 * card can be copied through JSON, a Parcel or Java serialization, none of which carry the stored
 * Context.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.util.AmountUtils;
import com.ralnenor.util.CardFlightLogger;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ConnectionUtils;
import com.ralnenor.util.DateUtils;
import com.ralnenor.util.Encryption;
import com.ralnenor.util.StringUtils;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits post, postJson and getApiUrl from CardFlightBase, which the network methods below use
 * to send requests.
 */
public final class Card extends CardFlightBase implements Parcelable, Serializable {

    private static final String TAG = Card.class.getSimpleName();

    protected String name;
    /**
     * Stored without spaces by every constructor that sets it and by readFromParcel, so length
     * checks and the Luhn test see digits only.
     */
    protected String cardNumber;
    /**
     * Boxed so that null can mean unset; validateExpMonth returns false for null instead of
     * throwing.
     */
    protected Integer expirationMonth;
    protected Integer expirationYear;
    protected String cvv;
    protected String last4;
    protected CardType cardType;
    /**
     * Hex text of swiped card data; when non-empty it replaces the manual number, expiry and CVV
     * in charge, authorize and tokenize requests.
     */
    protected String cardData;
    protected String zipCode;
    /**
     * Sent with charges and kept through toJson, the JSON constructor and the Parcel methods.
     */
    protected boolean fallback;
    /**
     * Set by the network methods and read by getAuthorizeUrl and getDecryptUrl; transient keeps it
     * out of Java serialization, and it is not written to a Parcel either.
     */
    private transient Context context;

    public void setCardType(CardType cardType){
        this.cardType = cardType;
    }

    /**
     * Constructor to form the token object without all the card details
     * @param last4String last 4 digits of the card number
     * @param cardType credit card issuer
     */
    public Card(final String last4String, final CardType cardType) {
        last4 = last4String;
        this.cardType = cardType;
    }

    /**
     * Constructor to form card object from JSON
     * @param cardJson a JSONObject of a card token
     */
    public Card(final JSONObject cardJson) {
        // optString and optInt return "" and 0 for missing keys, so a sparse token JSON gives
        // empty strings and a zero month and year rather than nulls.
        this.cardType = CardType.fromName(cardJson.optString("card_type"));
        this.expirationMonth = cardJson.optInt("exp_month");
        this.expirationYear = cardJson.optInt("exp_year");
        this.last4 = cardJson.optString("last_4");
        this.cardType = CardType.fromName(cardJson.optString("card_type"));
        this.cardData = cardJson.optString("card_data");
        // Spaces are removed, so "4111 1111 1111 1111" is stored as sixteen digits.
        this.cardNumber = cardJson.optString("card_number").replaceAll(" ", "");
        this.cvv = cardJson.optString("cvv");
        this.zipCode = cardJson.optString("zip_code");
        this.fallback = cardJson.optBoolean("is_fallback");
        this.name = cardJson.optString("name");
        if (name != null) {
            try {
                // Upper-cases the first letter and lower-cases the rest, so "sMITH" becomes
                // "Smith".
                this.name = name.toUpperCase(Locale.US).substring(0, 1) + name.toLowerCase(Locale.US).substring(1);
            } catch (Exception e) {
                // An empty name makes substring(0, 1) throw, so a missing "name" key ends up as
                // "Unknown".
                this.name = "Unknown";
            }
        }
    }

    /**
     * Writes the same keys the JSON constructor reads, so the result can be passed back to it;
     * returns null if any put throws.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();

        try {
            try {
                json.put("card_type", cardType.getName());
            } catch (final NullPointerException e) {
                json.put("card_type", this.getType());
            }
            json.put("exp_month", this.expirationMonth);
            json.put("exp_year", this.expirationYear);
            json.put("last_4", this.last4);
            json.put("card_data", this.cardData);
            json.put("card_number", this.cardNumber);
            json.put("cvv", this.cvv);
            json.put("zip_code", this.zipCode);
            json.put("is_fallback", this.fallback);
            json.put("name", this.name);
        } catch (final Exception e) {
            CardFlightLogger.log(e.getMessage());
            return null;
        }

        return json;
    }

    /**
     * Constructor to form token object
     *
     * @param expMonth  card expiration month
     * @param expYear  card expiration year
     * @param last4String  card last 4 digits
     * @param name  card name
     */
    public Card(final int expMonth, final int expYear, final String last4String, final String name) {
        // Leaves cardNumber null, so getLast4 and getCardNumber rely on the stored last4.
        expirationMonth = expMonth;
        expirationYear = expYear;
        last4 = last4String;
        this.name = name;
    }

    /**
     * Fully loaded constructor
     *
     * @param cardNumber       number for creditcard
     * @param expirationMonth  month card expires
     * @param expirationYear   year card expires
     * @param cvv              card verification value 3 or 4 number string
     */
    public Card(final String cardNumber, final Integer expirationMonth, final Integer expirationYear, final String cvv, final String name, final String last4, final CardType type, final boolean fallback ) {
        this.name = name;
        // replaceAll runs on the argument, so cardNumber must not be null here.
        this.cardNumber = cardNumber.replaceAll(" ", "");
        this.cvv = cvv;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.last4 = last4;
        this.cardType = type;
        this.fallback = fallback;
    }

    /**
     * Constructor where you set all the individual elements
     *
     * @param cardNumber       number for creditcard
     * @param expirationMonth  month card expires
     * @param expirationYear   year card expires
     * @param cvv              card verification value 3 or 4 number string
     */
    public Card(final String cardNumber, final Integer expirationMonth, final Integer expirationYear, final String cvv, final String zip) {
        this.name = "";
        this.cardNumber = cardNumber.replaceAll(" ", "");
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.cvv = cvv;
        if (cardNumber != null && cardNumber.length() > 4) {
            // Taken from the argument as passed, so "4111 1111 1111 1111" gives "1111"; a number
            // of four characters or fewer gives "".
            this.last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        } else {
            this.last4 = "";
        }
        // The type is derived from the number, so validateNumber and validateCVC have a type to
        // check against.
        cardType = cardNumber != null ? CardType.fromCardNumber(cardNumber) : CardType.UNKNOWN_CARD;
        this.zipCode = zip;
    }

    /**
     * Returns null after logging on any encryption failure, and callers pass that null on as the
     * value.
     */
    private String encryptString(final PublicKey publicKey, final String clearText) {
        String encrypted = null;
        try {
            encrypted = new Encryption(publicKey).RSAEncrypt(clearText);
        } catch (final Exception e) {
            CardFlightLogger.log("Card: encryptString: Error: " + e.getLocalizedMessage());
            encrypted = null;
        }
        return encrypted;
    }

    @Override
    public void chargeCard(final Context context, final HashMap parameters, final CardFlightPaymentHandler paymentHandler) {
        CardFlightLogger.logDebug("Card chargeCard");

        // Checked first, so an offline device gets NO_INTERNET_CONNECTION without any credential
        // check or request.
        if (ConnectionUtils.isDeviceOffline(context)) {
            paymentHandler.transactionFailed(CardFlightError.NO_INTERNET_CONNECTION);
            return;
        }

        final CardFlightError error = CardFlight.getInstance().checkCredentials();
        if (error != null) {
            paymentHandler.transactionFailed(error);
            return;
        }

        // Stored before getChargeUrl and postJson use it.
        this.context = context;
        final JSONObject chargeRequest = new JSONObject();
        StringEntity entity = null;

        try {
            chargeRequest.put("account_token", CardFlight.getInstance().getAccountToken());
            chargeRequest.put("key", CardFlight.getInstance().getApiToken());
            // AmountUtils turns the caller's parameters into the amount; the other fields come
            // from the helper methods reading the same map.
            chargeRequest.put("amount", AmountUtils.fromParameters(parameters).toString());
            chargeRequest.put("description", descriptionFrom(parameters));
            chargeRequest.put("currency", currencyFrom(parameters));
            chargeRequest.put("customer_id", customerIdFrom(parameters));
            chargeRequest.put("callback_url", callbackUrlFrom(parameters));
            chargeRequest.put("merchant_id", merchantIdFrom(parameters));
            chargeRequest.put("service_fee", serviceFeeFrom(parameters));
            chargeRequest.put("fallback", fallback);
            chargeRequest.put("tlv", tlvFrom(parameters));
            // Metadata is put as the raw map value here, while authorize sends
            // metadataFrom(parameters) as a string.
            chargeRequest.put("metadata", parameters.get("metadata"));
        } catch (final JSONException e1) {
            e1.printStackTrace();
        }

        // Non-empty swipe data always wins over manual fields. An empty string counts as manual
        // entry here, as it does in authorize and tokenize.
        if (cardData != null && !cardData.equals("")) {
            CardFlightLogger.log("Card: chargeCard: Card data is a from a swipe");
            try {
                chargeRequest.put("card", getCardData());
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else {
            CardFlightLogger.log("Card: chargeCard: Card data is from a manual entry");
            try {
                final JSONObject cardObject = new JSONObject();

                cardObject.put("number", cardNumber);
                // Expiry month and year are sent as strings inside the nested card object, not as
                // numbers.
                cardObject.put("exp_month", String.valueOf(expirationMonth));
                cardObject.put("exp_year", String.valueOf(expirationYear));
                cardObject.put("zipcode", String.valueOf(zipCode));
                cardObject.put("cvv", cvv);
                chargeRequest.put("card", cardObject);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // The whole request is sent as a JSON body with a JSON content type, unlike authorize
            // and tokenize, which send form parameters.
            entity = new StringEntity(chargeRequest.toString());
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        super.postJson(this.context, getChargeUrl(context), entity, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                CardFlightLogger.logDebug("Card: chargeCard: request starting");
            }

            @Override
            public void onSuccess(final String response) {
                CardFlightLogger.logDebug("Card: chargeCard: onSuccess" + response);
                Charge charge = null;
                CardFlightError error = null;
                try {
                    final JSONObject json = new JSONObject(response);
                    charge = new Charge(json);
                } catch (final JSONException e) {
                    error = CardFlightError.JSON_ERROR;
                }
                if (error != null || charge == null) {
                    paymentHandler.transactionFailed(error);
                } else {
                    paymentHandler.transactionSucceeded(charge);
                }
            }

            public void onFailure(final int statuscode, final String errorMSG, CardFlightError error) {
                // For 402 the body carries transaction_errors and the declined charge, so the
                // handler receives both; if "charge" is missing, the catch replaces the error with
                // JSON_ERROR and the charge stays null.
                if (statuscode == 402) { // 402 means the transaction failed and we should supply the user with more information
                    Charge charge = null;
                    error = null;

                    try {
                        final JSONObject responseObject = new JSONObject(errorMSG);
                        error = CardFlightError.fromMap(responseObject.optJSONObject("transaction_errors"));
                        charge = new Charge(responseObject.getJSONObject("charge"));
                    } catch (final JSONException e) {
                        error = CardFlightError.JSON_ERROR;
                    }
                    paymentHandler.transactionFailed(error, charge);
                } else {
                    // Any other status passes on the error supplied by the HTTP layer, with no
                    // charge.
                    paymentHandler.transactionFailed(error);
                }
            }
        });
    }

    public void authorize(final Context context, final HashMap parameters, final CardFlightAuthHandler authHandler) {
        CardFlightLogger.log("Card authCard");
        // Assigned before the credential check, because getAuthorizeUrl reads shared preferences
        // through this context.
        this.context = context;

        final CardFlightError error = CardFlight.getInstance().checkCredentials();
        if (error != null) {
            authHandler.authFailed(error);
            return;
        }
        // A zero amount is rejected before any request is built or sent.
        if (AmountUtils.fromParameters(parameters).intValue() == 0) {
            final CardFlightError zeroError = CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO;
            CardFlightLogger.log(zeroError.getMessage());
            authHandler.authFailed(zeroError);
            return;
        }

        // Sent as form parameters rather than a JSON body.
        final RequestParams params = new RequestParams();
        params.put("account_token", CardFlight.getInstance().getAccountToken());
        params.put("key", CardFlight.getInstance().getApiToken());
        params.put("amount", AmountUtils.fromParameters(parameters).toString());
        params.put("description", descriptionFrom(parameters));
        params.put("currency", currencyFrom(parameters));
        params.put("customer_id", customerIdFrom(parameters));
        params.put("callback_url", callbackUrlFrom(parameters));
        params.put("merchant_id", merchantIdFrom(parameters));
        params.put("service_fee", serviceFeeFrom(parameters));
        params.put("metadata", metadataFrom(parameters).toString());

        if (getCardData()!= null && !getCardData().equals("")) {
            CardFlightLogger.log("Card data is a from a swipe");

            params.put("card", getCardData());
        } else {
            CardFlightLogger.log("Card data is a from manual entry");

            params.put("exp_month", String.valueOf(expirationMonth));
            params.put("exp_year", String.valueOf(expirationYear));
            params.put("number", cardNumber);
            params.put("cvv", cvv);
            // getZipCode turns a null zip into "" and stores it, so an empty zipcode field is sent
            // instead of none.
            params.put("zipcode", getZipCode());
        }

        super.post(getAuthorizeUrl(), params, new AsyncHttpResponseHandler() {


            public void onStart() {
                CardFlightLogger.log("Card authCard request starting");
            }


            // authSucceeded is called even when the body fails to parse, with a null charge and
            // JSON_ERROR, so the handler must check the error argument.
            public void onSuccess(final String responseBody) {
                Charge charge = null;
                CardFlightError error = null;
                CardFlightLogger.log("Card authCard onSuccess");

                try {
                    final JSONObject json = new JSONObject(responseBody);
                    charge = new Charge(json);
                } catch (final JSONException e) {
                    CardFlightLogger.log("Card authCard JSONException");

                    charge = null;
                    error = CardFlightError.JSON_ERROR;
                }
                authHandler.authSucceeded(charge, error);
            }


            // Unlike chargeCard, the body is parsed for every failure status; if it is not JSON or
            // lacks "charge", the incoming error is replaced by JSON_ERROR.
            public void onFailure(final int statusCode, final String responseBody, CardFlightError error) {
                CardFlightLogger.log("Card authCard onFailure");

                Charge charge = null;

                try {
                    final JSONObject responseObject = new JSONObject(responseBody);
                    error = CardFlightError.fromMap(responseObject.optJSONObject("transaction_errors"));
                    charge = new Charge(responseObject.getJSONObject("charge"));
                } catch (final JSONException e) {
                    CardFlightLogger.log("Card authCard JSONException");
                    error = CardFlightError.JSON_ERROR;
                }
                authHandler.authFailed(error, charge);
            }
        });
    }

    /**
     * Sends only the swipe data and the API key; no account token or manual fields go with this
     * request.
     */
    public void decryptPrivateLabel(final Context context, final CardFlightDecryptHandler decryptHandler) {
        CardFlightLogger.log("Private label decrypt");

        final CardFlightError error = CardFlight.getInstance().checkCredentials();
        if (error != null) {
            decryptHandler.decryptFailed(error);
            return;
        }

        // Stored after the credential check and before getDecryptUrl reads shared preferences
        // through it.
        this.context = context;
        final RequestParams params = new RequestParams();



        params.put("card", String.valueOf(getCardData()));
        params.put("key", CardFlight.getInstance().getApiToken());
        super.post(getDecryptUrl(), params, new AsyncHttpResponseHandler() {


            public void onStart() {
                CardFlightLogger.log("Card decryptPrivateLabel Request Starting");
            }


            public void onSuccess(final String successResponse) {
                CardFlightLogger.log("Card decryptPrivateLabel onSuccess");
                final String decryptedCardNumber;
                CardFlightError error = null;
                try {
                    final JSONObject jsonResponse = new JSONObject(successResponse);
                    // The decrypted number is read from the "card" key; if that key is missing,
                    // getString throws and the handler gets decryptFailed with JSON_ERROR.
                    decryptedCardNumber = jsonResponse.getString("card");
                    decryptHandler.decryptSucceeded(decryptedCardNumber, error);
                } catch (final JSONException e) {
                    CardFlightLogger.log("Card decryptPrivateLabel onSuccess JSONException: " + e.getLocalizedMessage());
                    error = CardFlightError.JSON_ERROR;
                    decryptHandler.decryptFailed(error);
                }
            }


            public void onFailure(final int statusCode, final String failString, CardFlightError error) {
                CardFlightLogger.log("Card decryptPrivateLabel onFailure: " + failString);
                // Passes on the error supplied by the HTTP layer unchanged.
                decryptHandler.decryptFailed(error);
            }
        });
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the card number masked down to its last 4 digits, or as stored if it already
     * contains an * or has 4 digits or fewer
     */
    public String getCardNumber() {
        // For example "4111111111111111" becomes "**** **** **** 1111", while "***1111" or "1234"
        // is returned as stored; the last four come from getLast4, so a stored last4 takes
        // priority.
        if (StringUtils.isEmpty(cardNumber)) {
            return "";
        } else if (cardNumber.contains("*") || cardNumber.length() <= 4) {
            return cardNumber;
        } else {
            return "**** **** **** " + getLast4();
        }
    }

    public String getEncryptedCardNumber(final PublicKey publicKey) {
        // Encrypts the full stored number with the given key; the result is null if encryption
        // fails.
        return encryptString(publicKey, cardNumber);
    }

    public String getEncryptedCardData() {
        // Returns the swipe data exactly as stored; no key is applied.
        return getCardData();
    }

    /**
     * Only a null cardData selects the encrypted manual number and expiry, so an empty string is
     * placed under "card"; CVV and zip are never added to this map.
     */
    public HashMap getEncryptedCardHash(final PublicKey publicKey) {
        final HashMap hashmap = new HashMap();

        if (getCardData() != null) {
            hashmap.put("card", getCardData());
        } else {
            hashmap.put("number", getEncryptedCardNumber(publicKey));
            hashmap.put("exp_month", getEncryptedExpirationMonth(publicKey));
            hashmap.put("exp_year", getEncryptedExpirationYear(publicKey));
        }


        return hashmap;
    }

    /**
     * @return the expirationMonth
     */
    public int getExpirationMonth() {
        // Unboxes the Integer, so the month must be set before this is called.
        return expirationMonth;
    }

    public String getEncryptedExpirationMonth(final PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(expirationMonth));
    }

    /**
     * @return the expirationYear
     */
    public int getExpirationYear() {
        // Unboxes the Integer, so the year must be set before this is called.
        return expirationYear;
    }

    public String getEncryptedExpirationYear(final PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(expirationYear));
    }

    /**
     * @return the encrypted cvv
     */
    public String getEncryptedCVV(final PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(cvv));
    }

    public String getEncryptedZipCode(final PublicKey publicKey) {
        return encryptString(publicKey, String.valueOf(zipCode));
    }

    /**
     * @return the last4
     */
    public String getLast4() {
        // A non-blank stored last4 wins; otherwise the value is cut from a number longer than four
        // characters, and null is returned for a shorter or missing number.
        String last4DigitsOfCardNumber;
        if ((!StringUtils.isBlank(this.last4))) {
            last4DigitsOfCardNumber = this.last4;
        } else if (cardNumber == null || cardNumber.length() <= 4) {
            last4DigitsOfCardNumber = null;
        } else {
            last4DigitsOfCardNumber = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        }


        return last4DigitsOfCardNumber;
    }

    /**
     * For example "12345" gives "2345", while "1234" or null gives null.
     */
    public static String lastFourDigits(String cardNumber) {
        String last4DigitsOfCardNumber;
        if (cardNumber == null || cardNumber.length() <= 4) {
            last4DigitsOfCardNumber = null;
        } else {
            last4DigitsOfCardNumber = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        }
        return last4DigitsOfCardNumber;
    }

    /**
     * @return the credit type used on this card
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * @return a string version of credit card type
     */
    public String getType() {
        // With no stored type and a non-blank number, the type is derived from the number each
        // time without being stored.
        if (cardType == null && !StringUtils.isBlank(cardNumber)) {
            return CardType.fromCardNumber(cardNumber).getName();
        } else {
            return cardType.getName();
        }
    }

    /**
     * Uses the stored cardType, which must be set.
     */
    public String getCardTypeStringAbreviated(final boolean abreviate) {
        if (abreviate) {
            return cardType.getAbbreviation();
        } else {
            return cardType.getName();
        }
    }

    public String getZipCode() {
        // Replaces null with "" in the field itself, so later toJson and Parcel output carry ""
        // instead of null.
        if(zipCode == null) {
            zipCode = "";
        }
        return zipCode;
    }

    public void tokenize(final Context context, final CardFlightTokenizationHandler tokenizationHandler) {
        CardFlightLogger.log("Tokenize card...");

        // Validation runs before any request, so an invalid card fails with CARD_NUMBER_NOT_VALID
        // and no network call; a null handler is allowed throughout.
        if (!validateCard()) {
            if (tokenizationHandler != null) {
                tokenizationHandler.tokenizationFailed(CardFlightError.CARD_NUMBER_NOT_VALID);
            }
            return;
        }

        this.context = context;
        super.post(getTokenizeUrl(), getTokenizeParams(), new AsyncHttpResponseHandler() {

            public void onStart() {
                CardFlightLogger.log("Card tokenize request starting");
            }


            // A parsed body becomes a Token for tokenizationSucceeded; a body that is not JSON
            // gives tokenizationFailed with JSON_ERROR.
            public void onSuccess(final String successResponse) {
                CardFlightLogger.log("Card tokenize onSuccess: " + successResponse);

                CardFlightError error = null;
                Token token = null;
                try {
                    final JSONObject jsonResponse = new JSONObject(successResponse);
                    token = new Token(jsonResponse);
                } catch (final JSONException e) {
                    error = CardFlightError.JSON_ERROR;
                    CardFlightLogger.log("Card tokenize onSuccess JSONException: " + e.getLocalizedMessage());
                }

                if (tokenizationHandler != null) {
                    if (error != null) {
                        tokenizationHandler.tokenizationFailed(error);
                    } else {
                        tokenizationHandler.tokenizationSucceeded(token);
                    }
                }
            }


            public void onFailure(final int statusCode, final String errorString, CardFlightError error) {
                CardFlightLogger.log("Card tokenize onFailure: " + errorString + " STATUS CODE: " + statusCode);

                // For 402 the error is built from the response body; other statuses keep the error
                // supplied by the HTTP layer.
                if (statusCode == 402) {
                    error = CardFlightError.fromMap(errorString);
                }

                if (tokenizationHandler != null) {
                    tokenizationHandler.tokenizationFailed(error);
                }
            }
        });

    }

    public void setCardType(String  cardType){
        // Maps the name through CardType.fromName, the same mapping the JSON constructor and
        // readFromParcel use.
        this.cardType = CardType.fromName(cardType);
    }

    /**
     * The manual branch calls toString on the month and year, so both must be non-null; tokenize
     * ensures this because validateCard rejects a null month or year. No zip is sent.
     */
    public RequestParams getTokenizeParams() {
        final RequestParams requestParams = new RequestParams();
        requestParams.put("key", CardFlight.getInstance().getApiToken());
        requestParams.put("account_token", CardFlight.getInstance().getAccountToken());
        if (getCardData()!= null && !getCardData().equals("")) {
            CardFlightLogger.log("Card: getTokenizeParams: Card data is a from a swipe");

            requestParams.put("card", getCardData());
        } else {
            CardFlightLogger.log("Card: getTokenizeParams: Card data is from manual edit");

            requestParams.put("number", cardNumber);
            requestParams.put("exp_month", expirationMonth.toString());
            requestParams.put("exp_year", expirationYear.toString());
            requestParams.put("cvv", cvv);
        }

        return requestParams;
    }

    /**
     * Tests to see whether the card details supplied to the Card object are valid. These include
     * the Expiration date of the card, whether the card number is valid and if the cvv number if
     * it exists, is valid.
     *
     * @return whether this card has valid properties
     */
    public boolean validateCard() {
        boolean valid = true;
        // A null cvv skips the CVC check entirely, while an empty or blank cvv fails validateCVC.
        if (cvv == null) {
            valid = (validateNumber() && validateExpiryDate());
        } else {
            valid = (validateNumber() && validateExpiryDate() && validateCVC());
        }
        return valid;
    }

    /**
     * Checks to see if the card number is a valid Credit Card number. It must be numeric, pass
     * the Luhn test and have the length of its card type.
     *
     * @return boolean
     */
    public boolean validateNumber() {

        if (StringUtils.isBlank(cardNumber)) {
            CardFlightLogger.log("Card validateNumber Blank TextField");

            return false;
        }

        // Whitespace and hyphens are removed before checking, so "4111-1111 1111-1111" is tested
        // as sixteen digits.
        final String strippedNumber = cardNumber.trim().replaceAll("\\s+|-", "");

        if (StringUtils.isBlank(strippedNumber) || !StringUtils.isNumeric(strippedNumber) || !passesLuhn(strippedNumber)) {
            CardFlightLogger.log("Card: validateNumber: Invalid Number");
            return false;
        }

        // Together the two conditions require length 15 for American Express and length 16 for any
        // other type; for example a fifteen-digit number of another type fails the first test.
        // cardType must be set here.
        if ("American Express".equals(cardType.getName()) || strippedNumber.length() == 16) {
            if (!("American Express".equals(cardType.getName())) || strippedNumber.length() == 15) {
                CardFlightLogger.log("Card: validateNumber: Valid Number");
                return true;
            }
        }
        return false;
    }

    /**
     * Checks to see if the CVC string is a valid Credit Card CVC. This depends upon whether the
     * card belongs to a known credit card type.
     *
     * @return boolean
     */
    public boolean validateCVC() {
        if (StringUtils.isBlank(cvv)) {
            CardFlightLogger.log("Card: validateCVC: Blank TextField");

            return false;
        }
        final String strippedCVC = cvv.trim();


        // UNKNOWN_CARD accepts three or four digits, American Express exactly four, and any other
        // type exactly three.
        final boolean validLength = ((cardType == CardType.UNKNOWN_CARD && strippedCVC.length() >= 3 && strippedCVC.length() <= 4) ||
                ("American Express".equals(cardType.getName()) && strippedCVC.length() == 4) ||
        !("American Express".equals(cardType.getName())) && strippedCVC.length() == 3);

        if ((!StringUtils.isNumeric(strippedCVC) || !validLength)) {
            CardFlightLogger.log("Card: validateCVC: Invalid CVC");

            return false;
        }
        CardFlightLogger.log("Card: validateCVC: Valid");


        return true;
    }

    public boolean validateExpiryDate() {
        if (!validateExpMonth()) {
            return false;
        }
        if (!validateExpYear()) {
            return false;
        }
        // Month and year are checked first, so hasMonthPassed only sees a month from 1 to 12 and a
        // year that has not passed.
        return !DateUtils.hasMonthPassed(expirationYear, expirationMonth);
    }


    public boolean validateExpMonth() {
        boolean validToReturn = false;
        if (expirationMonth == null) {
            return false;
        }
        // Only 1 to 12 passes; 0 and 13 fail.
        if (expirationMonth >= 1 && expirationMonth <= 12) {
            validToReturn = true;
        }

        return validToReturn;
    }


    public boolean validateExpYear() {
        if (expirationYear == null) {
            return false;
        }
        // Only the year is checked here; the month in the current year is left to
        // validateExpiryDate.
        return !DateUtils.hasYearPassed(expirationYear);
    }

    /**
     * Each byte becomes two lowercase hex digits with a space after every fourth byte except the
     * last, so bytes 0A FF 01 02 03 give "0aff0102 03".
     */
    public void setCardDataBytes(final byte[] cardDataBytes) {
        final StringBuffer sb = new StringBuffer();
        String hexByte = null;

        for (int i = 0; i < cardDataBytes.length; i++) {

            // Masking with 0xFF treats the byte as unsigned, so -1 becomes 255 and prints as "ff".
            hexByte = Integer.toHexString(0xFF & cardDataBytes[i]);
            if (hexByte.length() == 1) {
                hexByte = "0" + hexByte;
            }

            sb.append(hexByte);

            if ((i + 1) % 4 == 0 && i != cardDataBytes.length - 1) {
                sb.append(' ');
            }
        }
        cardData = sb.toString();
    }

    public void setCardData(final String data) {
        cardData = data;
    }

    protected String getCardData() {
        return cardData;
    }

    /**
     * Built from getApiUrl alone; unlike the authorize and decrypt URLs, there is no
     * shared-preferences override.
     */
    private String getTokenizeUrl() {
        return getApiUrl() + "/cards/tokenize";
    }

    /**
     * Checks whether a card number passes the Luhn test.
     *
     * @param cardNumber the card number as string
     * @return boolean
     */
    private boolean passesLuhn(final String cardNumber) {
        // j flips before each digit, so the rightmost digit is multiplied by 1, the next by 2, and
        // so on.
        int j = 2;
        int sum = 0;

        // process each digit individually starting from the
        // rightmost (checksum digit)
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            // get the next digit
            final char tchar = cardNumber.charAt(i);
            // Any non-digit makes the test fail.
            if (!Character.isDigit(tchar)) {
                return false;
            }
            int k = Integer.parseInt("" + tchar);

            // double every second digit
            j = j == 1 ? 2 : 1;
            k *= j;
            // A doubled digit above 9 is reduced by 9, so 8 becomes 16 and then 7. For "18", 8
            // adds 8 and 1 doubled adds 2, and the sum of 10 passes.
            if (k > 9) {
                k -= 9;
            }
            sum += k;
        }

        // all set if sum is divisible by 10;
        // otherwise not a valid number
        return sum % 10 == 0;
    }

    /*
    *
    * A mechanism for passing the Card object from one activity to another
    *
    */

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Month and year are written as strings and cardType as its name, and readFromParcel turns
     * them back into values.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        CardFlightLogger.log("Card: writeToParcel");
        // The write order must match readFromParcel exactly.
        out.writeString(name);
        out.writeString(cardNumber);
        out.writeString(cvv);
        out.writeString(String.valueOf(expirationMonth));
        out.writeString(String.valueOf(expirationYear));

        if (cardType != null) {
            out.writeString(cardType.getName());
        } else {
            CardFlightLogger.log("Card: writeToParcel: type == null");
            // An empty name makes readFromParcel derive the type from the card number again.
            out.writeString("");
        }

        if (cardData != null) {
            CardFlightLogger.log("Card: writeToParcel: cardData == null");
            out.writeString(cardData);
        } else {
            // A null cardData is written as "", which the charge, authorize and tokenize requests
            // treat as manual entry.
            out.writeString("");
        }
        out.writeString(zipCode);
        out.writeString(last4);
        // The boolean is written as 1 or 0 and read back as true for any non-zero value.
        out.writeInt(fallback ? 1 : 0);
    }

    public Card(final Parcel in) {
        readFromParcel(in);
    }

    protected void readFromParcel(final Parcel in) {
        CardFlightLogger.log("Card: readFromParcel");
        name = in.readString();
        // Spaces are removed again, matching the constructors.
        cardNumber = in.readString().replaceAll(" ", "");
        cvv = in.readString();
        expirationMonth = Integer.valueOf(in.readString());
        expirationYear = Integer.valueOf(in.readString());

        final String type = in.readString();
        if ((type == null) || type.equals("")) {
            // An empty or missing type name falls back to the type derived from the card number.
            cardType = CardType.fromCardNumber(cardNumber);
        } else {
            cardType = CardType.fromName(type);
        }


        cardData = in.readString();
        zipCode = in.readString();
        last4 = in.readString();
        fallback = in.readInt() != 0;
    }

    /**
     * Android's Parcelable mechanism looks up this public static CREATOR field to rebuild a Card
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Card createFromParcel(final Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(final int size) {
            return new Card[size];
        }
    };

    public String getAuthorizeUrl() {
        // Requires context to have been set by a network method; authorize sets it before calling
        // this. A stored "_root_api_url" preference replaces getApiUrl as the base, so base "X"
        // gives "X/authorize".
        final SharedPreferences prefs = context.getSharedPreferences("cf_pref", 0);
        return prefs.getString("_root_api_url", getApiUrl()) + "/authorize";
    }

    public String getDecryptUrl() {
        // Requires context to have been set, which decryptPrivateLabel does before calling this;
        // the same preference override as getAuthorizeUrl applies.
        final SharedPreferences prefs = context.getSharedPreferences("cf_pref", 0);
        return prefs.getString("_root_api_url", getApiUrl()) + "/charges/decrypt_private_label_credit_card";
    }
}
