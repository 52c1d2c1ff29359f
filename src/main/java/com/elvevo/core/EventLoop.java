/*
 * Polling consumer for an EventQueue. Every 100 ms it walks the owner's queue, passes each event
 * to the handlers registered for its type, then removes it. A CANCEL_TRANSACTION event, once its
 * own handlers have run, clears everything still queued and notifies the owner. Interruption ends
 * the loop: it is logged and rethrown as a RuntimeException.
 */
package com.elvevo.core;

import java.util.ArrayList;

class EventLoop implements Runnable {
    final EventQueue owner;

    EventLoop(EventQueue owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Polls instead of blocking, so a new event may wait up to about 100 ms before it
                // is handled.
                Thread.sleep(100);

                if (!owner.queue.isEmpty()) {
                    for (Event e : owner.queue) {
                        CoreLogger.getInstance().log("Controller Got event " + e.getType().toString());

                        // A type with no registered listener is dropped.
                        ArrayList<EventHandler> listeners = owner.listeners.getOrDefault(e.getType(), new ArrayList<>());
                        for (EventHandler l : listeners) {
                            CoreLogger.getInstance().log("Controller Processing event ");
                            try {
                                l.handle(e);
                            } catch (RuntimeException ex) {
                                CoreLogger.getInstance().log("Controller Listener failed " + ex);
                            }
                        }
                        // The event is removed only after all listeners ran; a listener that
                        // throws is logged and the remaining listeners still run.
                        owner.queue.remove(e);

                        // Checked after the handlers ran, so cancel handlers still see later
                        // events in the queue; the clear then drops those events without handling
                        // them.
                        if (e.getType().equals(EventType.CANCEL_TRANSACTION)) {
                            owner.queue.clear();
                            owner.notifyTransactionCancelled();
                        }
                    }
                }
            }
        }
        catch (InterruptedException ex) {
            CoreLogger.getInstance().log("Controller Exception " + ex.getMessage());
            throw new RuntimeException(ex);
        }
    }
}
