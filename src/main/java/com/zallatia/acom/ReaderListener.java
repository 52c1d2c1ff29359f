package com.zallatia.acom;

import IDTech.MSR.XMLManager.Config;

/**
 * Interface definition for a callback to be invoked to deliver the responses received from the ACOM
 * Devices and related events.
 */
public interface ReaderListener {

    /**
     * Invoked when a flag response is received.
     * 
     * @param cancelled the cancelled flag
     */
    void onFlag(boolean cancelled);

    /**
     * Invoked when a code response is received.
     * 
     * @param triggerEvent the triggerEvent
     */
    void onCode(int triggerEvent);

    /**
     * Invoked when an XML result is received.
     * 
     * @param result the Config parsed from the xml string
     */
    void onXmlResult(Config result);

    /**
     * Invoked with a message from the reader.
     * 
     * @param message the message code
     * @param status the description of the message
     */
    void onMessage(int message, String status);

}
