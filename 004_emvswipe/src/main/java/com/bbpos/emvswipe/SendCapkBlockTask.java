/*
 * Sends one CAPK block from the shared capkHexList to the reader, selected by the static
 * capkIndex, or asks the external device to send CAPKs of the stored capkType. capkIndex is only
 * read here; the caller picks the block before this runs.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendCapkBlockTask implements Runnable {

  private DeviceController controller;

  SendCapkBlockTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;

    if (DeviceController.externalMode) {
      DeviceController.externalDevice.sendCapk(DeviceController.capkType);
    } else {
      DeviceController.commandQueue.reset();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] block = HexUtil.hexToBytes(DeviceController.capkHexList[DeviceController.capkIndex]);
      data.write(CommandCodes.HEADER);
      // The four fixed bytes come before a big-endian two-byte block length. A 300-byte block
      // gives 0x01 0x2C, and then the block bytes.
      data.write(33);
      data.write(255);
      data.write(0);
      data.write(0);
      data.write(block.length >> 8 & 0xFF);
      data.write(block.length & 0xFF);
      data.write(block, 0, block.length);
      boolean result = controller.sendCommand(new DeviceCommand((byte) 118, data.toByteArray()));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
