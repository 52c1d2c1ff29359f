/*
 * Runnable that, when run, passes its captured int and boolean unchanged to the shared listener's
 * onProgressChanged; the controller argument is not stored.
 */
package com.bbpos.bluetooth;

final class DeferredIntBoolCall implements Runnable {
    private final int mode;
    private final boolean enabled;

    DeferredIntBoolCall(WisePadController controller, int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        WisePadController.listener.onProgressChanged(mode, enabled);
    }
}
