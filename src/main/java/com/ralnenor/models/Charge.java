/*
 * Charge holds one server-side charge parsed from a JSON response and offers static calls that
 * post refund, void, capture, signature and cash-charge requests. Each request call builds
 * RequestParams carrying the API key, posts asynchronously, and reports through the handler it was
 * given; response bodies that parse as JSON become a new Charge. Refund, capture and cash charge
 * check credentials first and stop without a request when that check returns an error. No state is
 * shared between calls, since each one creates its own APIResource or CardFlightBase helper.
 */
package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightCaptureHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightSignatureHandler;
import com.ralnenor.util.AmountUtils;
import com.ralnenor.util.CardFlightLogger;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server-side charge. amount and amountRefunded are held in minor units and converted for
 * display by the getters.
 */
public final class Charge extends CardFlightBase {

    /**
     * Read through getToken; the static refund, void and capture methods take their token as a
     * parameter rather than reading this field.
     */
    protected String token;
    /**
     * Held as a whole number of minor units; only getAmount converts it to a decimal value.
     */
    protected Integer amount;
    protected String currency;
    /**
     * Boxed, so a charge made by the no-argument constructor starts with all three flags null
     * until an is* getter fills them in.
     */
    protected Boolean refunded;
    protected Boolean captured;
    protected Boolean voided;
    /**
     * Unlike amount, this is read with optInt, so a missing "amount_refunded" yields 0 instead of
     * throwing.
     */
    protected Integer amountRefunded;
    protected String referenceId;
    /**
     * Maps each key of the response's metadata object to a string value; getMetadata returns this
     * same map, so changes a caller makes to it show up here.
     */
    protected HashMap metadata;
    /**
     * Set to the device's time when the object is built; it is not read from the response.
     */
    protected Date created;

    /**
     * Starts a charge with USD currency, zero amounts and empty strings; the three flags and
     * metadata stay null.
     */
    public Charge()
    {
        this.token = "";
        this.currency = "USD";
        this.referenceId = "";
        this.amount = 0;
        this.amountRefunded = 0;
        this.created = new Date();
    }

    public Charge(final JSONObject json)
    {
        try
        {
            // optString yields "" for a missing key, so a parsed charge without "currency" ends up
            // with "" rather than the USD default of the no-argument constructor.
            this.token = json.optString("token");
            this.currency = json.optString("currency");
            // getInt throws when "amount" is missing. The catch then leaves amount, and every
            // field after it, unset, including created and metadata.
            this.amount = json.getInt("amount");
            // optBoolean yields false for a missing key, so once parsing reaches this line the
            // flags are never null.
            this.refunded = json.optBoolean("refunded");
            this.captured = json.optBoolean("captured");
            this.voided = json.optBoolean("voided");
            this.amountRefunded = json.optInt("amount_refunded");
            this.referenceId = json.optString("reference_id");

            // Every metadata value is stored as a string.
            loadMetadata(json.optJSONObject("metadata"));

            this.created = new Date();
        }
        catch (final JSONException e)
        {
            // The exception is logged and swallowed, so callers always get an object back,
            // possibly only partly filled, and never an exception from this constructor.
            CardFlightLogger.log("Charge: JSONException caught: " + e.getLocalizedMessage());
        }
    }

