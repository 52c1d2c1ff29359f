/*
 * Waits 300 ms, then sets the music stream volume to 0 with no flags; an interrupt is printed and
 * the volume is still set.
 */
package com.bbpos.task;

import android.media.AudioManager;

final class VolumeResetTask implements Runnable {
    private AudioManager audioManager;

    VolumeResetTask(HeadsetPlugReceiver parent, AudioManager manager) {
        audioManager = manager;
    }

    public void run() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
