/*
 * Sets the music stream (stream 3) to its maximum minus VOLUME_STEP with no flags, so no volume UI
 * is shown. It then reads the volume back and, if it differs, posts a VolumeSetTask to the main
 * handler to try again.
 */
package com.bbpos.emvswipe;

import android.media.AudioManager;

final class VolumeResetTask implements Runnable {
  private final AudioManager audioManager;

  VolumeResetTask(EmvSwipeDriver controller, AudioManager audioManager) {
    this.audioManager = audioManager;
  }

  @Override
  public final void run() {
    audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3) - Constants.VOLUME_STEP, 0);
    if (audioManager.getStreamVolume(3) != audioManager.getStreamMaxVolume(3)
        - Constants.VOLUME_STEP) {
      EmvSwipeDriver.mainHandler.post(new VolumeSetTask(this, audioManager));
    }
  }
}
