/*
 * Sends an APDU hex string to a connected reader. The external device gets the string and length
 * in a table. Otherwise a two-byte length followed by the raw APDU bytes is sent, with no header
 * byte, unlike the other command tasks here.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SendApduTask implements Runnable {

  private final String apdu;
  private final int apduLength;
  private DeviceController controller;

  SendApduTask(DeviceController controller, String apdu, int apduLength) {
    this.controller = controller;
    this.apdu = apdu;
    this.apduLength = apduLength;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      Hashtable parameters = new Hashtable();
      parameters.put("apdu", apdu);
      parameters.put("apduLength", Integer.valueOf(apduLength));
      DeviceController.externalDevice.sendApdu(parameters);
    } else {
      // The waiting flag is cleared before sending, so it is false even if the send is then
      // refused.
      DeviceController.waitingForApdu = false;
      DeviceController.commandQueue.reset();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // The length is big-endian and comes from the caller, not from the decoded bytes; 300 is
      // written as 0x01 0x2C, and anything above 65535 loses its high bits.
      data.write((byte) (apduLength >> 8));
      data.write((byte) apduLength);
      byte[] apduBytes = HexUtil.hexToBytes(apdu);
      data.write(apduBytes, 0, apduBytes.length);
      boolean result = controller.sendCommand(new DeviceCommand((byte) 120, data.toByteArray()));
      if (!result) {
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
      }
    }
  }
}