    /**
     * Refunds a charge by token; the amount is passed through AmountUtils.fromValue and sent as
     * its string form. A credential error calls transactionFailed and no request is made.
     */
    public static void processRefund(final String token, final double amount, final CardFlightPaymentHandler refundHandler)
    {
        CardFlightLogger.log("Charge refund");
        final CardFlightError error = CardFlight.getInstance().checkCredentials();
        if (error != null)
        {
            refundHandler.transactionFailed(error);
            return;
        }
        final RequestParams params = new RequestParams();
        params.put("key", CardFlight.getInstance().getApiToken());
        params.put("amount", AmountUtils.fromValue(amount).toString());
        // A fresh APIResource per call, so concurrent refunds share no request state here.
        APIResource apiResource = new APIResource();
        apiResource.post(getRefundUrl(token), params, new AsyncHttpResponseHandler(){


            public void onSuccess(final String responseBody)
            {
                CardFlightError error = null;
                Charge charge = null;
                try
                {
                    final JSONObject chargeJson = new JSONObject(responseBody);
                    charge = new Charge(chargeJson);
                }
                catch (final JSONException ex)
                {
                    error = CardFlightError.JSON_ERROR;
                }
                // A parse failure is reported through transactionFailed.
                if (error != null)
                {
                    refundHandler.transactionFailed(error);
                }
                else
                {
                    refundHandler.transactionSucceeded(charge);
                }
            }


            // The error from the response handler is passed on as-is; unlike cashCharge, a 402
            // body is not parsed for transaction errors.
            public void onFailure(final int statusCode, final String errorResponse, final CardFlightError error)
            {
                refundHandler.transactionFailed(error);
            }
        });
    }

    /**
     * Void posts only the API key and, unlike refund and capture, makes no credential check before
     * sending.
     */
    public static void processVoid(final String chargeToken, final CardFlightPaymentHandler voidHandler)
    {
        CardFlightLogger.log("Charge void");
        final RequestParams params = new RequestParams();
        params.put("key", CardFlight.getInstance().getApiToken());
        APIResource apiResource = new APIResource();
        apiResource.post(getVoidUrl(chargeToken), params, new AsyncHttpResponseHandler() {


            public void onSuccess(final String responseBody)
            {
                CardFlightError error = null;
                Charge charge = null;
                try
                {
                    final JSONObject chargeJson = new JSONObject(responseBody);
                    charge = new Charge(chargeJson);
                }
                catch (final JSONException ex)
                {
                    error = CardFlightError.JSON_ERROR;
                }
                // As with refund, a parse failure is reported through transactionFailed.
                if (error != null)
                {
                    voidHandler.transactionFailed(error);
                }
                else
                {
                    voidHandler.transactionSucceeded(charge);
                }
            }


            // Failures keep the handler's error unchanged, with no status-specific handling.
            public void onFailure(final int statusCode, final String errorResponse, final CardFlightError error)
            {
                voidHandler.transactionFailed(error);
            }
        });
    }

    /**
     * Follows the same steps as processRefund but reports through the capture handler's
     * captureSucceeded and captureFailed callbacks.
     */
    public static void processCapture(final String chargeToken, final double amount,
            final CardFlightCaptureHandler captureHandler)
    {
        CardFlightLogger.log("Charge capture");
        final CardFlightError error = CardFlight.getInstance().checkCredentials();
        if (error != null)
        {
            captureHandler.captureFailed(error);
            return;
        }
        final RequestParams params = new RequestParams();
        params.put("key", CardFlight.getInstance().getApiToken());
        params.put("amount", AmountUtils.fromValue(amount).toString());
        APIResource apiResource = new APIResource();
        apiResource.post(getCaptureUrl(chargeToken), params,
                new AsyncHttpResponseHandler() {


            public void onSuccess(final String responseBody)
            {
                CardFlightError error = null;
                Charge charge = null;
                try
                {
                    final JSONObject chargeJson = new JSONObject(responseBody);
                    charge = new Charge(chargeJson);
                }
                catch (final JSONException ex)
                {
                    error = CardFlightError.JSON_ERROR;
                }
                // A body that is not valid JSON is reported through captureFailed.
                if (error != null)
                {
                    captureHandler.captureFailed(error);
                }
                else
                {
                    captureHandler.captureSucceeded(charge);
                }
            }


            public void onFailure(final int statusCode, final String errorResponse, final CardFlightError error)
            {
                // Any failure status goes straight to captureFailed with the handler's error.
                captureHandler.captureFailed(error);
            }
        });
    }

