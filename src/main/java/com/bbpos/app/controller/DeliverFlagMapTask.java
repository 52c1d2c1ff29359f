package com.bbpos.app.controller;

import java.util.Hashtable;

/**
 * Runnable that hands a boolean and a string table together to the listener's onReturnEncryptDataResult.
 */
final class DeliverFlagMapTask implements Runnable {
    private BBDeviceController owner;
    private final boolean status;
    private final Hashtable<String, String> body;

    DeliverFlagMapTask(BBDeviceController owner, final boolean status, final Hashtable<String, String> body) {
        this.owner = owner;
        this.status = status;
        this.body = body;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnEncryptDataResult(this.status, this.body);
    }

}
