/*
 * When run, hands the stored boolean and Hashtable to onReturnInitSessionResult on the owner's
 * listener. Both values are fixed at construction, and the listener is looked up at run time.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class SetFlagWithTableRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;
    private final Hashtable table;

    SetFlagWithTableRunnable(BBDeviceController owner, boolean flag, Hashtable hashtable) {
        this.owner = owner;
        this.flag = flag;
        this.table = hashtable;
    }

    @Override
    public final void run() {
        owner.listener.onReturnInitSessionResult(this.flag, this.table);
    }
}
