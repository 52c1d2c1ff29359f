package com.ralnenor.models;

import com.ralnenor.interfaces.JsonResponseCallback;

import org.json.JSONObject;

/**
 * A JSON request's result as the Walker reader's EMV handlers take it.
 */
interface WalkerResponseCallback extends JsonResponseCallback
{
    void onSuccess(JSONObject response);

    void onFailure(CardFlightError error);

    /**
     * These defaults route JsonResponseCallback calls to onSuccess and onFailure, so implementers
     * write only those two.
     */
    @Override
    default void requestSuccessful(final JSONObject response)
    {
        onSuccess(response);
    }

    @Override
    default void requestFailed(final CardFlightError error)
    {
        onFailure(error);
    }
}
