/*
 * When run, passes a boolean and a Hashtable to onReturnApduResult on the owner's listener. The
 * pair is captured at construction, and the listener is read from the owner at run time.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class ToggleFlagWithTableRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;
    private final Hashtable table;

    ToggleFlagWithTableRunnable(BBDeviceController owner, boolean flag, Hashtable hashtable) {
        this.owner = owner;
        this.flag = flag;
        this.table = hashtable;
    }

    @Override
    public final void run() {
        owner.listener.onReturnApduResult(this.flag, this.table);
    }
}
