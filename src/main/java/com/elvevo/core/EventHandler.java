/*
 * Base type for handlers that the event loop calls with each queued Event.
 */
package com.elvevo.core;

abstract class EventHandler {
    abstract void handle(Event event);
}
