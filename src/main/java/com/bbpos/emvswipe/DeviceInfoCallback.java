/*
 * Passes a device info table, captured when the callback is built, to the static listener in
 * EmvSwipeDriver when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class DeviceInfoCallback implements Runnable {
    private final Hashtable info;

    DeviceInfoCallback(EmvSwipeDriver controller, Hashtable info) {
        this.info = info;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnDeviceInfo(info);
    }
}
