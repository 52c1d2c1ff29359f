/*
 * When run, passes the stored List to onReturnCapkList on the owner's listener, which is read at
 * run time.
 */
package com.bbpos.command;

import java.util.List;

final class SendListRunnable implements Runnable {

    private BBDeviceController owner;
    private final List list;

    SendListRunnable(BBDeviceController owner, List list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final void run() {
        owner.listener.onReturnCapkList(this.list);
    }
}
