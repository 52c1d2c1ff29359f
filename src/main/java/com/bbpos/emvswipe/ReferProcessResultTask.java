/*
 * Sends the outcome of a referral to the reader as command 28 with a single result byte, once the
 * firmware version request succeeds; in USB mode the command is refused with CMD_NOT_AVAILABLE
 * instead.
 */
package com.bbpos.emvswipe;

final class ReferProcessResultTask implements Runnable {
    private EmvSwipeDriver controller;

    private final EmvSwipeController.ReferralResult result;

    ReferProcessResultTask(EmvSwipeDriver controller, EmvSwipeController.ReferralResult result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public void run() {
        // Stops here when the firmware version request fails.
        if (!controller.requestFirmwareVersion()) { return; }
        if (EmvSwipeDriver.usbMode) {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
        } else {
            // APPROVED maps to 0 and DECLINED to 1; any other value, null included, keeps the
            // starting 0.
            int resultByte = 0;
            if (result == EmvSwipeController.ReferralResult.APPROVED) {
                resultByte = 0;
            } else if (result == EmvSwipeController.ReferralResult.DECLINED) {
                resultByte = 1;
            }

            if(!EmvSwipeDriver.sendCommand(new DeviceCommand(
                    (byte) 28, new byte[]{(byte) resultByte}))) {
                // A false return from sendCommand is reported as DEVICE_BUSY.
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
