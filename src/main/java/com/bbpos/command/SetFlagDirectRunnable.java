/*
 * When run, passes the stored boolean to onAccessoryStateChanged on the owner's listener, which is
 * read at run time.
 */
package com.bbpos.command;

final class SetFlagDirectRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;

    SetFlagDirectRunnable(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        owner.listener.onAccessoryStateChanged(this.flag);
    }
}
