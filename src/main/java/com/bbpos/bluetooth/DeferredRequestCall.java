/*
 * Runnable that keeps a SessionError and a text from its constructor; its run only loads the
 * shared listener and those two values into locals.
 */
package com.bbpos.bluetooth;

final class DeferredRequestCall implements Runnable {
    private final SessionError request;
    private final String text;

    DeferredRequestCall(WisePadController controller, SessionError request, String text) {
        this.request = request;
        this.text = text;
    }

    @Override
    public final void run() {
        ReaderListener listener = WisePadController.listener;
        SessionError request = this.request;
        String text = this.text;
    }
}
