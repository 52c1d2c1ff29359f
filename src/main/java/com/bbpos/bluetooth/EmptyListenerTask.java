/*
 * Runnable whose run only reads the shared WisePadController listener into a local.
 */
package com.bbpos.bluetooth;

final class EmptyListenerTask implements Runnable {
    EmptyListenerTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        ReaderListener listener = WisePadController.listener;
    }
}
