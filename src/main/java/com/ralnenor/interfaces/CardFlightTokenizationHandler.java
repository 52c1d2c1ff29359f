/*
 * Tokenization result: the Token on success, or a CardFlightError when it fails.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Token;

public interface CardFlightTokenizationHandler
{
    void tokenizationSucceeded(Token token);

    void tokenizationFailed(CardFlightError error);
}
