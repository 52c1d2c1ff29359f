/*
 * Keeps a reference to the report table and passes that same table to EmvSwipeDriver's static
 * listener when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Forwards the report table to the listener.
 */
final class EmvReportListCallback implements Runnable {
    private final Hashtable reports;

    EmvReportListCallback(EmvSwipeDriver controller, Hashtable reports) {
        this.reports = reports;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnEmvReportList(reports);
    }
}
