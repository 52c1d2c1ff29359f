/*
 * Receives the merchant account info reply and sets emvReady on the owning MerchantAccount. The
 * flag is set false when the is_emv_ready key is missing, when the map conversion throws
 * JSONException, or when the request fails. When the key is present, its value decides the flag.
 */
package com.ralnenor.models;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.interfaces.JsonResponseCallback;
import com.ralnenor.util.CardFlightLogger;
import com.ralnenor.util.JsonUtils;

class MerchantAccountCallback implements JsonResponseCallback
{
    final MerchantAccount account;

    MerchantAccountCallback( MerchantAccount account )
    {
        this.account = account;
    }

    @Override
    public void requestSuccessful( JSONObject response )
    {
        try {
            HashMap map = JsonUtils.toMap( response );
            CardFlightLogger.log("Account: UpdateMerchantAccount: requestSuccessful");

            if (map.containsKey("is_emv_ready"))
            {
                // This log line depends only on whether the key is present; the flag itself comes
                // from parsing the value on the next line.
                CardFlightLogger.log("Account: is_emv_ready = true");
                // The value is cast to String and then parsed. Only the text true, in any letter
                // case, gives true, so "TRUE" gives true while "yes", "1" or a null value give
                // false.
                account.emvReady = Boolean.parseBoolean( (String)map.get("is_emv_ready"));
            }
            else
            {
                account.emvReady = false;
                CardFlightLogger.log("Account: is_emv_ready = false");
            }
        } catch (JSONException ex)
        {
            ex.printStackTrace();
            account.emvReady = false;
            CardFlightLogger.log("Account: is_emv_ready = false");
        }
    }

    @Override
    public void requestFailed( CardFlightError error )
    {
        CardFlightLogger.log("Account: UpdateMerchantAccount: requestFailed: Error: " + error.toString());
        // A failed request clears the flag instead of keeping any earlier value.
        account.emvReady = false;
        CardFlightLogger.log("Account: is_emv_ready = false");
    }
}
