/*
 * Sends a PIN and PAN to the reader in one command, either as named entries in a table for the
 * external device or as zero-padded binary blocks behind the header byte. The two length bytes
 * come from the caller and are written as given, not computed from the strings.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EncryptPinTask implements Runnable {

  private final String pin;
  private final String pan;
  private final int panLength;
  private final int pinLength;
  private DeviceController controller;

  EncryptPinTask(DeviceController controller, String pin, String pan, int panLength, int pinLength) {
    this.controller = controller;
    this.pin = pin;
    this.pan = pan;
    this.panLength = panLength;
    this.pinLength = pinLength;
  }

  public final void run() {
    if (!controller.isConnected())
      return;

    if (DeviceController.externalMode) {
      Hashtable parameters = new Hashtable();
      parameters.put("pin", pin);
      parameters.put("pan", pan);
      DeviceController.externalDevice.encryptPin(parameters);
    } else {
      String panString = pan;
      String pinString = pin;
      // The PAN is right-padded with '0' to 20 hex digits, which is 10 bytes; a longer PAN is not
      // cut. For example, "4111" becomes "4111" followed by sixteen zeros.
      while (panString.length() < 20) {
        panString = panString + "0";
      }
      // The PIN is right-padded to 12 hex digits, which is 6 bytes, so "1234" becomes
      // "123400000000"; within these limits the payload is 1 + 1 + 10 + 1 + 6 = 19 bytes.
      while (pinString.length() < 12) {
        pinString = pinString + "0";
      }
      byte[] panData = HexUtil.hexToBytes(panString);
      byte[] pinData = HexUtil.hexToBytes(pinString);
      DeviceController.commandQueue.reset();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      data.write(CommandCodes.HEADER);
      data.write(panLength);
      data.write(panData, 0, panData.length);
      data.write(pinLength);
      data.write(pinData, 0, pinData.length);
      boolean result = controller.sendCommand(new DeviceCommand((byte) 64, data.toByteArray()));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
