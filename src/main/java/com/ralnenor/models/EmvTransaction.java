package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.util.AmountUtils;
import com.ralnenor.util.CardFlightLogger;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chip sale on the Walker reader: its amount (in cents), the card read so far, where it stands,
 * and its server calls. processOnline posts the card's online request TLV as a charge; the answer
 * (the charge, with "status", the "response_tlv" for the card and "signature_required") makes this
 * transaction's charge, which a reversal voids. processBatch posts the card's final TLV to that
 * charge.
 */
final class EmvTransaction extends CardFlightBase
{
    private final Context context;
    private final double amount;
    private final HashMap parameters;
    /**
     * A new transaction waits for a swipe. The state must be set to WAITING_FOR_DIP before
     * isDipReady holds.
     */
    private CFEMVTransactionState state = CFEMVTransactionState.WAITING_FOR_SWIPE;
    private Charge charge;
    private boolean signatureRequired;
    private String lastFour;
    private String cardType;

    /** No sale yet: swipes are read with no amount. */
    EmvTransaction(final Context context)
    {
        // Amount 0 with empty parameters.
        this(context, 0, new HashMap());
    }

    EmvTransaction(final Context context, final double amount, final HashMap parameters)
    {
        this.context = context;
        this.amount = amount;
        this.parameters = parameters == null ? new HashMap() : parameters;
    }

    /** The same sale, from the start. */
    EmvTransaction restart()
    {
        // Keeps the amount and parameters. The state, charge, signature flag and card details
        // start over.
        return new EmvTransaction(context, amount, parameters);
    }

    CFEMVTransactionState getState()
    {
        return state;
    }

    void setState(final CFEMVTransactionState state)
    {
        this.state = state;
    }

    /** The sale waits for a chip card. */
    boolean isDipReady()
    {
        return state == CFEMVTransactionState.WAITING_FOR_DIP;
    }

    /** In cents. */
    Integer getAmount()
    {
        // Example: 12.34 gives 1234. intValue drops any fraction of a cent, and the int holds at
        // most 2147483647 cents (21474836.47).
        return AmountUtils.fromValue(amount).movePointRight(2).intValue();
    }

    /** The amount as the app gave it, e.g. "12.34". */
    String getTotal()
    {
        return AmountUtils.fromValue(amount).toString();
    }

    String getCurrency()
    {
        return currencyFrom(parameters);
    }

    Charge getCharge()
    {
        return charge;
    }

    void setCharge(final Charge charge)
    {
        this.charge = charge;
    }

    boolean isSignatureRequired()
    {
        return signatureRequired;
    }

    void setLastFour(final String lastFour)
    {
        this.lastFour = lastFour;
    }

    void setCardType(final String cardType)
    {
        this.cardType = cardType;
    }

    /** The charge the card's reversal undoes. */
    Charge getReversalData()
    {
        // The same object as getCharge: null until processOnline succeeds.
        return charge;
    }

    void processOnline(final String tlv, final HashMap params, final WalkerResponseCallback callback)
    {
        // Parameters given here replace the constructor's for this request only; null falls back
        // to the constructor's.
        final HashMap sale = params == null ? parameters : params;
        final JSONObject request = new JSONObject();
        try
        {
            request.put("account_token", CardFlight.getInstance().getAccountToken());
            request.put("key", CardFlight.getInstance().getApiToken());
            // The amount is sent as the decimal total, not the cent value from getAmount.
            request.put("amount", getTotal());
            request.put("description", descriptionFrom(sale));
            request.put("currency", currencyFrom(sale));
            request.put("customer_id", customerIdFrom(sale));
            request.put("merchant_id", merchantIdFrom(sale));
            request.put("metadata", metadataFrom(sale));
            // A null value, such as an unset lastFour or a missing description, leaves its key
            // out, because put with null removes the key.
            request.put("last4", lastFour);
            request.put("card_type", cardType);
            request.put("tlv", tlv);
        }
        catch (final JSONException e)
        {
            // A field that cannot be added is only logged; the request still goes out with the
            // fields added so far.
            CardFlightLogger.log("EmvTransaction: processOnline: " + e);
        }
        post(getChargeUrl(context), request, new WalkerResponseCallback()
        {
            @Override
            public void onSuccess(final JSONObject response)
            {
                // Both fields are set before the callback so it can read getCharge and
                // isSignatureRequired. A missing "signature_required" gives false.
                charge = new Charge(response);
                signatureRequired = response.optBoolean("signature_required");
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(final CardFlightError error)
            {
                // A failure leaves any earlier charge and signature flag as they were.
                callback.onFailure(error);
            }
        });
    }

    void processBatch(final String tlv, final WalkerResponseCallback callback)
    {
        // A batch needs the charge from processOnline. Without one it fails at once and sends no
        // request.
        if (charge == null)
        {
            callback.onFailure(CardFlightError.CARDFLIGHT_GENERAL_ERROR);
            return;
        }
        final JSONObject request = new JSONObject();
        try
        {
            request.put("account_token", CardFlight.getInstance().getAccountToken());
            request.put("key", CardFlight.getInstance().getApiToken());
            request.put("tlv", tlv);
        }
        catch (final JSONException e)
        {
            CardFlightLogger.log("EmvTransaction: processBatch: " + e);
        }
        // Example: charge token "abc" posts to <charge URL>/abc/batch.
        post(getChargeUrl(context) + "/" + charge.getToken() + "/batch", request, callback);
    }

    private void post(final String url, final JSONObject request, final WalkerResponseCallback callback)
    {
        CardFlightLogger.logInfo("EmvTransaction: post: " + url);
        // The JSON is sent as a UTF-8 body with an application/json content type.
        client.post(context, url, new StringEntity(request.toString(), "UTF-8"), "application/json", new PostResponseHandler(this, callback));
    }
}
