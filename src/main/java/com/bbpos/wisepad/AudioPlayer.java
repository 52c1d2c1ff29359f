package com.bbpos.wisepad;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays commands to the reader through the headset jack. A CommandPacket stays pending until the
 * device answers: a ResponseTimeoutThread armed after its audio has played resends it (up to four
 * times) or reports the failure. Acknowledgements (ShortFrame) are played at once and never
 * pending. One buffer plays at a time (AudioWriteTask holds lock).
 */
final class AudioPlayer {
	final Object lock = new Object();
	boolean streaming = false;
	AudioTrack track;
	Frame pendingRequest;
	int retryCount;
	WisePadController controller;
	private ResponseTimeoutThread timeoutThread;
	private final AtomicInteger queued = new AtomicInteger();

	AudioPlayer(WisePadController controller) {
		this.controller = controller;
	}

	/** False (busy) when a command is sent while another one still waits for its answer. */
	synchronized boolean send(Frame request) {
		if (pendingRequest != null && request instanceof CommandPacket) {
			return false;
		}
		retryCount = 0;
		play(request);
		return true;
	}

	/** Plays a pending command again (a retry keeps the retry count). */
	synchronized void sendRequest(CommandPacket request) {
		play(request);
	}

	private void play(Frame request) {
		cancelTimeout();
		if (request instanceof CommandPacket) {
			pendingRequest = request;
		}
		final byte[] samples = request.toAudio();
		queued.incrementAndGet();
		new Thread(new Runnable() {
			public void run() {
				try {
					new AudioWriteTask(AudioPlayer.this, samples).run();
				} finally {
					queued.decrementAndGet();
				}
			}
		}).start();
	}

	/** Arms the answer timeout once the request's audio has played, unless it was answered meanwhile. */
	static void resendPacket(AudioPlayer player, CommandPacket request) {
		synchronized (player) {
			if (player.pendingRequest != request) {
				return;
			}
			player.cancelTimeout();
			player.timeoutThread = new ResponseTimeoutThread(player, request);
			player.timeoutThread.start();
		}
	}

	/** Other audio is still queued behind the buffer that is playing. */
	boolean hasPendingAudio() {
		return queued.get() > 1;
	}

	/** The device took the command and works on it: the wait for the answer starts again. */
	synchronized void onReady() {
		if (pendingRequest instanceof CommandPacket && timeoutThread != null) {
			resendPacket(this, (CommandPacket) pendingRequest);
		}
	}

	byte getLastCommand() {
		Frame pending = pendingRequest;
		return pending == null ? -1 : pending.getCode();
	}

	/** A status frame ended the pending command (not available, timeout, battery). */
	synchronized void handleCommand(ShortFrame status) {
		if (pendingRequest != null && (status.getCode() == pendingRequest.getCode() || status.getValue() == -15)) {
			clearRequest();
		}
	}

	synchronized void clearRequest() {
		pendingRequest = null;
		cancelTimeout();
	}

	/** Forgets the pending command, as when its answer has come. */
	void reset() {
		clearRequest();
		retryCount = 0;
	}

	void stop() {
		reset();
		synchronized (lock) {
			if (track != null) {
				try {
					track.stop();
					track.release();
				} catch (Exception e) {
					// already stopped
				}
				track = null;
			}
		}
	}

	private void cancelTimeout() {
		if (timeoutThread != null) {
			timeoutThread.cancelled = true;
			timeoutThread = null;
		}
	}
}
