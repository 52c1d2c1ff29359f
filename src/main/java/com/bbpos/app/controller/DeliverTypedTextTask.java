package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.SecurityEvent;

/**
 * Runnable that hands a security event and a string together to the listener's onReturnPhoneNumber.
 */
final class DeliverTypedTextTask implements Runnable
{
    private BBDeviceController owner;
    private final SecurityEvent callback;
    private final String text;

    DeliverTypedTextTask(BBDeviceController owner, final SecurityEvent callback, final String text) {
        this.owner = owner;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnPhoneNumber(this.callback, this.text);
    }
}
