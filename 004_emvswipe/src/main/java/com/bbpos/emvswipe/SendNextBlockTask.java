package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends the next block from blockHexList as command 118 and advances blockIndex after reading it.
 */
final class SendNextBlockTask implements Runnable {

  private DeviceController controller;

  SendNextBlockTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    DeviceController.commandQueue.reset();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // The post-increment reads the current index and then moves on; a failed send moves it back,
    // so the next call sends this block again.
    byte[] block = HexUtil.hexToBytes(DeviceController.blockHexList[(DeviceController.blockIndex++)]);
    data.write(CommandCodes.HEADER);
    data.write(27);
    data.write(255);
    data.write(0);
    data.write(0);
    // The block length is written as two bytes, big-endian, after the fixed prefix 27, 255, 0, 0.
    data.write(block.length >> 8 & 0xFF);
    data.write(block.length & 0xFF);
    data.write(block, 0, block.length);
    boolean result = controller.sendCommand(new DeviceCommand((byte) 118, data.toByteArray()));
    if (!result) {
      DeviceController.blockIndex--;
      controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
