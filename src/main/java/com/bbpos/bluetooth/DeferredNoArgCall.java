/*
 * Runnable that calls onFinished on the shared listener when run.
 */
package com.bbpos.bluetooth;

final class DeferredNoArgCall implements Runnable {
    DeferredNoArgCall(WisePadController controller) {
    }

    @Override
    public final void run() {
        WisePadController.listener.onFinished();
    }
}
