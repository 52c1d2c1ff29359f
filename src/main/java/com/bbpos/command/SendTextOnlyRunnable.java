/*
 * When run, passes the stored string to onReturnEmvReport on the owner's listener, which is read
 * at run time.
 */
package com.bbpos.command;

final class SendTextOnlyRunnable implements Runnable {

    private BBDeviceController owner;
    private final String text;

    SendTextOnlyRunnable(BBDeviceController owner, String s) {
        this.owner = owner;
        this.text = s;
    }

    @Override
    public final void run() {
        owner.listener.onReturnEmvReport(this.text);
    }
}
