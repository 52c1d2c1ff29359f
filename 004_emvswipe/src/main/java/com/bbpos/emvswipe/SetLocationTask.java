/*
 * Sends a CAPK location as a single TLV entry with tag DF824A, the same tag LoadCapkTask uses for
 * the location field. External mode passes the raw string to the external device.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SetLocationTask implements Runnable {

  private final String location;
  private DeviceController controller;

  SetLocationTask(DeviceController controller, String location) {
    this.controller = controller;
    this.location = location;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.setLocation(location);
    } else {
      // Two checks run in turn. A malformed hex string goes straight to the listener with an empty
      // message. After that, the value is checked as a "location" entry of a one-key table, and a
      // failure there is reported with a message through reportError.
      if (!InputValidator.isValidHex(location)) {
        DeviceController.listener.onError(EmvSwipeController.Error.INPUT_INVALID, "");
        return;
      }
      Hashtable parameters = new Hashtable();
      parameters.put("location", location);
      if (!InputValidator.isValidHashtable(parameters)) {
        controller.reportError(EmvSwipeController.Error.INPUT_INVALID, "Invalid CAPK location");
        return;
      }
      // Pad to whole bytes, then wrap as a TLV entry
      String remainingData = location;
      if (remainingData.length() % 2 != 0)
        remainingData = "0" + remainingData;
      remainingData = "DF824A" 
          + TlvLengthEncoder.encodeLength(remainingData.length() / 2) + remainingData;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      data.write(CommandCodes.HEADER);
      // The encoded string has even length, so half its length is the exact number of bytes to
      // write; "5" becomes "05", which is 1 byte.
      data.write(HexUtil.hexToBytes(remainingData), 0, remainingData.length() / 2);
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 100, data.toByteArray()));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
