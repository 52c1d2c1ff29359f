package com.bbpos.app.controller;

/**
 * Runnable that hands a boolean and a string together to the listener's onReturnEmvCardDataResult.
 */
final class DeliverFlagTextAltTask implements Runnable {
    private BBDeviceController owner;
    private final boolean state;
    private final String message;

    DeliverFlagTextAltTask(BBDeviceController owner, final boolean state, final String message) {
        this.owner = owner;
        this.state = state;
        this.message = message;
    }

    @Override
    public final void run() {
        (this.owner.listener).onReturnEmvCardDataResult(this.state, this.message);
    }
}
