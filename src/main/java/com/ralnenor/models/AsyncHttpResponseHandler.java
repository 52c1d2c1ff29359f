package com.ralnenor.models;

import com.ralnenor.util.CardFlightLogger;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The response handler the card and charge calls extend: the HTTP library's handler, with the
 * answer as text and, on failure, the status, the body and the error it names. A success whose
 * body has an "error" key is a failure too.
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler
{
    public AsyncHttpResponseHandler()
    {
        // Added here and removed in onFinish, so the handler stays reachable while the client
        // holds it only weakly.
        APIResource.pending.add(this);
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody)
    {
        final String body = text(responseBody);
        // A success status whose body has an "error" key goes down the failure path, keeping that
        // status.
        if (hasErrorKey(body))
        {
            onFailure(statusCode, body, CardFlightError.fromMap(body));
        }
        else
        {
            onSuccess(body);
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error)
    {
        final String body = text(responseBody);
        CardFlightLogger.log("Request failed: status " + statusCode + ": " + (error == null ? body : error.toString()));
        // The Throwable stops here. Overrides see only the status, the body and the error fromMap
        // finds, which is the general error for a null or unreadable body.
        onFailure(statusCode, body, CardFlightError.fromMap(body));
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onFailure(final int statusCode, final String responseBody, final CardFlightError error)
    {
    }

    private static String text(final byte[] responseBody)
    {
        return responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8);
    }

    private static boolean hasErrorKey(final String body)
    {
        try
        {
            // Any parse failure, including a null or non-object body, counts as no error key, so
            // the answer goes to onSuccess.
            return new JSONObject(body).has("error");
        }
        catch (final Exception e)
        {
            return false;
        }
    }

    @Override
    public void onFinish()
    {
        // The library calls onFinish after success or failure, so this drops the reference taken
        // in the constructor.
        APIResource.pending.remove(this);
    }
}
