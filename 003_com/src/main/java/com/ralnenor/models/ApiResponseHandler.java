/*
 * Turns raw HTTP response bytes into a JSON result for a JsonResponseCallback, or hands them to
 * APIResource.handleErrorResponse. The four-argument a passes every body straight to the error
 * handling. The three-argument a parses the body as UTF-8 JSON and also treats a top-level "error"
 * key as a failure.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.JsonResponseCallback;
import com.ralnenor.util.CardFlightLogger;

import org.apache.http.Header;
import org.json.JSONObject;

class ApiResponseHandler extends com.loopj.android.http.h {
  final APIResource resource;
  final JsonResponseCallback callback;

  ApiResponseHandler(APIResource resource, JsonResponseCallback callback) {
    this.resource = resource;
    this.callback = callback;
  }

  @Override
  public void a(int statusCode, Header[] headers, byte[] response) {
    try {
      final String jsonString = new String(response, "UTF-8");
      JSONObject responseObject = new JSONObject(jsonString);
      // A response body carrying an "error" key is handled as a failure
      if (responseObject.has("error")) {
        resource.handleErrorResponse(response, callback);
      } else {
        if (callback != null) {
          callback.onResponse(responseObject);
        }
      }
    } catch (Exception e) {
      // Any exception from decoding, parsing or the callback itself ends here, including a null
      // body, and is reported as CARDFLIGHT_GENERAL_ERROR rather than through handleErrorResponse.
      CardFlightLogger.log(e.getLocalizedMessage());
      e.printStackTrace();
      if (callback != null) {
        callback.onError(CardFlightError.CARDFLIGHT_GENERAL_ERROR);
      }
    }
  }

  @Override
  public void a(int statusCode, Header[] headers, byte[] response, Throwable error) {
    resource.handleErrorResponse(response, callback);
  }
}
