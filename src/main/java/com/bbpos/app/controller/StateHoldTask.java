/*
 * Runnable that keeps a terminal state from construction; running it only reads the owner's
 * listener into a local variable and makes no call on it.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.TerminalState;

import com.bbpos.app.controller.BBDeviceController.ControllerListener;

final class StateHoldTask implements Runnable
{
    private BBDeviceController owner;
    private final TerminalState state;

    StateHoldTask(BBDeviceController owner, final TerminalState state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void run() {
        ControllerListener listener = owner.listener;
    }
}
