package com.bbpos.emvswipe;

final class CancelOperationTask implements Runnable {
    private EmvSwipeControllerImpl controller;

    CancelOperationTask(EmvSwipeControllerImpl controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Cancels nothing when the key-serial request fails.
        if (!controller.requestKsnBlocking()) { return; }
        if (EmvSwipeControllerImpl.usbMode) {
            EmvSwipeControllerImpl.emvController.cancelOperation();
        } else {
            // The single byte 0xFE is the whole payload of this non-USB cancel command.
            if(!EmvSwipeControllerImpl.sendCommand(new DeviceCommand((byte) 10,
                    new byte[]{(byte) 0xFE}))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
