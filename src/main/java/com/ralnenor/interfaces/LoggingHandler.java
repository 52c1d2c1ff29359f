package com.ralnenor.interfaces;

/**
 * Receives each line the SDK logs (see CardFlight.setLoggingHandler).
 */
public interface LoggingHandler
{
    /**
     * Called once per logged line, with that line as the only argument.
     */
    void log(String message);
}
