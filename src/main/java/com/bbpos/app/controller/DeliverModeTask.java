/*
 * Runnable that hands the check-card mode given at construction to the owner's listener's
 * onWaitingForCard when run.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.CheckCardMode;

final class DeliverModeTask implements Runnable
{
    private BBDeviceController owner;
    private final CheckCardMode method;

    DeliverModeTask(BBDeviceController owner, final CheckCardMode method) {
        this.owner = owner;
        this.method = method;
    }

    @Override
    public final void run() {
        (owner.listener).onWaitingForCard(this.method);
    }
}
