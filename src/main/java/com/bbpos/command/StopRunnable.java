/*
 * When run, calls onBtv4Disconnected on the owner's listener with no arguments.
 */
package com.bbpos.command;

final class StopRunnable implements Runnable {

    private BBDeviceController owner;

    StopRunnable(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.listener.onBtv4Disconnected();
    }
}
