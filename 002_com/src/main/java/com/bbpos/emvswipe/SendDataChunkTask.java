package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Sends one 240-byte slice of the data to encrypt (frame 0x42: [total slices][slice number][data]);
 * the reader answers each slice and returns the encrypted data in 0x43 frames.
 */
final class SendDataChunkTask implements Runnable {
    private final EmvSwipeDriver controller;
    private final Hashtable params;
    private final byte[] chunk;
    private final int chunkLen;

    SendDataChunkTask(EmvSwipeDriver controller, Hashtable params, byte[] chunk, int chunkLen) {
        this.controller = controller;
        this.params = params;
        this.chunk = chunk;
        this.chunkLen = chunkLen;
    }

    @Override
    public final void run() {
        if (!controller.requestKsnBlocking()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write((EmvSwipeDriver.dataToSend.length + 239) / 240);
        stream.write(EmvSwipeDriver.chunkIndex + 1);
        stream.write(chunk, 0, chunkLen);
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x42, stream.toByteArray()))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            return;
        }
        EmvSwipeDriver.chunkIndex++;
    }
}
