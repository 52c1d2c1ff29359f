package com.bbpos.emvswipe;

/**
 * Answers the reader's time request 0x81 with frame 0x80 and the six time bytes (yy MM dd HH mm
 * ss, each a binary number); over USB the facade sends the time.
 */
final class TerminalTimeTask implements Runnable {
    private final EmvSwipeDriver controller;
    private final String terminalTime;
    private final byte[] terminalTimeBytes;

    /**
     * terminalTime is used only over USB and in the log. terminalTimeBytes is used only in the
     * serial frame, so the caller must make both describe the same time.
     */
    TerminalTimeTask(EmvSwipeDriver controller, String terminalTime, byte[] terminalTimeBytes) {
        this.controller = controller;
        this.terminalTime = terminalTime;
        this.terminalTimeBytes = terminalTimeBytes;
    }

    @Override
    public final void run() {
        // When the version request fails nothing is sent.
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.sendStringAsync(terminalTime);
            return;
        }
        Logger.log("[EmvSwipe] [sendTerminalTime] terminalTime : " + terminalTime);
        // A failed send reports DEVICE_BUSY.
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x80, terminalTimeBytes))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
