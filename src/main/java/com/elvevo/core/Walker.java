/*
 * Drives an audio-jack EMV card reader for a sale: init builds the reader controller on the UI
 * thread, handle reacts to dispatcher events, and results go out through the shared Dispatcher. A
 * card request stores the sale and starts either a tap EMV session or a swipe-or-insert check. A
 * signature event forwards the sale when the network is up, and a retrieved sale is answered to
 * the reader as a TLV string built from the response's EMV tags. The sale, transactionActive and
 * emvController fields are shared by these handlers and the init task, and cancelTransaction and
 * stop reset them. Init must have run before card events arrive, since those branches use
 * emvController directly.
 */
package com.elvevo.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

class Walker extends AndroidPlugin {

    /**
     * Receives the reader controller's callbacks; WalkerInitTask passes it when it obtains the
     * controller.
     */
    EmvSwipeControllerListener emvListener = new WalkerEventListener(this);

    /**
     * Null until the init task has run, and null again after stop.
     */
    EmvSwipeController emvController;
    /**
     * Read by deviceInfo; while null, no device info is reported.
     */
    Hashtable<String, String> deviceInfoMap;


    Sale sale;
    /**
     * true if creating transaction.
     */
    boolean transactionActive = false;
    /**
     * False unless the request payload holds a contactLess entry.
     */
    boolean contactless;
    /** Chip reads that failed in this sale (two more tries are given), and whether a swipe now counts as a fallback. */
    int chances;
    boolean fallback;
    /**
     * Sent as isSupportedNfc in the connected event only when non-null.
     */
    String nfcSupport;

