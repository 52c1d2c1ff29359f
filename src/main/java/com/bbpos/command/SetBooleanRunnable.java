/*
 * When run, passes the stored boolean to onReturnCancelCheckCardResult on the owner's listener,
 * which is read at run time.
 */
package com.bbpos.command;

final class SetBooleanRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;

    SetBooleanRunnable(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        owner.listener.onReturnCancelCheckCardResult(this.flag);
    }
}
