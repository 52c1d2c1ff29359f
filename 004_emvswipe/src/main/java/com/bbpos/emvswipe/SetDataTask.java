/*
 * Wraps a hex string as a single TLV entry with tag DF24 and sends it to the reader behind the
 * header byte, or passes the raw string to the external device.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SetDataTask implements Runnable {

  private final String data;
  private DeviceController controller;

  SetDataTask(DeviceController controller, String data) {
    this.controller = controller;
    this.data = data;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.setData(data);
    } else {
      if (!InputValidator.isValidHex(data)) {
        // An invalid hex string is reported straight to the listener, not through reportError, and
        // nothing is sent.
        DeviceController.listener.onError(EmvSwipeController.Error.INPUT_INVALID, "");
        return;
      }
      String remainingData = data;
      if (remainingData.length() % 2 != 0)
        remainingData = "0" + remainingData;
      // For input "ABC" the value is padded to "0ABC", which is 2 bytes, so the entry is "DF24",
      // then encodeLength(2), then "0ABC".
      remainingData = "DF24" + TlvLengthEncoder.encodeLength(remainingData.length() / 2)
          + remainingData;
      // From here on, the local data stream hides the data field; the field has already been read
      // into remainingData.
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      data.write(CommandCodes.HEADER);
      data.write(HexUtil.hexToBytes(remainingData), 0, remainingData.length() / 2);
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 108, data.toByteArray()));
      if (!result) {
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
      }
    }
  }
}
