/*
 * Sets an AID on the reader from a parameter table that holds "rid" and "index" strings. In
 * external mode the table goes to the external device unchanged. Otherwise both keys must be
 * present and pass isValidHashtable; each key is then left-padded to whole bytes and sent as a TLV
 * pair, index first and then rid, behind the header byte.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SetAidTask implements Runnable {

  private final Hashtable parameters;
  private DeviceController controller;

  SetAidTask(DeviceController controller, Hashtable parameters) {
    this.controller = controller;
    this.parameters = parameters;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.setAid(parameters);
    } else {
      String rid = (String) parameters.get("rid");
      String index = (String) parameters.get("index");
      // A missing key is reported with an empty message before full validation runs, so
      // isValidHashtable never sees a table without these keys.
      if ((rid == null) || (index == null)) {
        controller.reportError(EmvSwipeController.Error.INPUT_INVALID, "");
        return;
      }
      if (!InputValidator.isValidHashtable(parameters)) {
        controller.reportError(EmvSwipeController.Error.INPUT_INVALID, "Invalid input");
        return;
      }
      String remainingData = "";
      // A leading '0' keeps the byte value the same, so index "3" becomes "03", encoded as "9F22",
      // then encodeLength(1), then "03".
      if (index.length() % 2 != 0)
        index = "0" + index;
      remainingData = remainingData + "9F22"
          + TlvLengthEncoder.encodeLength(index.length() / 2) + index;

      if (rid.length() % 2 != 0)
        rid = "0" + rid;
      remainingData = remainingData + "DF824B"
          + TlvLengthEncoder.encodeLength(rid.length() / 2) + rid;

      ByteArrayOutputStream data = new ByteArrayOutputStream();
      data.write(CommandCodes.HEADER);
      // Since remainingData always has even length here, half its character count equals the
      // number of decoded bytes.
      data.write(HexUtil.hexToBytes(remainingData), 0, remainingData.length() / 2);
      // The queue is reset only after the payload is built, so a validation failure above leaves
      // it untouched.
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 102, data.toByteArray()));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
