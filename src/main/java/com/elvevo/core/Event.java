/*
 * Carries an EventType and a string-keyed payload map through the queue. The type-only constructor
 * keeps an empty map, and getPayload returns the stored map itself.
 */
package com.elvevo.core;

import java.util.HashMap;

class Event {
    private EventType type;
    private HashMap<String, Object> payload = new HashMap<String, Object>();

    public Event(EventType type) {
        this.type = type;
    }

    public Event(EventType type, HashMap<String, Object> payload) {
        this.type = type;
        this.payload = payload;
    }

    public HashMap<String, Object> getPayload() {
        return this.payload;
    }

    public EventType getType() {
        return this.type;
    }
}
