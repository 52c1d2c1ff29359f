/*
 * Carries one event and a dispatcher, so running the task hands that event to deliverEvent
 * wherever the task is posted.
 */
package com.elvevo.core;

class QueuePushTask implements Runnable {

    final CoreEventDispatcher controller;
    Event event;

    QueuePushTask(CoreEventDispatcher controller, Event event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        controller.deliverEvent(event);
    }
}
