/*
 * Sets the music stream to its maximum minus VOLUME_STEP once more, with flag 1 so the volume UI
 * is shown; it does not read the volume back or retry.
 */
package com.bbpos.emvswipe;

import android.media.AudioManager;

final class VolumeSetTask implements Runnable {
  private final AudioManager audioManager;

  VolumeSetTask(VolumeResetTask resetTask, AudioManager audioManager) {
    this.audioManager = audioManager;
  }

  @Override
  public final void run() {
    audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3) - Constants.VOLUME_STEP, 1);
  }
}
