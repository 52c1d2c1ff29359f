/*
 * Runnable that keeps an option type from construction; running it only reads the owner's listener
 * into a local variable and makes no call on it.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.OptionType;

import com.bbpos.app.controller.BBDeviceController.ControllerListener;

final class EventNoopTask implements Runnable
{
    private BBDeviceController owner;
    private final OptionType cb;

    EventNoopTask(BBDeviceController owner, final OptionType cb) {
        this.owner = owner;
        this.cb = cb;
    }

    @Override
    public final void run() {
        ControllerListener listener = owner.listener;
    }
}
