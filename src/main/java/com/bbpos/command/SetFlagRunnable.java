/*
 * When run, passes the stored boolean to onReturnIntegrityCheckResult on the owner's listener,
 * which is read at run time.
 */
package com.bbpos.command;

final class SetFlagRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;

    SetFlagRunnable(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        owner.listener.onReturnIntegrityCheckResult(this.flag);
    }
}
