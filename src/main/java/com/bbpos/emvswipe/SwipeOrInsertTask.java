/*
 * Starts a swipe-or-insert card check after a successful firmware version request. In USB mode it
 * calls emvController.checkCard with mode SWIPE_OR_INSERT. Otherwise it sends command 122 with
 * only the command header and reports DEVICE_BUSY if sendCommand returns false.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.BBDeviceController.CardInputMode;

import java.util.Hashtable;

final class SwipeOrInsertTask implements Runnable {
    private EmvSwipeDriver controller;

    SwipeOrInsertTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            Hashtable options = new Hashtable();
            options.put("checkCardMode", CardInputMode.SWIPE_OR_INSERT);
            EmvSwipeDriver.emvController.checkCard(options);
        }
        else {
            EmvSwipeDriver.responseHandler.reset();

            // This is the header-only form of the command 122 payload, which
            // StartCheckCardWithOptionsTask extends with timeout, order ID and random number
            // bytes.
            byte[] command = new byte[] {
                    Constants.COMMAND_HEADER
            };
            if(!controller.sendCommand(new DeviceCommand((byte) 122, command))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
