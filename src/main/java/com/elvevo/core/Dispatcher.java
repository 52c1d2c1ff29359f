/*
 * Process-wide hub that wraps values into Events and hands them to the EventQueue given through
 * setController, which must happen before any send method is used. Keyed and map payloads go
 * through enqueue, while payload-less events go through enqueueFirst. It also finds a CoreMessage
 * or CoreDeviceError constant from a name, and classifies a card number by its first six digits.
 */
package com.elvevo.core;

import java.util.HashMap;

class Dispatcher {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static Dispatcher instance = null;
    /**
     * Null until setController runs; every send method dereferences it, so sending earlier throws
     * NullPointerException.
     */
    private EventQueue controller;

    static Dispatcher getInstance() {
        if(instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    void setController(EventQueue controller) {
        this.controller = controller;
    }

    /**
     * Returns the constant of sample's enum type whose name matches name ignoring case, or null for
     * no match or an unsupported type.
     */
    Object findEnumByName(Object sample, String name) {
        // sample only selects which enum is searched; its own value is ignored, and the first
        // constant whose name matches case-insensitively is returned.
        if (sample instanceof CoreMessage) {
            for (CoreMessage m : CoreMessage.values()) {
                if (m.name().equalsIgnoreCase(name)) {
                    return m;
                }
            }
        }
        else if (sample instanceof CoreDeviceError) {
            for (CoreDeviceError m : CoreDeviceError.values()) {
                if (m.name().equalsIgnoreCase(name)) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Builds a one-entry payload, as ServerConnector does with key url for LOGIN_URL_RETRIEVED.
     */
    void sendEventWithValue(EventType t, String key, Object value) {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put(key, value);
        Event e = new Event(t, payload);
        controller.enqueue(e);
    }

    /**
     * The caller's map itself becomes the payload, so later changes to it are visible through the
     * event.
     */
    void sendEventWithMap(EventType t, HashMap<String, Object> payload) {
        Event e = new Event(t, payload);
        controller.enqueue(e);
    }

    /**
     * Unlike the two methods above, this uses enqueueFirst rather than enqueue.
     */
    void sendEvent(EventType t) {
        Event e = new Event(t);
        controller.enqueueFirst(e);
    }

    /**
     * Tests run in order and the first match wins, so earlier brands take precedence where ranges
     * overlap, and anything unmatched is VISA. Example: 622500 is not 6011 or 65 but lies in
     * 622126–622925, so it is DISCOVER and never reaches UNIONPAY; 531234 passes every earlier
     * test and its two-digit prefix 53 makes it MASTERCARD. pan needs at least six characters or
     * substring throws, and any non-digit that parsePrefix reads throws NumberFormatException.
     */
    public String detectCardBrand(String pan) {
        String prefix = pan.substring(0, 6);

        if (prefix.startsWith("34") || prefix.startsWith("37")) {
            return "AMEX";
        }

        if (prefix.startsWith("6011") || prefix.startsWith("65") ||
                (parsePrefix(prefix, 6) >= 622126 && parsePrefix(prefix, 6) <= 622925) ||
                (parsePrefix(prefix, 3) >= 644 && parsePrefix(prefix, 3) <= 649)) {
            return "DISCOVER";
        }

        if (prefix.startsWith("4903") || prefix.startsWith("4905") ||
                prefix.startsWith("4911") || prefix.startsWith("4936") ||
                prefix.startsWith("564182") ||
                prefix.startsWith("633110") ||
                prefix.startsWith("6333") ||
                prefix.startsWith("6759")) {
            return "SWITCH";
        }

        if (prefix.startsWith("6304") ||
                prefix.startsWith("6706") ||
                prefix.startsWith("6771") ||
                prefix.startsWith("6709")) {
            return "LASER";
        }

        if (prefix.startsWith("6334") || prefix.startsWith("6767")) {
            return "SOLO";
        }

        if (parsePrefix(prefix, 4) >= 3528 && parsePrefix(prefix, 4) <= 3589) {
            return "JCB";
        }

        if ((parsePrefix(prefix, 4) >= 2221 && parsePrefix(prefix, 4) <= 2720) ||
                (parsePrefix(prefix, 2) >= 51 && parsePrefix(prefix, 2) <= 55)) {
            return "MASTERCARD";
        }

        if (prefix.startsWith("2014") ||
                prefix.startsWith("2149") ||
                prefix.startsWith("309") ||
                prefix.startsWith("36") ||
                prefix.startsWith("38") ||
                prefix.startsWith("39") ||
                prefix.startsWith("54") ||
                prefix.startsWith("55") ||
                (parsePrefix(prefix, 3) >= 300 && parsePrefix(prefix, 3) <= 305)) {
            return "DINERS";
        }

        if (prefix.startsWith("62")) {
            return "UNIONPAY";
        }

        if (prefix.startsWith("50") ||
                (parsePrefix(prefix, 2) >= 56 && parsePrefix(prefix, 2) <= 69)) {
            return "MAESTRO";
        }

        // Reached by any prefix not caught above, including numbers starting with 4.
        return "VISA";
    }

    /**
     * Reads the first len characters as a decimal int; len is at most 6 here, so the value always
     * fits in an int.
     */
    private int parsePrefix(String digits, int len) {
        return Integer.parseInt(digits.substring(0, len));
    }
}
