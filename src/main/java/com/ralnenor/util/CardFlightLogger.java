package com.ralnenor.util;

import android.util.Log;

import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.models.CardFlight;

/**
 * The SDK's log: writes to the Android log while CardFlight.logging is on and hands each line to
 * the app's LoggingHandler, if one is set.
 */
public final class CardFlightLogger
{
    private static final String TAG = "CardFlight";
    private static LoggingHandler loggingHandler;

    private CardFlightLogger()
    {
    }

    /**
     * A null handler stops forwarding, while lines still reach the Android log.
     */
    public static void setLoggingHandler(final LoggingHandler handler)
    {
        loggingHandler = handler;
    }

    /**
     * log and logDebug both write at DEBUG priority.
     */
    public static void log(final String message)
    {
        write(Log.DEBUG, message);
    }

    public static void logDebug(final String message)
    {
        write(Log.DEBUG, message);
    }

    public static void logInfo(final String message)
    {
        write(Log.INFO, message);
    }

    public static void logDetail(final String message)
    {
        write(Log.VERBOSE, message);
    }

    private static void write(final int priority, final String message)
    {
        // With logging off nothing is written, and the handler gets nothing either.
        if (!CardFlight.logging)
        {
            return;
        }
        // String.valueOf turns a null message into the text "null".
        Log.println(priority, TAG, String.valueOf(message));
        if (loggingHandler != null)
        {
            loggingHandler.log(String.valueOf(message));
        }
    }
}
