/*
 * Runs only after requestFirmwareVersion succeeds. In USB mode it calls emvController.stopScan and
 * sends nothing. Otherwise it resets the response handler, sends command 8, and reports
 * DEVICE_BUSY if sendCommand returns false.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

/**
 * Asks for the device information (command 8), carrying only the frame prefix.
 */
final class GetDeviceInfoTask implements Runnable {
  private EmvSwipeDriver controller;

  GetDeviceInfoTask(EmvSwipeDriver controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    if (!this.controller.requestFirmwareVersion()) {
      return;
    } else if (EmvSwipeDriver.usbMode) {
      EmvSwipeDriver.emvController.stopScan();
      return;
    } else {
      EmvSwipeDriver.responseHandler.reset();
      if (!this.controller.sendCommand(new DeviceCommand((byte) 8, new byte[] { Constants.FRAME_PREFIX }))) {
        this.controller.notifyError(Error.DEVICE_BUSY, "");
        return;
      }
    }
  }
}
