/*
 * When run, passes the stored string to onReturnCapkLocation on the owner's listener, which is
 * read at run time.
 */
package com.bbpos.command;

final class SendTextAltRunnable implements Runnable {

    private BBDeviceController owner;
    private final String text;

    SendTextAltRunnable(BBDeviceController owner, String s) {
        this.owner = owner;
        this.text = s;
    }

    @Override
    public final void run() {
        owner.listener.onReturnCapkLocation(this.text);
    }
}
