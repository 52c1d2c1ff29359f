/*
 * Stops card checking on a connected reader, through the external device's stopCheck or by sending
 * a header-only command; if sendCommand returns false, DEVICE_BUSY is reported with an empty
 * message.
 */
package com.bbpos.emvswipe;

final class StopCheckTask implements Runnable {

  private DeviceController controller;

  StopCheckTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.stopCheck();
    } else {
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 8,
          new byte[] { (byte) CommandCodes.HEADER }));
      if (!result) {
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
      }
    }
  }
}
