/*
 * Sleeps 100 ms, then posts a null result through the handler's controller; an interrupt just ends
 * the wait early.
 */
package com.bbpos.task;

import java.util.Hashtable;

final class DelayedCallbackTask implements Runnable {
    private ResponseHandler caller;

    DelayedCallbackTask(ResponseHandler parent) {
        this.caller = parent;
    }

    public void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        caller.controller.postResult((Hashtable) null);
    }
}
