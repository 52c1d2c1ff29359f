package com.bbpos.emvswipe;

/**
 * Hands the advice data to the listener. Posted on the main thread.
 */
final class AdviceProcessTask implements Runnable {
    private final String tlv;

    /**
     * The controller argument is not kept. run reaches the listener through the static field.
     */
    AdviceProcessTask(EmvSwipeDriver controller, String tlv) {
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestAdviceProcess(tlv);
    }
}
