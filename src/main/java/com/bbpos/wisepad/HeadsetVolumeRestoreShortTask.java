/*
 * Waits 50 ms, then sets the music stream volume to its maximum minus the stored offset. Because
 * the receiver posts it to the controller's static handler, the wait blocks that handler's thread.
 * An interrupt is only logged.
 */
package com.bbpos.wisepad;

import android.media.AudioManager;

final class HeadsetVolumeRestoreShortTask
implements Runnable
{
	private final AudioManager audioManager;
	private final int volumeOffset;

	HeadsetVolumeRestoreShortTask(HeadsetPlugReceiver recv, AudioManager paramAudioManager, int paramInt) {
		this.audioManager = paramAudioManager;
		this.volumeOffset = paramInt;
	}

	public final void run() {
		try {
			Thread.sleep(50L);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		this.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, 
				this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - this.volumeOffset, 0);
	}
}
