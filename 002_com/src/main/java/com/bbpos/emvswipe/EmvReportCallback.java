package com.bbpos.emvswipe;

/**
 * Forwards one report to the listener.
 */
final class EmvReportCallback implements Runnable {
    private final String report;

    EmvReportCallback(EmvSwipeControllerImpl controller, String report) {
        this.report = report;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnEmvReport(report);
    }
}
