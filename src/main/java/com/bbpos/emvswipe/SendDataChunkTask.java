package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Sends one 240-byte slice of the data to encrypt (frame 0x42: [total slices][slice number][data]);
 * the reader answers each slice and returns the encrypted data in 0x43 frames. Over USB the table
 * (or the data alone) goes to the facade at once.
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
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            // The facade takes the whole table at once; the app's enum values are swapped in place
            // for the facade's.
            Hashtable table = params;
            // With no table given, one is built holding only the hex form of dataToSend.
            if (table == null) {
                table = new Hashtable();
                table.put("data", HexUtil.toHexString(EmvSwipeDriver.dataToSend));
            }
            // The caller's table is changed directly. If a later key throws, the keys before it
            // are already replaced when INPUT_INVALID is reported and nothing is sent.
            try {
                if (table.containsKey("encryptionMethod")) {
                    table.put("encryptionMethod", EmvSwipeConverter.toSdkEncryptionMethod((EmvSwipeController.EncryptionMethod) table.get("encryptionMethod")));
                }
                if (table.containsKey("encryptionKeySource")) {
                    table.put("encryptionKeySource", EmvSwipeConverter.toSdkKeySource((EmvSwipeController.EncryptionKeySource) table.get("encryptionKeySource")));
                }
                if (table.containsKey("encryptionPaddingMethod")) {
                    table.put("encryptionPaddingMethod", EmvSwipeConverter.toSdkPaddingMethod((EmvSwipeController.EncryptionPaddingMethod) table.get("encryptionPaddingMethod")));
                }
                if (table.containsKey("keyUsage")) {
                    table.put("keyUsage", EmvSwipeConverter.toSdkKeyUsage((EmvSwipeController.EncryptionKeyUsage) table.get("keyUsage")));
                }
            } catch (ClassCastException e) {
                controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                return;
            }
            EmvSwipeDriver.emvController.sendDataTable(table);
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The total number of slices rounds up: for example, 500 bytes gives (500 + 239) / 240 =
        // 3. Only the low 8 bits of the count are written.
        stream.write((EmvSwipeDriver.dataToSend.length + 239) / 240);
        // Slice numbers start at 1, while chunkIndex starts at 0.
        stream.write(EmvSwipeDriver.chunkIndex + 1);
        stream.write(chunk, 0, chunkLen);
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x42, stream.toByteArray()))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            return;
        }
        // The index advances only after an accepted send, so a refused slice keeps its number.
        EmvSwipeDriver.chunkIndex++;
    }
}
