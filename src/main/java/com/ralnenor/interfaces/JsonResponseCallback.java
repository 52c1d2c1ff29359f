package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * Result of an API request whose answer is a JSON object.
 */
public interface JsonResponseCallback
{
    void requestSuccessful(JSONObject response);

    /**
     * APIResource.handleApiError calls this with the error the body names, or
     * CARDFLIGHT_GENERAL_ERROR when there is no body.
     */
    void requestFailed(CardFlightError error);
}
