/*
 * Passes a raw, untyped list captured at construction to the static listener in EmvSwipeDriver as
 * the CAPK list.
 */
package com.bbpos.emvswipe;

import java.util.List;

final class CapkListCallback implements Runnable {
    private final List list;

    CapkListCallback(EmvSwipeDriver controller, List list) {
        this.list = list;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnCAPKList(list);
    }
}
