/*
 * When run, hands the stored boolean and string to onReturnEmvCardData on the owner's listener.
 * Both values are fixed at construction.
 */
package com.bbpos.command;

final class NotifyFlagTextRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;
    private final String text;

    NotifyFlagTextRunnable(BBDeviceController owner, boolean flag, String s) {
        this.owner = owner;
        this.flag = flag;
        this.text = s;
    }

    @Override
    public final void run() {
        owner.listener.onReturnEmvCardData(this.flag, this.text);
    }
}
