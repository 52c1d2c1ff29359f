/*
 * Starts card detection on a connected reader, either by passing a parameter table to the external
 * device or by sending a header-only command and reporting DEVICE_BUSY on a refused send.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class CheckCardTask implements Runnable {

  private DeviceController controller;

  CheckCardTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      Hashtable parameters = new Hashtable();
      // The external path always requests swipe-or-insert detection; the device-side command
      // carries no mode at all, only the header byte.
      parameters.put("checkCardMode", com.bbpos.device.enums.CheckCardMode.SWIPE_OR_INSERT);
      DeviceController.externalDevice.checkCard(parameters);
    } else {
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 122,
          new byte[] { (byte) CommandCodes.HEADER }));
      if (!result) {
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
      }
    }
  }
}
