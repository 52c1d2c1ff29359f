package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.util.CardFlightLogger;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * What the card and charge calls share: the charge route, JSON and signature requests, and the
 * optional request parameters an app passes in its HashMap (by their API names: "description",
 * "currency", "customer_id", "callback_url", "merchant_id", "service_fee", "sub_merchant_id",
 * "tlv", "metadata").
 */
public class CardFlightBase extends APIResource
{
    /**
     * Only a card can be charged; Card overrides this. Anything else fails without a request.
     */
    public void chargeCard(final Context context, final HashMap parameters, final CardFlightPaymentHandler paymentHandler)
    {
        CardFlightLogger.log("CardFlightBase: chargeCard: no card to charge");
        // A null paymentHandler throws here.
        paymentHandler.transactionFailed(CardFlightError.CARD_NUMBER_NOT_VALID);
    }

    public void postJson(final Context context, final String url, final StringEntity entity, final AsyncHttpResponseHandler handler)
    {
        CardFlightLogger.logInfo("CardFlightBase: postJson: " + url);
        // The entity is sent as the raw body with an application/json content type, unlike the
        // form parameters of post.
        client.post(context, url, entity, "application/json", handler);
    }

    /**
     * Posts the signature image (as the app encoded it) for the charge with this token.
     */
    public void sendSignature(final Context context, final String chargeToken, final String img, final AsyncHttpResponseHandler handler)
    {
        final RequestParams params = new RequestParams();
        // The API and account tokens go as form fields next to the signature.
        params.put("key", CardFlight.getInstance().getApiToken());
        params.put("account_token", CardFlight.getInstance().getAccountToken());
        params.put("signature", img);
        // Example: chargeToken "abc" posts to <charge URL>/abc/signature.
        client.post(context, getChargeUrl(context) + "/" + chargeToken + "/signature", params, handler);
    }

    /**
     * Like the authorize route, a root URL saved under "_root_api_url" in the "cf_pref" settings
     * wins over getApiUrl.
     */
    public String getChargeUrl(final Context context)
    {
        return context.getSharedPreferences("cf_pref", 0).getString("_root_api_url", getApiUrl()) + "/charges";
    }

    public String descriptionFrom(final HashMap parameters)
    {
        return stringFrom(parameters, "description");
    }

    /** USD unless the parameters name a currency. */
    public String currencyFrom(final HashMap parameters)
    {
        final String currency = stringFrom(parameters, "currency");
        // A missing or null entry gives USD; any other value is kept as its toString.
        return currency == null ? "USD" : currency;
    }

    public String customerIdFrom(final HashMap parameters)
    {
        return stringFrom(parameters, "customer_id");
    }

    public String callbackUrlFrom(final HashMap parameters)
    {
        return stringFrom(parameters, "callback_url");
    }

    public String merchantIdFrom(final HashMap parameters)
    {
        return stringFrom(parameters, "merchant_id");
    }

    public String serviceFeeFrom(final HashMap parameters)
    {
        return stringFrom(parameters, "service_fee");
    }

    public String subMerchantIdFrom(final HashMap parameters)
    {
        return stringFrom(parameters, "sub_merchant_id");
    }

    public String tlvFrom(final HashMap parameters)
    {
        return stringFrom(parameters, "tlv");
    }

    /** The "metadata" entry (a JSONObject or a Map) as a JSONObject; empty when there is none. */
    public JSONObject metadataFrom(final HashMap parameters)
    {
        final Object metadata = parameters == null ? null : parameters.get("metadata");
        if (metadata instanceof JSONObject)
        {
            return (JSONObject) metadata;
        }
        // A JSONObject is returned as the same instance, so later changes to it show up in the
        // request. A Map is turned into a new object, and anything else becomes an empty object.
        return metadata instanceof Map ? new JSONObject((Map) metadata) : new JSONObject();
    }

    private static String stringFrom(final HashMap parameters, final String key)
    {
        final Object value = parameters == null ? null : parameters.get(key);
        // Any non-null value is sent as its toString, so a service fee of 1.5 becomes "1.5". A
        // null map or a missing key gives null.
        return value == null ? null : value.toString();
    }
}
