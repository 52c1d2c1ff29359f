/*
 * When run, passes the stored Hashtable to onReturnEmvReportList on the owner's listener. The
 * listener is looked up at run time.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class SendTableOnlyRunnable implements Runnable {

    private BBDeviceController owner;
    private final Hashtable table;

    SendTableOnlyRunnable(BBDeviceController owner, Hashtable hashtable) {
        this.owner = owner;
        this.table = hashtable;
    }

    @Override
    public final void run() {
        owner.listener.onReturnEmvReportList(this.table);
    }
}
