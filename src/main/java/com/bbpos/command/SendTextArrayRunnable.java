/*
 * When run, passes the stored String array to onReturnEmvTransactionLog on the owner's listener,
 * which is read at run time.
 */
package com.bbpos.command;

final class SendTextArrayRunnable implements Runnable {

    private BBDeviceController owner;
    private final String[] texts;

    SendTextArrayRunnable(BBDeviceController owner, String[] ss) {
        this.owner = owner;
        this.texts = ss;
    }

    @Override
    public final void run() {
        owner.listener.onReturnEmvTransactionLog(this.texts);
    }
}
