package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Forwards the device info table to the listener.
 */
final class DeviceInfoCallback implements Runnable {
    private final Hashtable info;

    DeviceInfoCallback(EmvSwipeControllerImpl controller, Hashtable info) {
        this.info = info;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnDeviceInfo(info);
    }
}
