package com.bbpos.app.controller;

/**
 * The serial link's state on the controller side, and the hex text of logged bytes.
 */
final class SerialManager {
    private final BBDeviceController owner;
    boolean active = false;

    SerialManager(BBDeviceController owner) {
        this.owner = owner;
    }

    void start() {
        active = true;
    }

    /** Ends the serial link: the controller reports the end once. */
    void stop() {
        if (active) {
            active = false;
            owner.onSerialDisconnected();
        }
    }

    static String toHexString(byte[] data) {
        return HexUtil.toHexString(data);
    }
}
