package com.bbpos.emvswipe;

final class DeviceCheckTask implements Runnable {
    private EmvSwipeDriver controller;

    DeviceCheckTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        EmvSwipeDriver.responseHandler.clear();
        // Holding the lock from the send until wait means a notifier, which must take this lock,
        // cannot wake the thread before the wait begins.
        synchronized(EmvSwipeDriver.lock) {
            if(!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 80,
                    new byte[] { Constants.PREFIX, 0x00, (byte) 0xFA }))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
                return;
            }

            EmvSwipeDriver.commandQueue.start();

            try {
                EmvSwipeDriver.lock.wait();
            } catch(InterruptedException e) { }
        }

        // An interrupt also reaches this point, and presence is then judged only by whether a
        // firmware version was recorded.
        if (EmvSwipeDriver.firmwareVersion == null) {
            controller.notifyDeviceHere(false);
        } else {
            controller.notifyDeviceHere(true);
        }
    }
}
