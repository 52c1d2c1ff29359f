/*
 * Turns queued events into CoreAPIListener callbacks. For each recognised EventType it reads
 * payload entries under fixed keys, casts them or wraps them in a response object, and calls the
 * matching listener method. Any other type becomes onError with ERROR_UNKNOWN and an empty
 * message, so registering this handler for unlisted types reports them as errors.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;

abstract class ListenerHandler extends EventHandler {
    private CoreAPIListener listener;

    ListenerHandler(CoreAPIListener listener) {
        this.listener = listener;
    }

    @Override
    void handle(Event event) {
        if (event.getType().equals(EventType.USER_MESSAGES)) {
            // The casts trust whoever produced the payload; a value of another type throws
            // ClassCastException, which the event loop logs while the remaining handlers still
            // run.
            CoreMessage message = (CoreMessage)event.getPayload().get("message");
            listener.onMessage(message);
        }
        else if (event.getType().equals(EventType.SALE_RETRIEVED)) {
            // ServerConnector.sendMaskedResult emits this and REFUND_RETRIEVED with keys
            // transaction and transactionResponse, with the card numbers already masked.
            CoreSaleResponse response = new CoreSaleResponse(event.getPayload());
            listener.onSaleResponse(response);
        }
        else if (event.getType().equals(EventType.REFUND_RETRIEVED)) {
            CoreRefundResponse response = new CoreRefundResponse(event.getPayload());
            listener.onRefundResponse(response);
        }
        else if (event.getType().equals(EventType.LOGIN_URL_RETRIEVED)) {
            // toString throws NullPointerException if url is absent; ServerConnector only sends
            // this event after checking the url is non-null.
            String url = event.getPayload().get("url").toString();
            listener.onLoginUrlRetrieved(url);
        }
        else if (event.getType().equals(EventType.SIGNATURE_REQUIRED)) {
            CoreSignature signature = new CoreSignature();
            signature.setSale((Sale)event.getPayload().get("sale"));
            listener.onSignatureRequired(signature);
        }
        else if (event.getType().equals(EventType.TRANSACTIONS_RETRIEVED)) {
            CoreTransactions transactions = new CoreTransactions(event.getPayload());
            listener.onTransactionListResponse(transactions);
        }
        else if (event.getType().equals(EventType.SETINGS_RETRIEVED_AND_PARSED)) {
            CoreSettings settings = (CoreSettings)event.getPayload().get("settings");
            listener.onSettingsRetrieved(settings);
        }
        else if (event.getType().equals(EventType.DEVICE_CONNECTED)) {
            DeviceEnum deviceType = (DeviceEnum)event.getPayload().get("device");
            // The unchecked cast is not verified at run time, so a wrong element type only shows
            // up when the listener reads a value.
            HashMap<String, String> info = (HashMap<String, String>)event.getPayload().get("deviceInfo");
            listener.onDeviceConnected(deviceType, info);
        } else if (event.getType().equals(EventType.DEVICE_DISCONNECTED)) {
            DeviceEnum deviceType = (DeviceEnum)event.getPayload().get("device");
            listener.onDeviceDisconnected(deviceType);
        }
        else if (event.getType().equals(EventType.ERROR_PERM)) {
            CoreError err = (CoreError)event.getPayload().get("error");
            // message is optional, and the listener gets an empty string without it;
            // ServerConnector's JSONException fallback, for instance, sends only error.
            String errMsg = "";
            if (event.getPayload().containsKey("message")) {
                errMsg = (String)event.getPayload().get("message");
            }
            listener.onError(err, errMsg);
        }
        else if (event.getType().equals(EventType.ERROR_DEVICE)) {
            CoreDeviceError err = (CoreDeviceError)event.getPayload().get("error");
            String errMsg = "";
            if (event.getPayload().containsKey("message")) {
                errMsg = (String)event.getPayload().get("message");
            }
            listener.onDeviceError(err, errMsg);
        }
        else if (event.getType().equals(EventType.SELECT_APPLICATION_REQUIRED)) {
            ArrayList<String> applications = (ArrayList<String>)event.getPayload().get("applications");
            listener.onSelectApplication(applications);
        }
        else {
            listener.onError(CoreError.ERROR_UNKNOWN,"");
        }
    }
}
