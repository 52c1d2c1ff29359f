package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Runnable that sends the next stored configuration chunk. The chunks array must be non-null, and
 * chunkIndex must be in range.
 */
final class EmvSwipeDriver$110 implements Runnable {
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$110(EmvSwipeDriver this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        EmvSwipeDriver.commandBuilder.reset();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Send the next pending chunk and advance the position
        byte[] chunkData = HexUtil.hexToBytes(EmvSwipeDriver.chunks[EmvSwipeDriver.chunkIndex]);
        // The index moves forward before the send and moves back if the send fails, so this
        // chunk is sent again on the next run.
        EmvSwipeDriver.chunkIndex = EmvSwipeDriver.chunkIndex + 1;

        baos.write(ProtocolConstants.COMMAND_PREFIX);
        baos.write(0x1b);
        baos.write(0xff);
        baos.write(0x00);
        baos.write(0x00);
        baos.write((chunkData.length >> 8) & 0xff);
        baos.write(chunkData.length & 0xff);
        baos.write(chunkData, 0, chunkData.length);

        CommandFrame frame = new CommandFrame((byte) 0x76, baos.toByteArray());
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            EmvSwipeDriver.chunkIndex = EmvSwipeDriver.chunkIndex - 1;
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
