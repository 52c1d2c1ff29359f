package com.bbpos.emvswipe;

/**
 * Optional callbacks a listener may add for the key-injection (onReturnData, over audio and USB),
 * key-exchange and integrity-check results of the USB link; the engine calls them only on
 * listeners that implement this.
 */
public interface ExtendedListener {
    /**
     * Takes no arguments, so no result flag or info table reaches the listener.
     */
    void onReturnData();

    void onReturnResult();

    void onReturnStatus();
}
