/*
 * Turns a raw response body into a JSON result for a JsonResponseCallback. Bodies that carry an
 * "error" key go to the owning APIResource's handleResponse, as does every body given to the
 * four-argument a.
 */
package com.ralnenor.models;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnenor.interfaces.JsonResponseCallback;
import com.ralnenor.util.CardFlightLogger;

class RequestResponseHandler extends com.loopj.android.http.h {

    final JsonResponseCallback callback;
    final APIResource resource;

    RequestResponseHandler(APIResource resource, JsonResponseCallback callback) {
        super();
        this.resource = resource;
        this.callback = callback;
    }

    /**
     * Decodes the body as UTF-8 and parses it. On malformed JSON the exception is logged and
     * neither the callback nor the resource is called. A null callback drops a successful result
     * without notice.
     */
    @Override
    public void a(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            String result = new String(responseBody, "UTF-8");
            CardFlightLogger.logInfo("APIResource: post: onSuccess");
            CardFlightLogger.logDetail("APIResource: post: onSuccess: post result: " + result);

            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("error")) {
                resource.handleResponse(responseBody, callback);
            } else if (callback != null) {
                callback.onSuccess(jsonObject);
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
     * Forwards the body and callback to the resource without looking at the status code or the
     * throwable.
     */
    @Override
    public void a(int statusCode, Header[] headers, byte[] responseBody,
                  Throwable error) {
        resource.handleResponse(responseBody, callback);
    }

}
