/*
 * Runnable that waits 300 ms and then sets the music stream volume to 0 with no UI flags; an
 * interrupt only prints a trace, and the volume is still set.
 */
package com.bbpos.bluetooth;

import android.media.AudioManager;

final class VolumeMuteTask implements Runnable {
    private final AudioManager audioManager;

    VolumeMuteTask(HeadsetPlugReceiver receiver, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
