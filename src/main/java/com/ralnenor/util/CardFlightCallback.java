package com.ralnenor.util;

/**
 * Work a CardFlightTimer runs when it fires.
 */
public interface CardFlightCallback
{
    /**
     * Called on the main thread, since CardFlightTimer posts to the main looper.
     */
    void run();
}
