/*
 * Stops the reader's current operation once it is connected: in external mode the external
 * device's abort is called directly, otherwise a header-only command is sent and a refused send is
 * reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class AbortTask implements Runnable {

  private DeviceController controller;

  AbortTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.abort();
    } else {
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 96,
          new byte[] { (byte) CommandCodes.HEADER }));
      if (!result) {
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
      }
    }
  }
}
