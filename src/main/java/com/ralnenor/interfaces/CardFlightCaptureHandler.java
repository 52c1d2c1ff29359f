/*
 * Capture result: the captured Charge on success, otherwise a CardFlightError.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

public interface CardFlightCaptureHandler
{
    void captureSucceeded(Charge charge);

    void captureFailed(CardFlightError error);
}
