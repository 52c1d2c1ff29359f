/*
 * When run, hands the stored boolean and string to onReturnEmvCardBalance on the owner's listener.
 * Both are captured at construction.
 */
package com.bbpos.command;

final class SendFlagTextRunnable implements Runnable {

    private BBDeviceController owner;
    private final boolean flag;
    private final String text;

    SendFlagTextRunnable(BBDeviceController owner, boolean flag, String s) {
        this.owner = owner;
        this.flag = flag;
        this.text = s;
    }

    @Override
    public final void run() {
        owner.listener.onReturnEmvCardBalance(this.flag, this.text);
    }
}
