/*
 * Runnable that keeps an option type and a string from construction; running it only reads the
 * owner's listener into a local variable and makes no call on it.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.OptionType;

import com.bbpos.app.controller.BBDeviceController.ControllerListener;

final class EventHoldTask implements Runnable
{
    private BBDeviceController owner;
    private final OptionType event;
    private final String value;

    EventHoldTask(BBDeviceController owner, final OptionType event, final String value) {
        this.owner = owner;
        this.event = event;
        this.value = value;
    }

    @Override
    public final void run() {
        ControllerListener listener = owner.listener;
    }
}
