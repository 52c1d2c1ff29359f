/*
 * Sets the music stream to its maximum volume minus Constants.VOLUME_STEP, with the system volume
 * UI shown.
 */
package com.bbpos.emvswipe;

import android.media.AudioManager;

final class AdjustVolumeTask implements Runnable {
    private final AudioManager audioManager;

    AdjustVolumeTask(EmvSwipeDriver controller, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        // The maximum is read on each run, so the target stays relative to this device's own
        // volume range.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - Constants.VOLUME_STEP, AudioManager.FLAG_SHOW_UI);
    }
}
