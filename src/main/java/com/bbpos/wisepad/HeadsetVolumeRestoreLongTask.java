/*
 * Waits 300 ms, then sets the music stream volume to its maximum minus the stored offset, so a
 * maximum of 15 with offset 1 gives 14. If the wait is interrupted, the interrupt is logged and
 * the volume is still set.
 */
package com.bbpos.wisepad;

import android.media.AudioManager;

final class HeadsetVolumeRestoreLongTask
implements Runnable
{
	private final AudioManager audioManager;
	private final int volumeOffset;

	HeadsetVolumeRestoreLongTask(HeadsetPlugReceiver recv, AudioManager paramAudioManager, int paramInt) {
		this.audioManager = paramAudioManager;
		this.volumeOffset = paramInt;
	}

	public final void run() {
		try {
			Thread.sleep(300L);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		
		this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - this.volumeOffset, 0);
	}
}
