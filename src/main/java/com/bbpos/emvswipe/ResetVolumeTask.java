/*
 * Mutes the music stream by setting its volume to 0 with the system volume UI shown.
 */
package com.bbpos.emvswipe;

import android.media.AudioManager;

final class ResetVolumeTask implements Runnable {
    private final AudioManager audioManager;

    ResetVolumeTask(EmvSwipeDriver controller, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void run() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
    }
}
