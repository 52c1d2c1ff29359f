package com.bbpos.app.controller;

/**
 * Runnable that hands a boolean and a string together to the listener's onReturnEmvCardBalance.
 */
final class DeliverFlagTextTask implements Runnable {
    private BBDeviceController owner;
    private final boolean flag;
    private final String text;

    DeliverFlagTextTask(BBDeviceController owner, final boolean flag, final String text) {
        this.owner = owner;
        this.flag = flag;
        this.text = text;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnEmvCardBalance(this.flag, this.text);
    }
}
