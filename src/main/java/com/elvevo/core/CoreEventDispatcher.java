/*
 * Defers each handled event onto an Android Handler as a queued task, and passes non-null
 * delivered events to the base handling, logging null ones.
 */
package com.elvevo.core;

import android.os.Handler;

 class CoreEventDispatcher extends ListenerHandler {
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs
     * this dispatcher.
     */
    private final Handler handler = new Handler();

    CoreEventDispatcher(CoreAPIListener listener) {
        super(listener);
    }

    @Override
    void handle(Event event) {
        handler.post(new QueuePushTask(this, event));
    }

    final void deliverEvent(Event event) {
        if (event != null) {
            super.handle(event);
        } else {
            CoreLogger.getInstance().log("event = null ");
        }
    }
}
