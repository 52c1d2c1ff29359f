/*
 * Adapts loopj AsyncHttpResponseHandler callbacks for APIResource requests. A successful response
 * is decoded as UTF-8 JSON and handed to JsonResponseCallback.requestSuccessful. An "error" key in
 * an otherwise successful body, and any failed request, both go to APIResource.handleApiError with
 * the raw bytes.
 */
package com.ralnenor.models;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.interfaces.JsonResponseCallback;
import com.ralnenor.util.CardFlightLogger;

class PostResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    final JsonResponseCallback callback;
    final APIResource resource;

    PostResponseHandler(APIResource resource, JsonResponseCallback callback) {
        super();
        this.resource = resource;
        this.callback = callback;
    }

    /**
     * Only a top-level "error" key counts, so a body like {"error":...} with status 200 still goes
     * to handleApiError. Malformed JSON is logged and reported to no one.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            String result = new String(responseBody, "UTF-8");
            CardFlightLogger.logInfo("APIResource: post: onSuccess");
            CardFlightLogger.logDetail("APIResource: post: onSuccess: post result: " + result);

            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("error")) {
                resource.handleApiError(responseBody, callback);
            } else if (callback != null) {
                callback.requestSuccessful(jsonObject);
            }
        }
        catch (JSONException e) {

            CardFlightLogger.log(e.getLocalizedMessage());
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The status code and throwable are ignored; handleApiError gets only the body and the
     * callback.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                     Throwable error) {
        resource.handleApiError(responseBody, callback);
    }

}
