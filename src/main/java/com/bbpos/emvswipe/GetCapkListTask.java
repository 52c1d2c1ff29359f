/*
 * Runs only after requestFirmwareVersion succeeds. In USB mode it calls emvController.startSleep
 * and sends nothing. Otherwise it resets the response handler, sends the command, and reports
 * DEVICE_BUSY if sendCommand returns false.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

/**
 * Asks for the CAPK list (command 0x60), carrying only the frame prefix.
 */
final class GetCapkListTask implements Runnable {
  private EmvSwipeDriver controller;

  GetCapkListTask(EmvSwipeDriver controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    if (!this.controller.requestFirmwareVersion()) {
      return;
    } else if (EmvSwipeDriver.usbMode) {
      EmvSwipeDriver.emvController.startSleep();
      return;
    } else {
      EmvSwipeDriver.responseHandler.reset();
      if (!this.controller.sendCommand(new DeviceCommand((byte) 0x60, new byte[] { Constants.FRAME_PREFIX}))) {
        this.controller.notifyError(Error.DEVICE_BUSY, "");
        return;
      }
    }
  }
}