    /**
     * Sends signature image data for the given charge token through CardFlightBase.sendSignature;
     * no credential check is made first.
     */
    public static void sendSignatureData(final Context context, final String token,
            final String img, final CardFlightSignatureHandler signatureHandler)
    {
        CardFlightBase helper = new CardFlightBase();
        helper.sendSignature(context, token, img,
                new AsyncHttpResponseHandler() {


            public void onSuccess(final String responseBody)
            {
                // The response body is not read; any successful response counts as success.
                signatureHandler.signatureSucceeded();
            }


            public void onFailure(final int statusCode, final String errorResponse, final CardFlightError error)
            {
                // The handler's method is named signatureFaield and is called as it stands.
                signatureHandler.signatureFaield(error);
            }
        });
    }

    /**
     * Records a cash charge, made without a card.
     */
    public static void cashCharge(final Context context, final HashMap parameters, final CardFlightPaymentHandler paymentHandler)
    {
        CardFlightLogger.log("cashCharge");
        // This helper both extracts the request fields from parameters and performs the post.
        CardFlightBase helper = new CardFlightBase();
        final CardFlightError error = CardFlight.getInstance().checkCredentials();
        if (error != null)
        {
            paymentHandler.transactionFailed(error);
            return;
        }
        // A null parameter map is reported as a missing amount before any amount parsing is
        // attempted.
        if (parameters == null)
        {
            paymentHandler.transactionFailed(CardFlightError.AMOUNT_NOT_INCLUDED);
            return;
        }
        // The integer part of the amount must be non-zero; for example, an amount below 1 is
        // rejected.
        if (AmountUtils.fromParameters(parameters).intValue() == 0)
        {
            paymentHandler.transactionFailed(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO);
            return;
        }
        // The checks above must all pass before this point; parameters is known to be non-null and
        // its amount has a non-zero integer part.
        final RequestParams params = new RequestParams();
        params.put("account_token", CardFlight.getInstance().getAccountToken());
        params.put("key", CardFlight.getInstance().getApiToken());
        // The amount is parsed from parameters a second time here, the same way as in the zero
        // check.
        params.put("amount", AmountUtils.fromParameters(parameters).toString());
        params.put("description", helper.descriptionFrom(parameters));
        params.put("currency", helper.currencyFrom(parameters));
        params.put("customer_id", helper.customerIdFrom(parameters));
        params.put("callback_url", helper.callbackUrlFrom(parameters));
        params.put("merchant_id", helper.merchantIdFrom(parameters));
        params.put("service_fee", helper.serviceFeeFrom(parameters));
        // Unlike Card.chargeCard, a cash charge also sends sub_merchant_id.
        params.put("sub_merchant_id", helper.subMerchantIdFrom(parameters));
        // These three fixed values mark the request as cash: not an encrypted manual entry and not
        // a fallback swipe.
        params.put("encrypted_manual_entry", Boolean.valueOf(false));
        params.put("transaction_method", "cash");
        params.put("fallback", Boolean.valueOf(false));
        // The "metadata" entry is sent only when present.
        if (parameters.get("metadata") != null)
        {
            // The metadata object is sent as its toString text, not as nested form fields.
            params.put("metadata", parameters.get("metadata").toString());
        }

        // getChargeUrl is given the context, as in Card.chargeCard.
        helper.post(helper.getChargeUrl(context), params,
                new AsyncHttpResponseHandler() {

            public void onStart()
            {
                CardFlightLogger.logDebug("Card: chargeCard: request starting");
            }


            public void onSuccess(final String successResponse)
            {
                CardFlightLogger.logDebug("Card: chargeCard: onSuccess" + successResponse);
                Charge charge = null;
                CardFlightError error = null;
                try
                {
                    final JSONObject chargeJson = new JSONObject(successResponse);
                    charge = new Charge(chargeJson);
                }
                catch (final JSONException ex)
                {
                    error = CardFlightError.JSON_ERROR;
                    charge = null;
                }
                if (error != null || charge == null)
                {
                    paymentHandler.transactionFailed(error);
                }
                else
                {
                    paymentHandler.transactionSucceeded(charge);
                }
            }


            public void onFailure(final int statusCode, final String errorResponse, CardFlightError error)
            {
                // Only a 402 body is parsed for transaction_errors and a charge; a missing
                // "charge" replaces the errors with JSON_ERROR.
                if (statusCode == 402)
                { // 402 means the transaction failed and we should supply the user with more information
                    Charge charge = null;
                    error = null;

                    try
                    {
                        final JSONObject errorJson = new JSONObject(errorResponse);
                        error = CardFlightError.fromMap(errorJson
                                .optJSONObject("transaction_errors"));
                        charge = new Charge(errorJson.getJSONObject("charge"));

                    }
                    catch (final JSONException ex)
                    {
                        error = CardFlightError.JSON_ERROR;
                    }
                    // charge may be null here when the body lacked "charge" or was not valid JSON.
                    paymentHandler.transactionFailed(error, charge);
                }
                else
                {
                    // Statuses other than 402 pass on the error supplied by the response handler.
                    paymentHandler.transactionFailed(error);
                }
            }
        });
    }