    /**
     * Turns off device-change detection and audio before resetting, then drops the controller so a
     * later init creates a new one; the disconnect events are sent even when no controller
     * existed.
     */
    @Override
    public void stop() {

        if (emvController != null) {
            // Stop listening for device change
            emvController.setDetectDeviceChange(false);
            // Swap out of audio mode
            emvController.stopAudio();
            // Reset the reader controller
            emvController.resetEmvSwipeController();
            emvController = null;
        }
        transactionActive = false;
        sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_NOT_CONNECTED);
        sendEvent(EventType.DEVICE_DISCONNECTED, "device", DeviceEnum.WALKER);
    }

    /**
     * Returns three labelled lines in fixed order; a missing key prints as "null".
     */
    @Override
    public ArrayList<String> deviceInfo() {
        if (deviceInfoMap != null) {
            ArrayList<String> list = new ArrayList<String>();
            list.add("Firmware Version: " + deviceInfoMap.get("firmwareVersion"));
            list.add("EMV Ksn: " + deviceInfoMap.get("emvKsn"));
            list.add("Track Ksn: " + deviceInfoMap.get("trackKsn"));
            return list;
        }
        return null;
    }

    @Override
    public void init(TerminalConfiguration configuration) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        deviceType = DeviceEnum.WALKER;
        ((Activity) context).runOnUiThread(new WalkerInitTask(this));
    }

    @Override
    public void handle(Event event) {
        CoreLogger.getInstance().log("Walker handle event " + event.getType().toString());
        if (event.getType().equals(EventType.REQUEST_CARD)) {
            CoreLogger.getInstance().log("Walker Starting txn. ");
            sale = (Sale) event.getPayload().get("sale");
            // A new card request resets contactless, the retry count and the fallback flag before
            // the read starts.
            contactless = false;
            // Checked first because unboxing a missing entry into the boolean field would throw
            // NullPointerException.
            if (event.getPayload().get("contactLess") != null) {
                contactless = (Boolean) event.getPayload().get("contactLess");
            }
            transactionActive = true;
            chances = 0;
            fallback = false;
            startCardCheck(contactless);
        } else if (event.getType().equals(EventType.SIGNATURE_COMPLETED)) {

            // Without a network the reader gets a null online result and the sale is not
            // forwarded.
            if (!isNetworkAvailable()) {
                sendEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.NETWORK_NOT_AVAILABLE);
                emvController.sendOnlineProcessResult(null);
                return;
            } else {
                sale = (Sale) event.getPayload().get("sale");
                // A fresh Customer replaces any customer already on the sale and carries only the
                // signature.
                Customer customer = new Customer();
                sale.setCustomer(customer);
                customer.setSignature((String) event.getPayload().get("signature"));

                sendEvent(EventType.SALE, "sale", sale);
            }

        } else if (event.getType().equals(EventType.SALE_RETRIEVED)) {
            // The sale must still be set here; every type except swipeSig gets the host's EMV tags
            // back as the online result.
            transactionActive = false;
            if (!sale.getTransactionType().equals("swipeSig")) {
                TransactionResponse response = (TransactionResponse) event.getPayload().get("transactionResponse");
                String tlv = buildTlvString(response);
                emvController.sendOnlineProcessResult(tlv);
            }
        } else if (event.getType().equals(EventType.ERROR_PERM)) {
            // With a sale in progress, a non-swipeSig sale first answers the reader: null without
            // a network, which returns before cancelling, otherwise a fixed result string; then
            // the transaction is cancelled.
            if (sale != null) {
                if (!sale.getTransactionType().equals("swipeSig")) {
                    if (!isNetworkAvailable()) {
                        emvController.sendOnlineProcessResult(null);
                        return;
                    }
                    String txnResponse ="8A023035";
                    emvController.sendOnlineProcessResult(txnResponse);

                }
                cancelTransaction();
            }
        } else if (event.getType().equals(EventType.SELECT_APPLICATION_COMPLETED)) {
            // A missing application entry would throw NullPointerException when unboxed.
            int selectedApp = (Integer) event.getPayload().get("application");
            emvController.selectApplication(selectedApp);
        }
    }

    /**
     * Each tag is written as its hex, then the length byte count as hex, then the uppercase value;
     * the count is half the value's characters. Example: tag "AB" with value "0a1b2c" gives count
     * 3, padded to "03", so "AB030A1B2C". Counts from 16 to 255 need no padding, e.g. 20 gives
     * "14".
     */
    private String buildTlvString(TransactionResponse response) {
        StringBuilder tlvString = new StringBuilder();
        for (EmvTag tag:response.getEmvTags()) {
            String tagValue = tag.getValue();
            int length = tagValue.length()/2;

            String value =  Integer.toString(length, 16);
            if(length <= 15){
                value = "0"+value;
            }

            StringBuilder out = new StringBuilder();
            out.append(value.toUpperCase(Locale.ENGLISH));
            out.append(tagValue.toUpperCase(Locale.ENGLISH));
            out.insert(0, tag.getHex());
            tlvString.append(out.toString());
        }
        CoreLogger.getInstance().log("Walker TLV " + tlvString.toString());
        return tlvString.toString();
    }

    @Override
    public void cancelTransaction() {
        // Does nothing unless a controller exists and a transaction is active, so a second call is
        // a no-op.
        if (emvController != null && transactionActive) {
            CoreLogger.getInstance().log("Walker Transaction cancelled Walker ");
            emvController.cancelCheckCard();
            emvController.resetEmvSwipeController();
            sale = null;
            transactionActive = false;
        }
    }

    public Walker(Context context) {
        super(context);
    }

    /**
     * Also used by WalkerInitTask to report whether the reader is present.
     */
    final void sendEvent(EventType type, String key, Object value) {
        Dispatcher.getInstance().sendEventWithValue(type, key, value);
    }

    final void notifyDeviceConnected() {
        // This local map shadows the deviceInfoMap field and leaves it unchanged.
        HashMap<String, String> deviceInfoMap = new HashMap<String, String>();
        deviceInfoMap.put("connectionType", "jack");
        if (nfcSupport != null) {
            deviceInfoMap.put("isSupportedNfc", nfcSupport);

        }
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("deviceInfo", deviceInfoMap);
        payload.put("device", DeviceEnum.WALKER);
        Dispatcher.getInstance().sendEventWithMap(EventType.DEVICE_CONNECTED, payload);
    }

    void startEmvTransaction(CheckCardMode mode) {
        // Terminal time is two-digit year, month, day, 24-hour hour, minute and second, formatted
        // in the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        Date date = Calendar.getInstance().getTime();
        String terminalTime = format.format(date);
        Hashtable<String, Object> optionalDataMap = new Hashtable<String, Object>();
        optionalDataMap.put("terminalTime", terminalTime);
        // Every stage of the EMV session gets a 120-second timeout.
        optionalDataMap.put("checkCardTimeout", "120");
        optionalDataMap.put("setAmountTimeout", "120");
        optionalDataMap.put("selectApplicationTimeout", "120");
        optionalDataMap.put("finalConfirmTimeout", "120");
        optionalDataMap.put("onlineProcessTimeout", "120");
        optionalDataMap.put("pinEntryTimeout", "120");
        optionalDataMap.put("emvOption", "START");
        optionalDataMap.put("checkCardMode", mode);

        emvController.startEmv(optionalDataMap);
    }

    private void startCardCheck(boolean contactless) {
        // Tap requests go straight into an EMV session; otherwise only a swipe-or-insert card
        // check starts.
        if (contactless) {
            startEmvTransaction(CheckCardMode.TAP);
        } else {
            Hashtable<String, Object> optionalDataMap = new Hashtable<String, Object>();
            optionalDataMap.put("checkCardTimeout", "120");
            optionalDataMap.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
            emvController.checkCard(optionalDataMap);
        }
    }

    final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // True only when an active network exists and reports itself connected.
        return (connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnected());
    }
}
