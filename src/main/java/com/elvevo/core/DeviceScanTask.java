/*
 * Runnable that gets the WisePad controller with the owner as its callback and stores it on the
 * owner. It then starts a Bluetooth scan filtered by the names "WP" and "Wisepad" with a 5000
 * timeout, and requests device info.
 */
package com.elvevo.core;

import com.bbpos.wisepad.WisePadController;

class DeviceScanTask implements Runnable {
    final Nomad owner;

    DeviceScanTask(Nomad owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.wisePadController = WisePadController.getInstance(owner.context, owner);
        owner.wisePadController.scanBTv4(new String[]{"WP","Wisepad"}, 5000);
        owner.wisePadController.getDeviceInfo();
    }
}
