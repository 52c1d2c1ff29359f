/*
 * Delivers a card-check result and its Hashtable to the owner's listener through
 * onReturnCheckCardResult. Both values are fixed at construction, while the listener is looked up
 * when run executes.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class SendEventRunnable implements Runnable {

    private BBDeviceController owner;
    private final BBDeviceController.CardCheckResult event;
    private final Hashtable table;

    SendEventRunnable(BBDeviceController owner, BBDeviceController.CardCheckResult event, Hashtable hashtable) {
        this.owner = owner;
        this.event = event;
        this.table = hashtable;
    }

    @Override
    public final void run() {
        owner.listener.onReturnCheckCardResult(this.event, this.table);
    }
}
