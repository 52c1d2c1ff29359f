/*
 * Drives a card reader through ReaderController and links it to the Dispatcher event bus. init
 * schedules reader setup on the UI thread, so the context must be an Activity. handle then walks a
 * sale through its steps: a card request starts the reader, a finished signature posts the sale,
 * and a retrieved sale or a permanent error ends the transaction. The reader, sale and
 * transactionActive fields are shared by these steps, and stop tears everything down and announces
 * the disconnection.
 */
package com.elvevo.core;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.galravan.reader.ReaderController;

class Rambler extends AndroidPlugin {

    ReaderController reader;
    int readerRetries = 0;
    boolean transactionActive = false;
    String ksn;
    Sale sale;

    ReaderController.ReaderStateChangedListener readerStateListener = new RamblerReaderListener(this);

    public Rambler(Context context) {
        super(context);
    }

    @Override
    public void stop() {
        if (reader != null) {
            reader.setDetectDeviceChange(false);
            reader.deleteReader();
            reader = null;
        }

        // The disconnect events are posted even when no reader existed.
        this.transactionActive = false ;
        postEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_NOT_CONNECTED);
        postEvent(EventType.DEVICE_DISCONNECTED, "device", DeviceEnum.RAMBLER);
    }

    @Override
    public ArrayList<String> deviceInfo() {
        ArrayList<String> info = null;
        if (reader != null && null != ksn) {
            info = new ArrayList<String>();
            info.add("API Version: " + reader.getReaderAPIVersion());
            info.add("Ksn: " + ksn);
        }
        return info;
    }

    @Override
    public void init(TerminalConfiguration terminalConfiguration) {

        deviceType = DeviceEnum.RAMBLER;
        readerRetries = 0;
        ((Activity) context).runOnUiThread(new UiThreadTask(this));
    }

    @Override
    public void cancelTransaction() {
        if (reader != null && transactionActive) {


            CoreLogger.getInstance().log("Rambler  Transaction cancelled rambler ");
            // The reader is stopped only when it is not idle, and the sale is cleared either way.
            if (reader.getReaderState() != ReaderController.ReaderControllerState.STATE_IDLE) {
                reader.stopReader();
            }


            sale = null;
            transactionActive = false;
        }
    }

    @Override
    public void handle(Event event) {

        CoreLogger.getInstance().log("Rambler handle event " + event.getType().toString());
        if (event.getType().equals(EventType.REQUEST_CARD)) {
            sale = (Sale) event.getPayload().get("sale");
            transactionActive = true;
            // The reader starts only from the idle state, so a repeated card request does not
            // restart a running read.
            if (reader.getReaderState() == ReaderController.ReaderControllerState.STATE_IDLE) {
                CoreLogger.getInstance().log("Rambler Reader started.");
                reader.startReader();
            }
        } else if (event.getType().equals(EventType.SIGNATURE_COMPLETED)) {
            // The sale from the payload replaces the stored one and gets a new Customer that
            // carries the signature, replacing any earlier customer.
            sale = (Sale) event.getPayload().get("sale");
            Customer customer = new Customer();
            this.sale.setCustomer(customer);
            customer.setSignature((String) event.getPayload().get("signature"));
            postEvent(EventType.SALE, "sale", this.sale);

        } else if (event.getType().equals(EventType.SALE_RETRIEVED)) {
            this.transactionActive = false;
        } else if (event.getType().equals(EventType.ERROR_PERM)) {
            cancelTransaction();
        }


    }


    final void postEvent(EventType eventType, String key, Object object) {
        Dispatcher.getInstance().sendEventWithValue(eventType, key, object);
    }

    final void postDeviceConnected() {

        // The payload nests a map with connectionType "jack" under "deviceInfo", next to the
        // device enum.
        HashMap<String,String> extra = new HashMap<String,String>();
        extra.put("connectionType","jack");
        HashMap<String,Object> payload = new HashMap<String,Object>();
        payload.put("deviceInfo",extra);
        payload.put("device",DeviceEnum.RAMBLER);
        Dispatcher.getInstance().sendEventWithMap(EventType.DEVICE_CONNECTED, payload);

    }
}
