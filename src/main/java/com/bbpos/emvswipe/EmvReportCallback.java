/*
 * Stores a report string at construction and hands it to the static driver listener each time it
 * runs.
 */
package com.bbpos.emvswipe;

/**
 * Forwards one report to the listener.
 */
final class EmvReportCallback implements Runnable {
    private final String report;

    EmvReportCallback(EmvSwipeDriver controller, String report) {
        this.report = report;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnEmvReport(report);
    }
}
