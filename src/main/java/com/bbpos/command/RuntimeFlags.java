package com.bbpos.command;

import android.os.Build;

/**
 * Audio-session state shared by every controller of the process: the volume tuning for the phone
 * model, whether an audio session runs, and a requested auto configuration.
 */
final class RuntimeFlags {
    /** The controller created last; it owns the audio session. */
    static BBDeviceController owner;
    /** Models whose volume only takes effect when set a little after the plug event. */
    static final boolean delayedVolumeAdjust = Build.MODEL.equalsIgnoreCase("GT-I8250");
    /** Models that are muted about 300 ms after an unplug instead of at once. */
    static final boolean needsDelayedMute = Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830");
    /** Steps below the maximum music volume at which the reader is driven. */
    static int volumeOffset = Build.MODEL.equalsIgnoreCase("HTC One") ? 4 : 0;
    /** The audio session (the legacy controller on the jack) is running. */
    static boolean started;
    /** A volume-tuned session is active and is undone when the headset goes. */
    static boolean active;
    /** A handshake retry is in progress; its timeout ends the retry instead of reporting. */
    static boolean sessionActive;
    /** Auto configuration was requested and starts with the next audio session. */
    static boolean enabled;
    /** The auto-configuration settings (JSON) handed to the audio controller, "" for none. */
    static String autoConfig = "";

    private RuntimeFlags() {
    }

    static void setEnabled(boolean value) {
        enabled = value;
    }

    static void setSessionActive(boolean value) {
        sessionActive = value;
    }

    static void deactivate() {
        active = false;
    }

    /** Drops a requested auto configuration and the session flags. */
    static void reset() {
        // started is left unchanged, so a running audio session keeps going; only stop() ends it.
        enabled = false;
        sessionActive = false;
        active = false;
    }

    /** Ends the audio session: the legacy controller stops listening and is deleted. */
    static void stop() {
        started = false;
        active = false;
        // When there is no legacy controller, only the flags change.
        if (BBDeviceController.emvSwipeController != null) {
            BBDeviceController.emvSwipeController.stopAudio();
            BBDeviceController.emvSwipeController.deleteEmvSwipeController();
            // Because the field is cleared, the next audio session needs a new legacy controller.
            BBDeviceController.emvSwipeController = null;
        }
    }
}
