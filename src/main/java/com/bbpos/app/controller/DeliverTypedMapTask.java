package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.KeyEvent;

import java.util.Hashtable;

/**
 * Runnable that hands a key event and a string table together to the listener's onReturnPinEntryResult.
 */
final class DeliverTypedMapTask implements Runnable
{
    private BBDeviceController owner;
    private final KeyEvent cb;
    private final Hashtable<String, String> map;

    DeliverTypedMapTask(BBDeviceController owner, final KeyEvent cb, final Hashtable<String, String> map) {
        this.owner = owner;
        this.cb = cb;
        this.map = map;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnPinEntryResult(this.cb, this.map);
    }
}
