/*
 * Waits 300 ms, then sets the music stream volume to 0 with no flags. If the wait is interrupted,
 * the interrupt is logged and the volume is still set.
 */
package com.bbpos.wisepad;

import android.media.AudioManager;

final class HeadsetMuteTask
implements Runnable
{
	private final AudioManager audioManager;

	HeadsetMuteTask(HeadsetPlugReceiver recv, AudioManager paramAudioManager) {
		this.audioManager = paramAudioManager;
	}

	public final void run() {
		try {
			Thread.sleep(300L);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
}
