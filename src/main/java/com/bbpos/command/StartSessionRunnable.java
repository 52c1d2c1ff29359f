/*
 * Reports that a Bluetooth scan stopped. When run, it calls onBtv2ScanStopped on the owner's
 * listener if the stored session is BLUETOOTH_2. For any other session value, including null, it
 * calls onBtv4ScanStopped. The listener is read from the owner when run executes.
 */
package com.bbpos.command;

final class StartSessionRunnable implements Runnable {

    private BBDeviceController owner;
    private final BBDeviceController.SessionType session;
    private final boolean flag;

    StartSessionRunnable(BBDeviceController owner, BBDeviceController.SessionType session, boolean flag) {
        this.owner = owner;
        this.session = session;
        this.flag = flag;
    }

    @Override
    public final void run() {
        BBDeviceController.ReaderHandler handler = owner.listener;
        BBDeviceController.SessionType session = this.session;
        boolean flag = this.flag;
        { if (this.session == BBDeviceController.SessionType.BLUETOOTH_2) { owner.listener.onBtv2ScanStopped(); } else { owner.listener.onBtv4ScanStopped(); } }
    }
}
