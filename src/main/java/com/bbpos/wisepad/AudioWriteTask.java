package com.bbpos.wisepad;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Internal class that plays one buffer of audio data on the player's track and waits long enough
 * for the audio to finish before the next one is played.
 * 
 */
final class AudioWriteTask implements Runnable {
	private AudioPlayer player;

	private final byte[] data;

	AudioWriteTask(AudioPlayer player, byte[] data) {
		this.player = player;
		this.data = data;
	}

	public final void run() {
		// All writes and the wait after them hold the player's lock, so only one buffer is on the
		// speaker at a time.
		synchronized (player.lock) {

			if (!player.streaming) {
				if (player.track != null) {
					try {
						player.track.stop();
						player.track.release();
						player.track = null;
					} catch (Exception e) {
						// something wrong, ignore
					}
				}
				// Stereo 8-bit PCM at 44100 Hz is 88200 bytes per second, the divisor used for the
				// wait below.
				int rate = 44100;
				int channel = AudioFormat.CHANNEL_OUT_STEREO;
				int encoding = AudioFormat.ENCODING_PCM_8BIT;
				int minSize = AudioTrack.getMinBufferSize(rate, channel, encoding);
				// A static track must hold the whole buffer, so it is never smaller than the
				// platform minimum.
				int size = Math.max(minSize, data.length);
				player.track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channel, encoding,
						size, AudioTrack.MODE_STATIC);
				player.track.setStereoVolume(1.0f, 1.0f);
				player.track.write(data, 0, data.length);
				player.track.play();
			} else {
				try {
					player.track.write(data, 0, data.length);
				} catch (Exception e) {
					// something wrong, ignore
				}
			}

			try {
				// Wait for playback to end: 44100 bytes gives ceil(500.0) = 500 ms, then a fixed
				// 300 ms gap.
				Thread.sleep((int) Math.ceil(1000.0 * data.length / 88200.0));
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// if there is pending data, check again after processing this one
		if (player.pendingRequest != null && player.pendingRequest instanceof CommandPacket) {
			AudioPlayer.resendPacket(player, (CommandPacket) player.pendingRequest);
		}
	}
}
