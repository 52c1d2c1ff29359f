/*
 * Passes the server's reply to an online processing request to the static WalkerReader.reader
 * through sendOnlineProcessResult. It sends the response_tlv string when one is found and null
 * otherwise. A failed request also reports the error to the WalkerReader's listener.
 */
package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.util.CardFlightLogger;

class WalkerOnlineProcessHandler implements WalkerResponseCallback
{
    final WalkerReader walkerReader;

    WalkerOnlineProcessHandler( WalkerReader walkerReader )
    {
        this.walkerReader = walkerReader;
    }

    @Override
    public void onSuccess( JSONObject jsonResponse )
    {
        CardFlightLogger.log("WalkerReader: onRequestOnlineProcess: onlineProcessTLV: success");
        JSONObject jsonObject;

        try {
            // A top-level status string means the reply itself holds the fields. Otherwise they
            // are read from the nested options object, and a missing options key sends null.
            if (jsonResponse.has("status") && (jsonResponse.get("status") instanceof String))
                jsonObject = jsonResponse;
            else jsonObject = (JSONObject) jsonResponse.get("options");
        } catch( JSONException ex )
        {
            ex.printStackTrace();
            CardFlightLogger.log("WalkerReader: onRequestOnlineProcess: Invalid Response");
            WalkerReader.reader.sendOnlineProcessResult( null );
            return;
        }

        if( jsonObject.has("response_tlv") )
        {
            try {
                WalkerReader.reader.sendOnlineProcessResult( jsonObject.getString("response_tlv") );
            } catch( JSONException ex ) {
                WalkerReader.reader.sendOnlineProcessResult( null );
                ex.printStackTrace();
            }
        } else {
            CardFlightLogger.log("WalkerReader: onRequestOnlineProcess: Invalid Response");
            // A reply without response_tlv still gets an answer: the reader is sent null.
            WalkerReader.reader.sendOnlineProcessResult( null );
        }
    }

    @Override
    public void onFailure( CardFlightError error )
    {
        CardFlightLogger.log("WalkerReader: onRequestOnlineProcess: onlineProcessTLV: fail: error: " + error.toString() );
        // Null is sent to the reader before the listener hears the error.
        WalkerReader.reader.sendOnlineProcessResult( null );
        walkerReader.listener.walkerEMVError(error);
    }
}
