/*
 * Signature outcome: success carries no data; failure passes a CardFlightError.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

public interface CardFlightSignatureHandler
{
    void signatureSucceeded();

    void signatureFaield(CardFlightError error);
}
