package com.ralnenor.interfaces;

/**
 * Progress of the reader's audio auto-configuration (Reader.startAutoConfigProcess).
 */
public interface CardFlightAutoConfigHandler
{
    void autoConfigProgressUpdate(int progress);

    void autoConfigFinished();

    /**
     * This takes no error, so a failed run gives the app no cause.
     */
    void autoConfigFailed();
}
