/*
 * Runnable that sends one upload chunk as command 104. The payload is the device mode code, the
 * total chunk count, the incremented chunk index and the chunk bytes, handed to the controller's
 * sendCommand. While a session is active it reports CMD_NOT_AVAILABLE and sends nothing, and a
 * refusal from sendCommand is reported as DEVICE_BUSY. The chunk index is shared static state, so
 * each run advances it before writing it: starting from 0, the first chunk goes out as 1.
 */
package com.bbpos.bluetooth;

import java.io.ByteArrayOutputStream;

final class SendBytesTask
  implements Runnable
{
    private WisePadController manager;
    private final byte[] data;
    private final int dataLength;

    SendBytesTask( WisePadController bluetoothManager, byte[] bytes, int length )
    {
        manager = bluetoothManager;
        data = bytes;
        dataLength = length;
    }

    public final void run()
    {
        if (WisePadController.sessionActive)
        {
            manager.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(WisePadController.deviceModeCode);
        // Total chunk count at the link's chunk size. For example, 500 upload bytes in chunks of 240
        // give ceil(500 / 240.0) = 3.
        stream.write((int)Math.ceil(WisePadController.getUploadData().length / (double) WisePadController.chunkSize));
        WisePadController.chunkIndex = WisePadController.chunkIndex + 1;
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a count or index above
        // 255 wraps.
        stream.write(WisePadController.chunkIndex);
        stream.write(data, 0, dataLength);
        WisePadController.packetQueue.resetLastTag();
        boolean sent = manager.sendCommand(new Command((byte)104, stream.toByteArray()));
        if (!sent)
        {
            manager.onError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
