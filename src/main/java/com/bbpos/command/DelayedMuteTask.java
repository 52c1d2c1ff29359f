/*
 * Runnable that waits 300 ms and then sets the music stream volume to zero with no flags; an
 * interrupted wait prints its stack trace and still mutes.
 */
package com.bbpos.command;

import android.media.AudioManager;

final class DelayedMuteTask implements Runnable {

	private final AudioManager audioManager;

	DelayedMuteTask(HeadsetReceiver headsetReceiver, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
}
