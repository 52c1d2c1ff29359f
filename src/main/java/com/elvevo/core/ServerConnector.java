/*
 * Backend client registered as an event handler: handle turns request events (sale, refund, login,
 * transaction list, settings, transaction and terminal update) into HTTP calls and re-emits the
 * results through the Dispatcher. Each call goes through doPost or doGet, then sendRequest for the
 * connection, then validateResponse, which raises ServerResponseException for replies the server
 * marks as failed. Exceptions are funnelled into handleError, which maps them to a CoreError and
 * emits ERROR_PERM. token is shared state: refund, list and terminal-update events overwrite it
 * from their payload before the call, and sendRequest attaches it for the paths that need it.
 */
package com.elvevo.core;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

class ServerConnector extends EventHandler {
    private boolean testMode;
    /**
     * token is written only in handle and read in sendRequest; authUrl and baseUrl both come from
     * one root in setBaseUrl.
     */
    private String token, baseUrl, authUrl;

    public ServerConnector() {
        // The root comes from the elvevo.server.url system property, with a built-in default when
        // it is unset.
        this(System.getProperty("elvevo.server.url", "https://payments-demo.example/merchant"));
    }

    public ServerConnector(String baseUrl) {
        setBaseUrl(baseUrl);
    }

    private void setBaseUrl(String url) {
        this.authUrl = url + "/authentication";
        // The trailing slash lets relative paths append directly: a root R gives R/authentication
        // and R/terminal/payment/sale.
        this.baseUrl = url + "/terminal/";
    }

    @Override
    void handle(Event event) {
        CoreLogger.getInstance().log("Connector handle: "+ event.getType().name());
        // Requests run synchronously inside handle, so the calling thread blocks for up to the 15
        // s connect and read timeouts.
        try {
            if (event.getType().equals(EventType.SALE)) {
                Sale sale = (Sale) event.getPayload().get("sale");
                // token is not set for sales because payment/sale is not among the token paths.
                TransactionResponse response = this.sendSale(sale);
                this.sendMaskedResult(sale, response, EventType.SALE_RETRIEVED);
            }
            else if (event.getType().equals(EventType.REFUND)) {
                // token must be set before the call because sendRequest reads it for
                // payment/refund; without it the request fails with the invalid-token message.
                this.token = (String)event.getPayload().get("token");
                Refund refund = (Refund)event.getPayload().get("refund");
                TransactionResponse response = this.sendRefund(refund);
                this.sendMaskedResult(refund, response, EventType.REFUND_RETRIEVED);
            }
            else if (event.getType().equals(EventType.LOGIN_REQUIRED)) {
                String url = buildLoginUrl(event);
                // On failure buildLoginUrl has already reported through handleError and returned
                // null, so nothing more is sent.
                if (url != null) {
                    Dispatcher.getInstance().sendEventWithValue(EventType.LOGIN_URL_RETRIEVED, "url", url);
                }
            }
            else if (event.getType().equals(EventType.LIST_TRANSACTIONS)) {
                this.token = (String)event.getPayload().get("token");
                String terminalId = (String)event.getPayload().get("terminalId");
                TransactionList list = this.listTransactions(terminalId);
                if (list != null) {
                    Dispatcher.getInstance().sendEventWithValue(EventType.TRANSACTIONS_RETRIEVED, "transactions", list.getTransactionSummary());
                }
            }
            else if (event.getType().equals(EventType.RETRIEVE_SETTINGS)) {
                // settings/get is not a token path; fetchSettings instead puts a temporary key in
                // the request as its secret.
                ConfigurationRequest configurationRequest = (ConfigurationRequest)event.getPayload().get("settings");
                TerminalConfiguration terminalConfig = this.fetchSettings(configurationRequest);
                if (terminalConfig != null) {
                    Dispatcher.getInstance().sendEventWithValue(EventType.SETTINGS_RETRIEVED, "terminalConfiguration", terminalConfig);
                }
            }
            else if (event.getType().equals(EventType.UPDATE_TRANSACTION)) {
                TransactionUpdate updateRequest = (TransactionUpdate)event.getPayload().get("updateRequest");
                this.updateTransaction(updateRequest);
                // Reached only if doPost did not throw, that is, after validateResponse accepted
                // the reply.
                Dispatcher.getInstance().sendEventWithValue(EventType.USER_MESSAGES, "message", CoreMessage.TRANSATION_UPDATE_SUCCESSFUL);
            }
            else if (event.getType().equals(EventType.TERMINAL_UPDATE)) {
                this.token = (String)event.getPayload().get("token");
                TerminalUpdate updateRequest = (TerminalUpdate)event.getPayload().get("updateTerminal");
                TerminalUpdateResponse updateResponse = this.updateTerminal(updateRequest);
                // Sent as SETTINGS_RETRIEVED under the key terminalUpdateResponse, the same event
                // type that fetched settings use under terminalConfiguration.
                Dispatcher.getInstance().sendEventWithValue(EventType.SETTINGS_RETRIEVED, "terminalUpdateResponse", updateResponse);
            }
        }
        catch (Exception ex) {
            // Exceptions rethrown through sneakyThrow land here with their original types, so
            // handleError can tell ServerResponseException, IOException and JSONException apart.
            this.handleError(ex, event);
        }
    }


