package com.elvevo.core;

import com.bbpos.emvswipe.EmvSwipeController;

import java.util.Hashtable;

/**
 * Runs after the chip-card swipe is refused, or a chip could not be read, starting a new
 * swipe-or-insert check with a 120 second timeout.
 */
class CheckCardTask implements Runnable {

    final WalkerEventListener controllerListener;

    CheckCardTask(WalkerEventListener listener) {
        this.controllerListener = listener;
    }

    @Override
    public void run() {
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("checkCardTimeout", "120");
        params.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
        controllerListener.walker.emvController.checkCard(params);
    }
}
