package com.bbpos.emvswipe;

/**
 * The engine's log, written through DebugLog; each controller start opens a new session in it.
 */
final class Logger {
    /**
     * Counts init calls since the class loaded. The first session is 1.
     */
    private static int session = 0;

    private Logger() {
    }

    static void init() {
        session++;
        DebugLog.log("[EmvSwipe] session " + session + " started");
    }

    static void log(String line) {
        DebugLog.log(line);
    }
}
