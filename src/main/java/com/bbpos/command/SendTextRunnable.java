/*
 * When run, passes the stored string to onReturnBatchData on the owner's listener, which is read
 * at run time.
 */
package com.bbpos.command;

final class SendTextRunnable implements Runnable {

    private BBDeviceController owner;
    private final String text;

    SendTextRunnable(BBDeviceController owner, String s) {
        this.owner = owner;
        this.text = s;
    }

    @Override
    public final void run() {
        owner.listener.onReturnBatchData(this.text);
    }
}
