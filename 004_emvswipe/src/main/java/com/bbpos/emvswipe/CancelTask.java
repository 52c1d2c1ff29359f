/*
 * Cancels the reader's pending request when connected: external mode delegates to the external
 * device, and otherwise a header-only command goes out, with DEVICE_BUSY reported if sendCommand
 * returns false.
 */
package com.bbpos.emvswipe;

final class CancelTask implements Runnable {

  private DeviceController controller;

  CancelTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.cancel();
    } else {
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 106,
          new byte[] { (byte) CommandCodes.HEADER }));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
