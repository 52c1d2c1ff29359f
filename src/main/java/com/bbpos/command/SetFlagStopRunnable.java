/*
 * When run, passes the boolean captured at construction to onReturnUpdateCapkResult on the owner's
 * listener. The listener is read from the owner at run time.
 */
package com.bbpos.command;

final class SetFlagStopRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;

    SetFlagStopRunnable(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        BBDeviceController.ReaderHandler handler = owner.listener;
        boolean flag = this.flag;
        owner.listener.onReturnUpdateCapkResult(this.flag);
    }
}
