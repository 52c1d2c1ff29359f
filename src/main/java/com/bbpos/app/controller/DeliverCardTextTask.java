package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.CardEvent;

/**
 * Runnable that hands a card event and a string together to the listener's onReturnMagStripeCardNumber.
 */
final class DeliverCardTextTask implements Runnable
{
    private BBDeviceController owner;
    private final CardEvent cardType;
    private final String text;

    DeliverCardTextTask(BBDeviceController owner, final CardEvent cardType, final String text) {
        this.owner = owner;
        this.cardType = cardType;
        this.text = text;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnMagStripeCardNumber(this.cardType, this.text);
    }
}
