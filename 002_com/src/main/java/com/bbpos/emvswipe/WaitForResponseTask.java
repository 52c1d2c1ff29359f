package com.bbpos.emvswipe;

final class WaitForResponseTask implements Runnable {
    private EmvSwipeControllerImpl controller;

    WaitForResponseTask(EmvSwipeControllerImpl controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Clears stale bytes before the probe, so the reply read afterwards belongs to it.
        EmvSwipeControllerImpl.responseHandler.clear();
        if(!EmvSwipeControllerImpl.sendCommand(new DeviceCommand((byte) 80,
                new byte[] { Constants.PREFIX, 0x00, (byte) 0xFA }))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            return;
        }

        // The command queue is started only after the probe has been sent.
        EmvSwipeControllerImpl.commandQueue.start();

        synchronized(EmvSwipeControllerImpl.lock) {
            try {
                // Blocks until another thread notifies the lock; an interrupt ends the wait too,
                // without any retry.
                EmvSwipeControllerImpl.lock.wait();
            } catch(InterruptedException e) { }
        }

        // Presence is judged only by whether key data was filled in during the wait.
        if (EmvSwipeControllerImpl.keyData == null) {
            controller.notifyDeviceHere(false);
        } else {
            controller.notifyDeviceHere(true);
        }
    }
}
