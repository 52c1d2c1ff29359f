/*
 * Debug messages go to Android's log under the tag EmvSwipe only while one static flag is set.
 */
package com.bbpos.emvswipe;

import android.util.Log;

/**
 * Debug output of the reader library, off until EmvSwipeController.setDebugLogEnabled(true).
 */
final class DebugLog {
    private static boolean enabled = false;

    private DebugLog() {
    }

    static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void log(String message) {
        if (enabled) {
            Log.d("EmvSwipe", message);
        }
    }
}
