/*
 * When run, passes the stored Hashtable to onReturnKsn on the owner's listener. The listener is
 * looked up at run time.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class SendTableRunnable implements Runnable {

    private BBDeviceController owner;
    private final Hashtable table;

    SendTableRunnable(BBDeviceController owner, Hashtable hashtable) {
        this.owner = owner;
        this.table = hashtable;
    }

    @Override
    public final void run() {
        owner.listener.onReturnKsn(this.table);
    }
}
