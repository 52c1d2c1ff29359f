/*
 * Runs a background thread that takes queued commands from the owner, turns each into tone bytes
 * and plays them on the music stream. After playback it passes the current device command to the
 * owner's sendCommand. It shares the owner's queueLock, playLock, pending queue, audio track,
 * current command and timeout checker, and holds playLock for the whole of each playback.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bbpos.emvswipe.EmvSwipeController.Error;

final class SendQueueWorker extends Thread {
	/**
	 * A thread blocked in wait sees a change to this flag only after a notify on queueLock or an
	 * interrupt.
	 */
	boolean cancelled = false;
	private CommandQueue owner;
	SendQueueWorker(CommandQueue owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		while (!cancelled) {
			// Checked under queueLock, so a notify cannot fall between the check and the wait.
			synchronized (owner.queueLock) {
				while (!cancelled && owner.pendingQueue.size() <= 0) {
					try {
						owner.queueLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (!cancelled) {
				// Index 0 is the oldest entry, so commands are sent in the order they were queued.
				final QueuedCommand popped = owner.pendingQueue.remove(0);
				// Stops the previous command's timer before the send, so it cannot requeue or fail
				// this one.
				if (owner.timeoutChecker!= null) {
					owner.timeoutChecker.cancelled = true;
					owner.timeoutChecker = null;
				}
				if (popped instanceof DeviceCommand) {
					owner.currentCommand = (DeviceCommand) popped;
				}
				
				byte[] toneData = popped.toBytes();
				synchronized (owner.playLock) {
					AudioManager audioManager = (AudioManager) owner.context.getSystemService(Context.AUDIO_SERVICE);
					// Example: if the maximum is 15 and the offset is 2, the volume is 13; when
					// boosted it is min(15, 17) = 15.
					int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Constants.volumeOffset;
					if (owner.volumeBoosted) {
						volume = Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume + 4);
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					// If the system kept another level, the warning is reported and the level is
					// set again with the volume UI shown.
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
						owner.reader.notifyError(Error.VOLUME_WARNING_NOT_ACCEPTED, "");
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
					}

					if (!Constants.commandMode) {
						if (owner.audioTrack != null) {
							try {
								owner.audioTrack.stop();
								owner.audioTrack.release();
								owner.audioTrack = null;
							} catch (Exception e) {
							}
						}
						// A static track must hold the whole clip, so the buffer is never smaller
						// than the tone data.
						int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
						minBufferSize = Math.max(minBufferSize, toneData.length);
						owner.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minBufferSize, AudioTrack.MODE_STATIC);
						owner.audioTrack.setStereoVolume(1.0f, 1.0f);
						owner.audioTrack.write(toneData, 0, toneData.length);
						owner.audioTrack.play();
						try {
							// At 44100 Hz, stereo and 8-bit, playback consumes 88200 bytes a
							// second, so 8820 bytes give 100 ms plus 30 ms.
							int millis = (int) Math.ceil(1000.0*toneData.length / 88200.0) + 30;
							Thread.sleep(millis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// In command mode the bytes are written to the existing track without
						// creating a new one.
						try {
							owner.audioTrack.write(toneData, 0, toneData.length);
						} catch (Exception e) {
						}
					}
				}
				
				if (owner.currentCommand != null && owner.currentCommand instanceof DeviceCommand) {
					owner.sendCommand(owner.currentCommand);
				}
			}
		}
	}
}
