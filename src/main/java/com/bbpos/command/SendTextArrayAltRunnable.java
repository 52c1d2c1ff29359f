/*
 * When run, passes the stored String array to onReturnEmvLoadLog on the owner's listener, which is
 * read at run time.
 */
package com.bbpos.command;

final class SendTextArrayAltRunnable implements Runnable {

    private BBDeviceController owner;
    private final String[] texts;

    SendTextArrayAltRunnable(BBDeviceController owner, String[] ss) {
        this.owner = owner;
        this.texts = ss;
    }

    @Override
    public final void run() {
        owner.listener.onReturnEmvLoadLog(this.texts);
    }
}