    public String getToken()
    {
        return token;
    }


    public BigDecimal getAmount()
    {
        // Minor units are converted to two decimal places. Example: 1999 gives 19.99. A null
        // amount throws.
        return BigDecimal.valueOf(this.amount / 100.0).setScale(2, RoundingMode.HALF_EVEN);
    }


    /**
     * Uses the same minor-unit conversion as getAmount; for example 250 gives 2.50. After the
     * no-argument constructor it is 0, giving 0.00.
     */
    public BigDecimal getAmountRefunded()
    {
        return BigDecimal.valueOf(this.amountRefunded / 100.0).setScale(2, RoundingMode.HALF_EVEN);
    }


    public boolean isRefunded()
    {
        // A null flag is treated as false and stored, so later reads skip the check. isCaptured
        // and isVoided follow the same rule.
        if (refunded == null)
        {
            refunded = false;
        }
        return refunded;
    }

    /**
     * @deprecated use isCaptured
     */
    @Deprecated
    public boolean isCaputred()
    {
        // Delegates, so the same null-to-false rule as isCaptured applies.
        return isCaptured();
    }


    public boolean isCaptured()
    {
        if (captured == null)
        {
            captured = false;
        }
        return captured;
    }

    /**
     * Same lazy default as isRefunded: a null voided flag is stored as false before returning.
     */
    public boolean isVoided()
    {
        if (voided == null)
        {
            voided = false;
        }
        return voided;
    }

    public String getReferenceId()
    {
        return referenceId;
    }

    public Date getCreated()
    {
        return created;
    }

    /**
     * Adds entries to the existing map, so a key already present is overwritten; optString turns
     * nested objects, numbers and booleans into their string forms.
     */
    private void loadMetadata(JSONObject jsonObject)
    {
        // The map is created on first load, so it is non-null after a successful JSON load.
        // Objects from the no-argument constructor keep a null map.
        if (metadata == null)
        {
            metadata = new HashMap();
        }
        if (jsonObject != null)
        {
            final Iterator keys = jsonObject.keys();
            while (keys.hasNext())
            {
                final String key = (String) keys.next();
                final String value = jsonObject.optString(key);
                metadata.put(key, value);
            }
        }
    }

    public HashMap getMetadata()
    {
        return metadata;
    }

    /**
     * The root comes straight from APIResource.getApiUrl; no saved root-URL preference is read
     * here, unlike Card's authorize and decrypt URLs.
     */
    private static String getChargesUrl()
    {
        return APIResource.getApiUrl() + "/charges";
    }

    private static String getRefundUrl(final String token)
    {
        // The token is inserted into the path as-is, with no URL encoding.
        return getChargesUrl() + "/" + token + "/refund";
    }

    /**
     * Builds the path in the same way as getRefundUrl, ending in "/void".
     */
    private static String getVoidUrl(final String token)
    {
        return getChargesUrl() + "/" + token + "/void";
    }

    /**
     * Builds the path in the same way as getRefundUrl, ending in "/capture".
     */
    private static String getCaptureUrl(final String token)
    {
        return getChargesUrl() + "/" + token + "/capture";
    }

}
