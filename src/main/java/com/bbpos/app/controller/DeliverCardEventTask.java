/*
 * Runnable that hands the card event and string table given at construction together to the
 * owner's listener's onReturnCheckCardResult when run, with no checks or changes on the way.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.CardEvent;

import java.util.Hashtable;

final class DeliverCardEventTask implements Runnable
{
    private BBDeviceController owner;
    private final CardEvent cardType;
    private final Hashtable<String, String> data;

    DeliverCardEventTask(BBDeviceController owner, final CardEvent cardType, final Hashtable<String, String> data) {
        this.owner = owner;
        this.cardType = cardType;
        this.data = data;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnCheckCardResult(this.cardType, this.data);
    }
}
