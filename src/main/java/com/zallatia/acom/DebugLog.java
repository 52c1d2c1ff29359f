package com.zallatia.acom;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logger that writes each message to Android's log under the tag "UMSDK" and, while a file
 * writer is open, also appends a timestamped line to that file. Every public method holds the
 * class lock and funnels into log(), so only one thread at a time uses the shared SimpleDateFormat
 * and writer. Only info() honours the enabled flag; warnings and errors are always logged. close()
 * releases the writer and clears the file fields.
 */
public class DebugLog {

    private static boolean enabled = false;

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
            Locale.US);

    private static File logFile = null;
    private static String logPath = null;
    private static File currentFile = null;
    /**
     * Indexed by Android log priority; the static block fills only the INFO, WARN and ERROR slots.
     */
    private static final String[] levelTags = new String[10];
    private static PrintWriter writer = null;

    public static synchronized void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

    public static synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
            logFile = null;
            logPath = null;
            currentFile = null;
        }
    }

    public static synchronized void info(String tag, String msg) {
        if (enabled) {
            log(tag, msg, null, Log.INFO);
        }
    }

    public static synchronized void warning(String tag, String msg) {
        log(tag, msg, null, Log.WARN);
    }

    public static synchronized void error(String tag, String msg) {
        log(tag, msg, null, Log.ERROR);
    }

    public static synchronized void warnWithCause(String tag, String msg, Throwable e) {
        log(tag, msg, e, Log.WARN);
    }

    private static void log(String tag, String msg, Throwable e, int level) {
        if (e == null) {
            Log.println(level, "UMSDK", tag + ": " + msg);
        } else {
            Log.println(level, "UMSDK", tag + ": " + msg + "\n" + Log.getStackTraceString(e));
        }

        // Log to file
        if (writer != null) {
            // A line reads time, level tag, " |", tag, "| ", message, e.g. "<time> W |Net|
            // timeout", followed by any stack trace.
            writer.append(timeFormat.format(new Date()));
            writer.append(levelTags[level]);
            writer.append(" |");
            writer.append(tag);
            writer.append("| ");
            writer.append(msg);
            writer.append("\n");
            if (e != null) {
                e.printStackTrace(writer);
            }
            writer.flush();
        }
    }

    static {
        levelTags[Log.INFO] = " I";
        levelTags[Log.WARN] = " W";
        levelTags[Log.ERROR] = " E";
    }

}
