/*
 * Receives the outcome of a reversal request and writes one log line for it. A failure's line
 * carries the error's message.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.util.CardFlightLogger;

/**
 * Result of a reversal request; both outcomes are only logged and never reach the listener.
 */
class WalkerReversalHandler implements CardFlightPaymentHandler
{
    final WalkerReader walkerReader;

    WalkerReversalHandler( WalkerReader walkerReader )
    {
        this.walkerReader = walkerReader;
    }

    @Override
    public void transactionSucceeded( Charge charge )
    {
        CardFlightLogger.log("WalkerReader: onReturnReversalData: transactionSuccessful");
    }
    @Override
    public void transactionFailed( CardFlightError error )
    {
        CardFlightLogger.log("WalkerReader: onReturnReversalData: transactionFailed: " + error.getMessage() );
    }
    @Override
    public void transactionFailed( CardFlightError error, Charge charge )
    {
        // The charge is ignored, so both failure forms log the same line, built only from the
        // error.
        transactionFailed( error );
    }
}
