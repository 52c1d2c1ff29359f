/*
 * Runs as a task that first requires a successful firmware version request, then applies the
 * enabled flag: over USB it goes straight to setLedEnabled, otherwise it sends command 0x24 with a
 * one-byte payload and reports DEVICE_BUSY when sending fails.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class FinalConfirmResultTask implements Runnable {
  private EmvSwipeDriver controller;
  private final boolean enabled;

  FinalConfirmResultTask(EmvSwipeDriver controller, boolean enabled) {
    this.controller = controller;
    this.enabled = enabled;
  }

  @Override
  public final void run() {
    // Nothing is sent unless the firmware version request succeeds.
    if (!this.controller.requestFirmwareVersion()) {
      return;
    } else if (EmvSwipeDriver.usbMode) {
      EmvSwipeDriver.emvController.setLedEnabled(this.enabled);
      return;
    } else {
      boolean success;
      // new byte[1] is zero-filled, so enabling sends payload 0x00 and disabling sends 0x01.
      if (enabled) {
        success =
            this.controller.sendCommand(new DeviceCommand((byte) 0x24, new byte[1]));

      } else {
        success =
            this.controller.sendCommand(new DeviceCommand((byte) 0x24, new byte[] { 0x01 }));
      }

      if (!success) {
        this.controller.notifyError(Error.DEVICE_BUSY, "");
      }
      return;
    }

  }
}
