/*
 * Runnable that waits 50 ms, then sets the music stream to its maximum volume minus volumeStep,
 * with no UI flags. For example, a maximum of 15 and a step of 2 gives 13. An interrupt only
 * prints a trace, and the volume is still set.
 */
package com.bbpos.bluetooth;

import android.media.AudioManager;

final class VolumeDelay50Task implements Runnable {
    private final AudioManager audioManager;
    private final int volumeStep;

    VolumeDelay50Task(HeadsetPlugReceiver receiver, AudioManager audioManager, int volumeStep) {
        this.audioManager = audioManager;
        this.volumeStep = volumeStep;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeStep, 0);
    }
}
