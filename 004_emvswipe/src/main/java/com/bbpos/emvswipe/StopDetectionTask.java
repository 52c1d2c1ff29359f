/*
 * Stops detection on a connected reader, either by calling the external device's stopDetection or
 * by sending a header-only command, and reports DEVICE_BUSY with an empty message when the send is
 * refused.
 */
package com.bbpos.emvswipe;

final class StopDetectionTask implements Runnable {

  private DeviceController controller;

  StopDetectionTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.stopDetection();
    } else {
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 40,
          new byte[] { (byte) CommandCodes.HEADER }));
      if (!result) {
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
      }
    }
  }
}