    /**
     * Makes three server round trips: it fetches a temporary key for the terminal, posts the
     * request with that key as secret to get an authentication request key, then builds the URL
     * with terminalId, key, redirectionURL and dateTime as query parameters. Each of those four
     * values, prefixed by a colon, plus a colon and the secret, forms the hashed string :T:K:R:D:S
     * whose SHA-512 hex becomes the digest parameter. Failures are reported through handleError
     * and null is returned.
     */
    private String buildLoginUrl(Event event) {
        try {
            AuthenticationRequest authenticationRequest = (AuthenticationRequest)event.getPayload().get("authentication");
            String temporaryKey = fetchTemporaryKey(authenticationRequest.getAccount().getTerminalId());
            // Must be set before requestAuthKey posts the request; the same secret later ends the
            // digest string.
            authenticationRequest.setSecret(temporaryKey);

            AuthenticationRequestKey key = this.requestAuthKey(authenticationRequest);

            String redirectionUrl = (String)event.getPayload().get("schema");

            StringBuilder urlBuilder = new StringBuilder(this.authUrl);
            StringBuilder tokenBuilder = new StringBuilder();
            // Local time to the second with no zone suffix; Locale.ENGLISH keeps the output
            // independent of the device locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

            appendParam(urlBuilder, tokenBuilder, "terminalId", authenticationRequest.getAccount().getTerminalId());
            appendParam(urlBuilder, tokenBuilder, "authenticationRequestKey", key.getKey());
            appendParam(urlBuilder, tokenBuilder, "redirectionURL", redirectionUrl);
            appendParam(urlBuilder, tokenBuilder, "dateTime", df.format(new Date()));

            tokenBuilder.append(":").append(authenticationRequest.getSecret());

            // A null tokenBuilder keeps these last two parameters out of the hashed string. The
            // advertised name is the enum's SHA_512, while the hash itself uses the JCA name
            // SHA-512.
            appendParam(urlBuilder, null, "messageDigestAlgorithm", DigestAlgorithm.SHA_512.name());

            appendParam(urlBuilder, null, "digest", computeHash(tokenBuilder.toString(), "SHA-512"));

            return urlBuilder.toString();
        }
        catch (Exception ex) {
            this.handleError(ex, event);
            return null;
        }
    }

