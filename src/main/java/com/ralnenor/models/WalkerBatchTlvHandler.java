/*
 * Receives the outcome of a batch TLV upload made for a WalkerReader. A success writes one log
 * line, while a failure is logged and then passed on as an EMV error.
 */
package com.ralnenor.models;

import org.json.JSONObject;

import com.ralnenor.util.CardFlightLogger;

/**
 * Handles the batch upload response; success is only logged.
 */
class WalkerBatchTlvHandler implements WalkerResponseCallback
{
    /**
     * The owning reader, used on failure to reach its listener.
     */
    final WalkerReader walkerReader;

    WalkerBatchTlvHandler( WalkerReader walkerReader )
    {
        this.walkerReader = walkerReader;
    }

    @Override
    public void onSuccess( JSONObject jsonResponse )
    {
        CardFlightLogger.log("WalkerReader: onReturnBatchData: sendBatchTLV: success");
    }

    @Override
    public void onFailure( CardFlightError error )
    {
        CardFlightLogger.log("WalkerReader: onReturnBatchData: sendBatchTLV: fail: error: " + error.toString() );
        // Only failures reach the listener.
        walkerReader.listener.walkerEMVError(error);
    }
}
