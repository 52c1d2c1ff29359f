/*
 * Sends the hex value at EmvSwipeDriver.tagValues[tagIndex] to the reader as command 0x76, but
 * only after the firmware version request succeeds. Over USB it hands tagTable to
 * emvController.startCapture instead. Any other path frames the bytes behind a fixed header and
 * reports DEVICE_BUSY if the send is refused.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;
import java.io.ByteArrayOutputStream;

final class TagExchangeTask implements Runnable {
  private EmvSwipeDriver controller;

  TagExchangeTask(EmvSwipeDriver controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    if (!this.controller.requestFirmwareVersion()) {
      return;
    } else if (EmvSwipeDriver.usbMode) {
      EmvSwipeDriver.emvController.startCapture(EmvSwipeDriver.tagTable);
      return;
    } else {
      EmvSwipeDriver.responseHandler.reset();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      stream.write(Constants.FRAME_PREFIX);
      stream.write(33);
      stream.write(255);
      stream.write(0x00);
      stream.write(0x00);
      // tagIndex must point at an existing entry. The data length goes out high byte first, so 300
      // bytes is sent as 0x01 0x2C.
      byte[] data = HexUtil.hexToBytes(EmvSwipeDriver.tagValues[EmvSwipeDriver.tagIndex]);
      stream.write(data.length >> 8 & 0xFF); // length high byte
      stream.write(data.length & 0xFF); // length low byte
      stream.write(data, 0, data.length); // Data
      if (!this.controller.sendCommand(new DeviceCommand((byte) 0x76, stream.toByteArray()))) {
        this.controller.notifyError(Error.DEVICE_BUSY, "");
        return;
      }
    }
  }
}
