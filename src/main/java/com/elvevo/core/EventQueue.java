/*
 * Holds pending core events in a blocking deque, along with a map of handlers for each event type.
 * The constructor starts an EventLoop over this queue on a daemon thread, so consumption can begin
 * as soon as the queue exists, and that thread does not keep the process alive.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

/**
 * Simple event queue with event listeners added
 *
 */
class EventQueue {
    final LinkedBlockingDeque<Event> queue = new LinkedBlockingDeque<>();
    /**
     * Each entry contains list of listeners registered to particular event type
     **/
    HashMap<EventType, ArrayList<EventHandler>> listeners = new HashMap<>();
    private final Logger logger = Logger.getLogger(EventQueue.class.getName());

    public EventQueue() {
        Thread eventQueueThread = new Thread(new EventLoop(this), "EventQueue Consumer Thread");
        eventQueueThread.setDaemon(true);
        eventQueueThread.start();
    }

    public void registerListener(EventType type, EventHandler eventHandler) {
        // The list for a type is created on its first registration. Registering the same handler
        // twice adds it twice.
        if (listeners.get(type) == null) listeners.put(type, new ArrayList<>());
        listeners.get(type).add(eventHandler);
    }

    private EventHandler castListener(Object listener) {
        return (EventHandler) listener;
    }

    public void enqueue(Event event) {
        try {
            // put on this unbounded deque does not wait for space. Only an interrupt makes it
            // fail, and that is logged and rethrown unchecked.
            queue.put(event);
        } catch (InterruptedException e) {
            CoreLogger.getInstance().log("Controller Exception " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void enqueueFirst(Event event) {
        try {
            // Goes to the head of the deque, ahead of any events already waiting.
            queue.putFirst(event);
        } catch (InterruptedException e) {
            CoreLogger.getInstance().log("Controller Exception " + e.getMessage());
            throw new RuntimeException(e);
        }

    }

    /**
     * Sends the cancellation as an ERROR_DEVICE event with an "error" value, at the tail of the
     * queue.
     */
    final void notifyTransactionCancelled()
    {
        HashMap<String, Object> values = new HashMap<>();
        values.put("error", CoreDeviceError.TRANSACTION_CANCELLED);
        Event event = new Event(EventType.ERROR_DEVICE, values);
        enqueue(event);
    }

}
