package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Result of an authorization. authSucceeded carries an error when the answer could not be read.
 */
public interface CardFlightAuthHandler
{
    /**
     * A non-null error can arrive here on the success path, so check it before using charge.
     */
    void authSucceeded(Charge charge, CardFlightError error);

    void authFailed(CardFlightError error);

    void authFailed(CardFlightError error, Charge charge);
}
