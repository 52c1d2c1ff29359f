/*
 * Success passes a card number and an error; failure only an error.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

public interface CardFlightDecryptHandler
{
    void decryptSucceeded(String cardNumber, CardFlightError error);

    void decryptFailed(CardFlightError error);
}
