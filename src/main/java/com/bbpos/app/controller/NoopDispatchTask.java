/*
 * Runnable that keeps its owner; running it only reads the owner's listener into a local variable
 * and makes no call on it.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.ControllerListener;

final class NoopDispatchTask implements Runnable {
    private BBDeviceController owner;

    NoopDispatchTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        ControllerListener listener = this.owner.listener;
    }
}
