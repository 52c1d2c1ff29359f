/*
 * Relays the device-info table, as the same reference, to onReturnDeviceInfo; the listener is read
 * from the owner only when run executes, not when the task is built.
 */
package com.bbpos.app.controller;

import java.util.Hashtable;

/**
 * Runnable that hands one string table to the listener's onReturnDeviceInfo.
 */
final class DeliverTableTask implements Runnable {
    private BBDeviceController owner;
    private final Hashtable<String, String> result;

    DeliverTableTask(BBDeviceController owner, final Hashtable<String, String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnDeviceInfo(this.result);
    }
}
