/*
 * Contract for a card reader that consumes events, is set up from a TerminalConfiguration, reports
 * info strings, and can cancel or stop.
 */
package com.elvevo.core;

import java.util.ArrayList;

interface PaymentDevice {
    void handle(Event event);
    void stop();
    ArrayList<String> deviceInfo();
    void init(TerminalConfiguration conf);
    void cancelTransaction();
}
