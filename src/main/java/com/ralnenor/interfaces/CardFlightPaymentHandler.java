package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Result of a charge, refund or void. A declined charge comes with the charge the server recorded.
 */
public interface CardFlightPaymentHandler
{
    void transactionSucceeded(Charge charge);

    void transactionFailed(CardFlightError error);

    /**
     * The overload for a decline: it carries the charge the server recorded along with the error.
     */
    void transactionFailed(CardFlightError error, Charge charge);
}
