package com.bbpos.emvswipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

/**
 * Protocol bytes and the audio settings of the engine. The settings are kept as one string
 * "audioMode=1;commandMode=true;volumeOffset=0;delayVolume=false" in the app's preferences; an
 * auto-config result or setAutoConfig replaces it, resetConfig drops it.
 */
final class Constants {
    /** Leading byte of host command payloads and the key index of the 0x50 handshake. */
    static final byte COMMAND_HEADER = 0x01;
    /**
     * These are aliases of COMMAND_HEADER, so all three change with it.
     */
    static final byte COMMAND_PREFIX = COMMAND_HEADER;
    static final byte FRAME_PREFIX = COMMAND_HEADER;
    static final byte PREFIX = COMMAND_HEADER;
    /**
     * Not final: keyIndex starts at COMMAND_HEADER but can be changed at run time.
     */
    static byte keyIndex = COMMAND_HEADER;
    /** Volume steps below the stream maximum. */
    static final int VOLUME_STEP = 0;
    static final boolean AUTO_CONFIG_ENABLED = false;
    static final String KEY_NAME = "";

    static EmvSwipeDriver controller;
    static CommandQueue commandQueue;
    static AudioHelper audioHelper;
    static Context context;

    /** AudioRecord source. */
    static int audioMode = MediaRecorder.AudioSource.MIC;
    /** true: one streaming AudioTrack for all frames; false: a static track per frame. */
    static boolean commandMode = true;
    static int volumeOffset = 0;
    static boolean delayVolume = false;
    static String statusText = "";

    /** Set while auto-config owns the link. */
    static boolean busy = false;
    /**
     * Set while an auto-config probe awaits its echo. release, clearPendingSend and
     * setPayloadMatched clear it.
     */
    static boolean PENDING_SEND = false;
    static byte[] expectedPayload;
    static boolean payloadMatched = false;

    private static final String PREFS = "EmvSwipeSettings";
    private static final String KEY = "audioSettings";

    private Constants() {
    }

    /**
     * Without a context nothing is read and the current values stay. With reset, the saved string
     * is removed first, so the defaults apply.
     */
    static void loadSettings(boolean reset) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (reset) {
            prefs.edit().remove(KEY).apply();
        }
        apply(prefs.getString(KEY, ""));
    }

    /** Applies a settings string and keeps it for the next start. */
    static void update(String settings) {
        // Saved before it is applied. Without a context it is only applied.
        saveAutoConfigResult(settings);
        apply(settings);
    }

    static void saveAutoConfigResult(String settings) {
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, settings).apply();
        }
    }

    /** Back to the defaults, without touching the saved string. */
    static void reset() {
        apply("");
    }

    /**
     * Uses the same format apply reads, so its output loads back to the same values.
     */
    static String currentSettings() {
        return "audioMode=" + audioMode + ";commandMode=" + commandMode + ";volumeOffset=" + volumeOffset + ";delayVolume=" + delayVolume;
    }

    /**
     * Every call starts from the defaults, so a key missing from settings returns to its default
     * rather than keeping its old value.
     */
    private static void apply(String settings) {
        audioMode = MediaRecorder.AudioSource.MIC;
        commandMode = true;
        volumeOffset = 0;
        delayVolume = false;
        if (settings == null) {
            return;
        }
        for (String pair : settings.split(";")) {
            // Pairs without '=' are skipped. The limit of 2 keeps any further '=' inside the
            // value, and unknown keys are ignored.
            String[] kv = pair.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            // A malformed number leaves that key at its default while the other pairs still apply.
            // parseBoolean gives false for anything but "true", in any case.
            try {
                if (kv[0].trim().equals("audioMode")) {
                    audioMode = Integer.parseInt(kv[1].trim());
                } else if (kv[0].trim().equals("commandMode")) {
                    commandMode = Boolean.parseBoolean(kv[1].trim());
                } else if (kv[0].trim().equals("volumeOffset")) {
                    volumeOffset = Integer.parseInt(kv[1].trim());
                } else if (kv[0].trim().equals("delayVolume")) {
                    delayVolume = Boolean.parseBoolean(kv[1].trim());
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    static void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    /** Ends auto-config's hold on the link. */
    static void release() {
        busy = false;
        PENDING_SEND = false;
        expectedPayload = null;
    }

    static void clearPendingSend() {
        PENDING_SEND = false;
    }

    static void setPayloadMatched(boolean matched) {
        // Recording the result also ends the wait in AutoConfigTask.
        payloadMatched = matched;
        PENDING_SEND = false;
    }
}
