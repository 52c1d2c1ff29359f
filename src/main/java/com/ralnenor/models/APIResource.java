package com.ralnenor.models;

import com.ralnenor.interfaces.JsonResponseCallback;
import com.ralnenor.util.CardFlightLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the server resources: where the API is, one shared HTTP client, and the error path of
 * every JSON request. The system property "ralnenor.api.url" replaces the server's address (for
 * example with a local server); otherwise it follows CardFlight.environment.
 */
public class APIResource
{
    public static final String API_URL_PROPERTY = "ralnenor.api.url";
    /**
     * Static: every resource and subclass sends through this one client.
     */
    static final AsyncHttpClient client = new AsyncHttpClient();
    /** Each response handler from its creation till its request finishes: the client holds it only weakly. */
    static final Set<Object> pending = ConcurrentHashMap.newKeySet();

    public APIResource()
    {
    }

    /** Root of the versioned API, for example https://api.ralnenor.com/v1. */
    public static String getApiUrl()
    {
        return serverUrl() + "/v1";
    }

    /** The server itself, for the account routes. */
    public String getBaseUrl()
    {
        return serverUrl();
    }

    private static String serverUrl()
    {
        final String server;
        switch (CardFlight.environment)
        {
            case STAGING:
                server = "https://staging.ralnenor.com";
                break;
            default:
                server = "https://api.ralnenor.com";
                break;
        }
        // When set, the property overrides both environments. It is read on every call, so a
        // change applies from the next request. Without it, STAGING gets the staging host and any
        // other environment the production host.
        return System.getProperty(API_URL_PROPERTY, server);
    }

    public void get(final String url, final RequestParams params, final JsonResponseCallback callback)
    {
        CardFlightLogger.logInfo("APIResource: get: " + url);
        client.get(url, params, new GetResponseHandler(this, callback));
    }

    public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler)
    {
        CardFlightLogger.logInfo("APIResource: post: " + url);
        // The caller's handler is passed on as it is. This package's AsyncHttpResponseHandler adds
        // itself to pending when it is created.
        client.post(url, params, handler);
    }

    /**
     * A failed request, or an answer with an "error" map: the callback gets the error it names.
     */
    void handleApiError(final byte[] responseBody, final JsonResponseCallback callback)
    {
        // A null body (no answer at all) gives CARDFLIGHT_GENERAL_ERROR; bodies are read as UTF-8.
        final CardFlightError error = CardFlightError.fromMap(responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8));
        CardFlightLogger.log("APIResource: request failed: " + error);
        // With a null callback the failure is only logged.
        if (callback != null)
        {
            callback.requestFailed(error);
        }
    }
}
