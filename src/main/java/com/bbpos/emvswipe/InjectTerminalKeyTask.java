package com.bbpos.emvswipe;

/**
 * Loads a terminal key (hex) into the reader: over audio frame 0x30 with the key bytes, answered
 * by 0x31 [00 loaded, else not]; over USB through the facade. The result is the engine's key
 * injection result (notifyInjectMasterKeyResult).
 */
final class InjectTerminalKeyTask implements Runnable {
    private final EmvSwipeDriver controller;
    private final String keyHex;

    InjectTerminalKeyTask(EmvSwipeDriver controller, String keyHex) {
        this.controller = controller;
        this.keyHex = keyHex;
    }

    @Override
    public final void run() {
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        // USB mode skips the input check and passes the key to the facade as given.
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.injectTerminalKey(keyHex);
            return;
        }
        // Null and empty are tested first, so isHex never sees them.
        if (keyHex == null || keyHex.length() == 0 || !EmvSwipeConverter.isHex(keyHex)) {
            controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
            return;
        }
        EmvSwipeDriver.responseHandler.reset();
        // The raw key bytes are sent with no length or tag, so "0A1B" sends 0A 1B.
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x30, HexUtil.hexToBytes(keyHex)))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