    /**
     * Returns lowercase hex, two characters per byte, which is 128 characters for SHA-512. Adding
     * 0x100 forces three base-16 digits whose leading 1 is then dropped, so byte 0x0a becomes 10a
     * and then 0a. An unknown algorithm or encoding is only printed, and an empty string comes
     * back.
     */
    public String computeHash(String data, String algorithmName) {
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance(algorithmName);
            md.update(data.getBytes("UTF-8"));
            byte[] hash = md.digest();

            for (byte b : hash) {
                hexString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
        }
        catch (NoSuchAlgorithmException|UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hexString.toString();
    }

    /**
     * GETs security/temporaryKey/ plus the terminal id and returns its key field. A missing field
     * raises JSONException, which is rethrown unchecked so handle's catch receives it unchanged.
     */
    public String fetchTemporaryKey(String terminalId) {
        String json = this.doGet("security/temporaryKey/" + terminalId);
        try {
            JSONObject root = new JSONObject(json);

            return root.getString("key");
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Costs two round trips: the temporary key is fetched first and stored as the request secret,
     * and only then is the request posted to settings/get.
     */
    public TerminalConfiguration fetchSettings(ConfigurationRequest configurationRequest) {
        String temporaryKey = fetchTemporaryKey(configurationRequest.getAccount().getTerminalId());

        configurationRequest.setSecret(temporaryKey);

        String response = doPost(configurationRequest, "settings/get");
        return new TerminalConfiguration(response);
    }

    public TransactionResponse sendSale(Sale sale) {
        String response = doPost(sale, "payment/sale");
        return new TransactionResponse(response);
    }

    public TerminalUpdateResponse updateTerminal(TerminalUpdate terminalUpdate) {
        String response = doPost(terminalUpdate, "settings/update");
        return new TerminalUpdateResponse(response);
    }

    public AuthenticationRequestKey requestAuthKey(AuthenticationRequest request) {
        String response = doPost(request, "security/authenticationRequest");
        return new AuthenticationRequestKey(response);
    }

    /**
     * The reply body is discarded; success only means doPost did not throw.
     */
    public void updateTransaction(TransactionUpdate transactionUpdate) {
        doPost(transactionUpdate, "payment/updateTransaction");
    }

    public TransactionList listTransactions(String terminalId) {
        String response = doGet("reporting/list/" + terminalId);
        return new TransactionList(response);
    }

    public TransactionResponse sendRefund(Refund refund) {
        String response = doPost(refund, "payment/refund");
        return new TransactionResponse(response);
    }

    /**
     * A reply is rejected if it has a message field at all, or a code other than A, D or R;
     * replies with no code pass. For example {"code":"D"} is returned and {"code":"ERROR"} throws.
     * The exception escapes through sneakyThrow still typed as ServerResponseException, so
     * handleError can read its JSON.
     */
    private JSONObject validateResponse(JSONObject responseJSON) {
        try {
            if (responseJSON.has("message")) {
                throw new ServerResponseException(responseJSON);
            }
            else {
                if (responseJSON.has("code")) {
                    String code = responseJSON.getString("code");
                    if (!code.equals("A") && !code.equals("D") && !code.equals("R")) {
                        throw new ServerResponseException(responseJSON);
                    }
                }

                return responseJSON;
            }
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Sends a bodyless request, which HttpURLConnection issues as GET by default, validates the
     * JSON reply and returns it re-serialised.
     */
    private String doGet(String path) {
        CoreLogger.getInstance().log("doGet from " + this.baseUrl + path);
        URL url;
        try {
            url = new URL(baseUrl + path);

            String response = sendRequest(null, path);

            JSONObject responseJSON = new JSONObject(response);
            responseJSON = validateResponse(responseJSON);
            // The reparsed object's toString is returned, so the formatting may differ from the
            // raw body, whereas doPost returns the raw string.
            return responseJSON.toString();

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }

    }

    /**
     * calcHash is called on the request before it is serialised into the body. The raw response
     * string is returned once validation passes; validateResponse either throws or returns its
     * input, so its result is not needed.
     */
    private String doPost(ProtectedMethod request, String path) {
        CoreLogger.getInstance().log("doPost to " + this.baseUrl + path);
        request.calcHash();
        final String response;
        response = sendRequest(request.getAsJSONObject().toString(), path);
        try {
            JSONObject responseJSON = new JSONObject(response);
            responseJSON = validateResponse(responseJSON);
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }

        return response;
    }

    /**
     * Opens the connection, sets JSON headers and 15 s timeouts, adds the token for protected
     * paths, writes the body if there is one, and returns the reply joined without line breaks. An
     * HTTP error makes getInputStream throw; the error stream is then read and returned like a
     * normal reply for validateResponse to judge. Only a missing error stream becomes
     * ServerResponseException with {"server":"error"}, which handleError maps to ERROR_CONNECTION
     * for settings requests.
     */
    private String sendRequest(final String jsonString, String path) {
        try {
            CoreLogger.getInstance().log("Request to " + this.baseUrl + path + (jsonString != null ? " with JSON body" : ""));
            URL url = new URL(baseUrl + path);
            HttpURLConnection con;

            // The scheme test uses the same baseUrl that builds the URL, so the cast to
            // HttpsURLConnection matches the opened connection.
            if (baseUrl.startsWith("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                SSLContext sc;
                // init with nulls uses the platform's default key managers, trust managers and
                // source of randomness.
                sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
                con = httpsConnection;

                CoreLogger.getInstance().log("Using HTTPS Connection");
            }
            else {
                con = (HttpURLConnection) url.openConnection();

                CoreLogger.getInstance().log("Using HTTP Connection");
            }

            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);

            // Only body requests enable output; with the default method, setDoOutput(true) makes
            // HttpURLConnection send a POST.
            if (jsonString != null) {
                con.setDoInput(true);
                con.setDoOutput(true);
            }

            con.setRequestProperty("Accept","application/json");
            con.setRequestProperty("Content-Type","application/json");

            // The token is checked before anything is sent, so a protected call without one fails
            // locally with the message that handleError maps to ERROR_AUTHENTICATION_TOKEN.
            if (requiresToken(path)) {
                if (token == null) {
                    JSONObject errorJSON = new JSONObject("{\"message\":\"Authentication token is invalid\"}");
                    throw new ServerResponseException(errorJSON);
                }
                con.setRequestProperty("authentication-token", token);
            }

            StringBuilder responseSB = new StringBuilder();


            try {
                if (jsonString != null) {
                    // The body is sent as UTF-8 bytes so non-ASCII text is kept intact.
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream ());
                    wr.write(jsonString.getBytes("UTF-8"));
                    wr.flush();
                    wr.close();
                }


                InputStream is = con.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = br.readLine()) != null) {
                    responseSB.append(line);
                }

                CoreLogger.getInstance().log("Response from " + this.baseUrl + path + " json is: " + responseSB.toString());
            }
            catch (SocketTimeoutException e) {
                // A timeout is rethrown as a plain IOException, so handleError reports
                // ERROR_NETWORK with the message Socket Timeout.
                throw new IOException("Socket Timeout");
            }
            catch (IOException e) {
                // Non-null when the server sent an error body; that body is returned as a normal
                // reply and judged by validateResponse.
                InputStream is = con.getErrorStream();
                if (is == null) {
                    throw new ServerResponseException(new JSONObject("{\"server\":\"error\"}"));
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line;
                while ((line = br.readLine()) != null) {
                    responseSB.append(line);
                }

                CoreLogger.getInstance().log("Error Response from " + this.baseUrl + path + " json is: " + responseSB.toString());
            }
            finally {
                // Runs on every path, including the ones that throw above.
                con.disconnect();
            }

            return responseSB.toString();

        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Only refund, transaction listing (any terminal suffix) and terminal update carry the token;
     * these are exactly the handle branches that set token first.
     */
    private boolean requiresToken(String path) {
        return path.equals("payment/refund") || path.startsWith("reporting/list/") ||
                path.equals("settings/update");
    }

    /**
     * Walks the mask: each # copies the next input character, each * emits a star and skips one
     * input character, and any other mask character is ignored without using input. With
     * ####********#### and 4111111111111111 the result is 4111********1111. Input longer than the
     * mask is cut off.
     */
    public static String applyMask(String input, String mask) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < mask.length(); i++) {
            char maskCh = mask.charAt(i);
            if (maskCh == '#') {
                // input shorter than the mask: skip the missing characters
                if (pos < input.length()) {
                    char ch = input.charAt(pos);
                    sb.append(ch);
                }
                pos++;
            }
            else if (maskCh == '*'){
                sb.append(maskCh);
                pos++;
            }
        }

        return sb.toString();
    }

    /**
     * Maps an exception and the event that caused it to a CoreError plus an optional message, then
     * emits ERROR_PERM. For settings requests a server reply maps by code (ERROR gives
     * INCORRECT_SETTINGS_TERMINAL, any other code INCORRECT_SETTINGS_SECRET) or by the server
     * marker. For other requests known message texts map to specific errors; an unknown message
     * falls back to ERROR_TRANSACTION with the text kept, and a reply without message gives
     * ERROR_SERVER.
     */
    public void handleError(Exception e, Event event) {
        HashMap<String, Object> errorEventPayload = new HashMap<String, Object> ();
        try {
            if (e instanceof ServerResponseException) {
                JSONObject responseJSON = ((ServerResponseException)e).getResponse();
                if (event.getType().equals(EventType.RETRIEVE_SETTINGS)) {
                    if (responseJSON.has("code")) {
                        if (responseJSON.getString("code").equals("ERROR")) {
                            errorEventPayload.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                        }
                        else {
                            errorEventPayload.put("error", CoreError.INCORRECT_SETTINGS_SECRET);
                        }
                    }
                    else {
                        if (responseJSON.has("server")) {
                            errorEventPayload.put("error", CoreError.ERROR_CONNECTION);
                        }
                        else {
                            errorEventPayload.put("error", CoreError.INCORRECT_SETTINGS);
                        }
                    }
                }
                else {
                    if (responseJSON.has("message")) {
                        if (responseJSON.get("message").equals("Authentication token is invalid")) {
                            errorEventPayload.put("error", CoreError.ERROR_AUTHENTICATION_TOKEN);
                        }
                        else if (responseJSON.get("message").equals("Currency not supported by terminal")) {
                            errorEventPayload.put("error", CoreError.ERROR_CURRENCY_NOT_SUPPORTED);
                        }
                        else if (responseJSON.get("message").equals("errorpage.orderalreadyprocessed")) {
                            errorEventPayload.put("error", CoreError.ERROR_ORDER_ALREADY_PROCESSED);
                        }
                        else if (responseJSON.get("message").equals("Invalid account")) {
                            errorEventPayload.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                        }
                        else {
                            errorEventPayload.put("error", CoreError.ERROR_TRANSACTION);
                        }

                        errorEventPayload.put("message", responseJSON.get("message"));
                    }
                    else {
                        errorEventPayload.put("error", CoreError.ERROR_SERVER);
                        errorEventPayload.put("message", "Unknown server error.");
                    }
                }
            }
            else if (e instanceof IOException) {
                // SocketTimeoutException is a subclass of IOException, so it has to be told apart
                // inside this branch.
                if (e instanceof SocketTimeoutException) {
                    errorEventPayload.put("error", CoreError.ERROR_TIMEOUT);
                }
                else {
                    errorEventPayload.put("error", CoreError.ERROR_NETWORK);
                }
                errorEventPayload.put("message", e.getMessage());
            }
            else if (e instanceof JSONException) {
                errorEventPayload.put("error", CoreError.ERROR_JSON);
                errorEventPayload.put("message", e.getMessage());
            }
            else if (e instanceof MissingFieldException) {
                errorEventPayload.put("error", CoreError.VALIDATION_ERROR);
                errorEventPayload.put("message", e.getMessage());
            }
            else {
                errorEventPayload.put("error", CoreError.ERROR_UNKNOWN);
                errorEventPayload.put("message", e.getMessage());
            }

            CoreLogger.getInstance().log("Error to send is: " + errorEventPayload.get("error") + " message: " + errorEventPayload.get("message"));

            Dispatcher.getInstance().sendEventWithMap(EventType.ERROR_PERM, errorEventPayload);
        }
        catch (JSONException ex) {
            errorEventPayload.put("error", CoreError.ERROR_UNKNOWN);
            Dispatcher.getInstance().sendEventWithMap(EventType.ERROR_PERM, errorEventPayload);
        }
    }

    /**
     * This method is executed to remove sensitive card data from transaction object before
     * sending it to the listener
     *
     * @param transaction Transaction to clear
     * @param response TransactionResponse to send to the listener
     * @param eventType Event Type to send
     */
    public void sendMaskedResult(Transaction transaction, TransactionResponse response, EventType eventType) {
        // Any non-Sale is cast to Refund, so only Sale and Refund may be passed; the objects are
        // masked in place before they go into the payload.
        if (transaction instanceof Sale) {
            Sale sale = (Sale)transaction;
            if (sale.getPaymentMethod().getCardDetails() != null) {
                sale.getPaymentMethod().getCardDetails().setCardNumber(applyMask(sale.getPaymentMethod().getCardDetails().getCardNumber(), "####********####"));
                sale.getPaymentMethod().getCardDetails().setCvv("***");
            }
        }
        else {
            Refund refund = (Refund)transaction;
            if (refund.getRefundMethod().getCard() != null) {
                refund.getRefundMethod().getCard().getCardDetails().setCardNumber(applyMask(refund.getRefundMethod().getCard().getCardDetails().getCardNumber(), "####********####"));
            }
        }

        HashMap<String, Object> payload = new HashMap<String, Object> ();
        payload.put("transaction", transaction);
        payload.put("transactionResponse", response);
        Dispatcher.getInstance().sendEventWithMap(eventType, payload);
    }

    /**
     * The first call adds ?, and later calls add &, depending on whether the builder already
     * contains ?. A non-null tokenBuilder also receives the value prefixed by a colon, which adds
     * it to the digest string.
     */
    private static void appendParam(StringBuilder urlBuilder, StringBuilder tokenBuilder, String paramName, String paramValue) {
        if (!urlBuilder.toString().contains("?")) {
            urlBuilder.append("?");
        }
        else {
            urlBuilder.append("&");
        }

        if (tokenBuilder != null) {
            tokenBuilder.append(":").append(paramValue);
        }

        urlBuilder.append(paramName).append("=").append(paramValue);
    }

    /**
     * Derives authUrl and baseUrl again from the elvevo.server.url property, or its default, and
     * records the flag.
     */
    public void setTestMode(boolean testMode) {
        String url;
        if (testMode) {
            url = System.getProperty("elvevo.server.url", "https://payments-demo.example/merchant");
        }
        else {
            url = System.getProperty("elvevo.server.url", "https://payments-demo.example/merchant");
        }

        setBaseUrl(url);

        this.testMode = testMode;
    }

    // Rethrows any exception, checked ones included, without declaring it, so callers see the original type
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original object is thrown whatever its type. The
        // RuntimeException return type only lets callers write throw sneakyThrow(ex); the method
        // never actually returns.
        throw (T) thrown;
    }
}
