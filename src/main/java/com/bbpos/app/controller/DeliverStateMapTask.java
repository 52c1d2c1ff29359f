package com.bbpos.app.controller;

import java.util.Hashtable;

/**
 * Runnable that hands a boolean and a string table together to the listener's c.
 */
final class DeliverStateMapTask implements Runnable {
    private BBDeviceController owner;
    private final boolean enabled;
    private final Hashtable<String, String> result;

    DeliverStateMapTask(BBDeviceController owner, final boolean enabled, final Hashtable<String, String> result) {
        this.owner = owner;
        this.enabled = enabled;
        this.result = result;
    }

    @Override
    public final void run() {
        (this.owner.listener).c(this.enabled, this.result);
    }
}
