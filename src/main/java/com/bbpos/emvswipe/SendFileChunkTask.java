package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends one 240-byte slice of a CAPK record (frame 0x68: [total slices][slice number][data]); the
 * reader's status for 0x68 triggers the next slice, and 0x69 reports the update.
 */
final class SendFileChunkTask implements Runnable {
    private final EmvSwipeDriver controller;
    private final byte[] chunk;
    private final int chunkLen;

    SendFileChunkTask(EmvSwipeDriver controller, byte[] chunk, int chunkLen) {
        this.controller = controller;
        this.chunk = chunk;
        this.chunkLen = chunkLen;
    }

    @Override
    public final void run() {
        // Unlike the data-chunk task, there is no firmware check and no USB branch.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The slice count rounds up from pendingData: 481 bytes gives 3 slices.
        stream.write((EmvSwipeDriver.pendingData.length + 239) / 240);
        stream.write(EmvSwipeDriver.chunkIndex + 1);
        stream.write(chunk, 0, chunkLen);
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x68, stream.toByteArray()))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            return;
        }
        // The index advances only after an accepted send.
        EmvSwipeDriver.chunkIndex++;
    }
}
