/*
 * Runnable that keeps a raw list from construction; running it only reads the owner's listener
 * into a local variable and makes no call on it.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.ControllerListener;

import java.util.List;

final class ListHoldTask implements Runnable
{
    private BBDeviceController owner;
    private final List items;

    ListHoldTask(BBDeviceController owner, final List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        ControllerListener listener = owner.listener;
    }
}
