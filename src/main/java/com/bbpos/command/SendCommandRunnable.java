/*
 * When run, passes the stored CapkRecord to onReturnCapkDetail on the owner's listener, which is
 * read at run time.
 */
package com.bbpos.command;

final class SendCommandRunnable implements Runnable {

    private BBDeviceController owner;
    private final CapkRecord command;

    SendCommandRunnable(BBDeviceController owner, CapkRecord command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public final void run() {
        owner.listener.onReturnCapkDetail(this.command);
    }
}
