/*
 * When run, passes the stored string to onRequestOnlineProcess on the owner's listener, which is
 * read at run time.
 */
package com.bbpos.command;

final class SendTextFormRunnable implements Runnable {

    private BBDeviceController owner;
    private final String text;

    SendTextFormRunnable(BBDeviceController owner, String s) {
        this.owner = owner;
        this.text = s;
    }

    @Override
    public final void run() {
        owner.listener.onRequestOnlineProcess(this.text);
    }
}
