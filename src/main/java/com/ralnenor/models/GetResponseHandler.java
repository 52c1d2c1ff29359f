/*
 * Handles the HTTP reply for an APIResource GET and turns it into calls on a JsonResponseCallback,
 * which may be null. The constructor adds the handler to the shared APIResource.pending list and
 * onFinish takes it out, so the list holds each handler while its request is outstanding.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.JsonResponseCallback;
import com.ralnenor.util.CardFlightLogger;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Response callback for APIResource.get: turns the raw HTTP response into JSON callbacks.
 */
class GetResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler
{
    final JsonResponseCallback callback;
    final APIResource resource;

    GetResponseHandler(APIResource resource, JsonResponseCallback callback )
    {
        super();
        this.resource = resource;
        this.callback = callback;
        // This add and the remove in onFinish must stay paired, or pending keeps handlers that are
        // already finished.
        APIResource.pending.add(this);
    }

    @Override
    public void onSuccess( int statusCode, Header[] headers, byte[] binaryData )
    {
        try {
            String response = new String(binaryData, "UTF-8");
            JSONObject jsonObject = new JSONObject(response);

            // A successful reply whose body still has an error key goes to handleApiError with the
            // raw bytes, the same as a failed request. Otherwise the parsed object goes to the
            // callback, if there is one.
            if( jsonObject.has("error") )
                resource.handleApiError(binaryData, callback);
            else if( callback != null )
                callback.requestSuccessful(jsonObject);
        } catch( Exception ex ) {
            // A null body, or a body that is not a JSON object such as a top-level array, ends up
            // here and is reported as CARDFLIGHT_GENERAL_ERROR.
            CardFlightLogger.log( ex.getLocalizedMessage() );
            ex.printStackTrace();
            if (callback != null)
                callback.requestFailed(CardFlightError.CARDFLIGHT_GENERAL_ERROR);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error)
    {
        // Failures go straight to handleApiError, which receives the callback even when it is
        // null.
        resource.handleApiError( binaryData, callback );
    }

    @Override
    public void onFinish()
    {
        APIResource.pending.remove(this);
    }
}
