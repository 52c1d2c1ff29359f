/*
 * Sends two hex values with their tag bytes to the reader in one command, or passes the caller's
 * parameter table to the external device instead. The device payload is the header byte, then
 * first tag, first data, second tag, second data, with no length bytes between them.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EncryptDataTask implements Runnable {

  private final Hashtable values;
  private final String firstHex;
  private final String secondHex;
  private final int firstTag;
  private final int secondTag;
  private DeviceController controller;

  EncryptDataTask(DeviceController controller, Hashtable values, String firstHex,
      String secondHex, int firstTag, int secondTag) {
    this.controller = controller;
    this.values = values;
    this.firstHex = firstHex;
    this.secondHex = secondHex;
    this.firstTag = firstTag;
    this.secondTag = secondTag;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      // In external mode only the values table is used; the hex strings and tags are ignored.
      DeviceController.externalDevice.encryptPin(values);
    } else {
      byte[] firstData = HexUtil.hexToBytes(firstHex);
      byte[] secondData = HexUtil.hexToBytes(secondHex);
      DeviceController.commandQueue.reset();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      data.write(CommandCodes.HEADER);
      // write(int) keeps only the low eight bits, so a tag of 0x1A5 would go out as 0xA5.
      data.write(firstTag);
      data.write(firstData, 0, firstData.length);
      data.write(secondTag);
      data.write(secondData, 0, secondData.length);
      boolean result = controller.sendCommand(new DeviceCommand((byte) 64, data.toByteArray()));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
