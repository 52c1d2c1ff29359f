/*
 * Cancels PIN entry on a connected reader, either through the external device or by sending a
 * header-only command; if the send is refused, a DEVICE_BUSY error with an empty message is
 * reported.
 */
package com.bbpos.emvswipe;

final class CancelPinTask implements Runnable {

  private DeviceController controller;

  CancelPinTask(DeviceController controller) {
    this.controller = controller;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      DeviceController.externalDevice.cancelPin();
    } else {
      DeviceController.commandQueue.reset();
      boolean result = controller.sendCommand(new DeviceCommand((byte) 126,
          new byte[] { (byte) CommandCodes.HEADER }));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
