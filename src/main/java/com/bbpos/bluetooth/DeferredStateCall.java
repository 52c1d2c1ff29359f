/*
 * Runnable that, when run, hands its captured BatteryLevel to the shared listener's
 * onBatteryLevelChanged.
 */
package com.bbpos.bluetooth;

final class DeferredStateCall implements Runnable {
    private final BatteryLevel state;

    DeferredStateCall(WisePadController controller, BatteryLevel state) {
        this.state = state;
    }

    @Override
    public final void run() {
        WisePadController.listener.onBatteryLevelChanged(state);
    }
}
