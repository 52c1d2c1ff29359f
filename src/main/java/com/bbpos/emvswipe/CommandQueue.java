package com.bbpos.emvswipe;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bbpos.emvswipe.EmvSwipeController.Error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays encoded packets as audio, one command at a time, with a retry count and a timeout thread
 * for each command sent.
 */
final class CommandQueue {
	final Object playLock = new Object();
	final Object queueLock = new Object();
	
	EmvSwipeDriver reader;
	Context context;
	AudioTrack audioTrack;
	List<QueuedCommand> pendingQueue = Collections.synchronizedList(new ArrayList<QueuedCommand>());
	DeviceCommand currentCommand;
	int retryCount;
	TimeoutChecker timeoutChecker;
	boolean volumeBoosted;
	
	private boolean expectingResponse = false;
	private SendQueueWorker queueWorker;
	
	protected static final byte[] startTone = {100,100,105,110,103,(byte) 0x00};
	protected static final byte[] stopTone = {(byte) 0xc4,(byte) 0x4b,(byte) 0x86,(byte) 0x6e};
	
	protected CommandQueue(EmvSwipeDriver reader, Context context) {
		this.reader = reader;
		this.context = context;
		if (Constants.commandMode) {
			if (audioTrack != null) {
				try { audioTrack.stop(); audioTrack.release(); } catch (Exception e) {}
			}
			// 44.1 kHz, 8-bit stereo, so one second of audio is 88200 bytes.
			int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minBufferSize, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1.0f, 1.0f);
			audioTrack.play();
		}
	}
	
	protected final void recreateAudioTrack() {
		if (audioTrack != null) {
			try { audioTrack.stop(); audioTrack.release(); audioTrack = null; } catch (Exception e) {}
		}
		if (Constants.commandMode) {
			int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minBufferSize, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1.0f, 1.0f);
			audioTrack.play();
		}
	}

	protected final boolean enqueue(QueuedCommand packet) {
		// Only one DeviceCommand may be in flight; other packet types queue even while a command is
		// pending.
		if (currentCommand != null && packet instanceof DeviceCommand) {
			// block command if one is in progress
			return false;
		}
		
		if (packet instanceof DeviceCommand) {
			expectingResponse = false;
		}
		// A new packet resets retries, so the retry budget counts from the most recent enqueue.
		retryCount = 0;
		// The queue is a synchronized list, as the worker removes from it on its own thread.
		pendingQueue.add(packet);
		synchronized (queueLock) {
			queueLock.notify();
		}
		return true;
	}
	
	boolean isExpectingResponse() {
		return expectingResponse;
	}
	
	/**
	 * Replaces any running timeout with a new one. The timer gets a copy, with sub code 1 except
	 * for command 80, so the retry it sends differs from the first one. Synchronized: the queue
	 * worker and a restart (start) may both arm it at once.
	 */
	synchronized void sendCommand(DeviceCommand command) {
		// start timeout detector
		if (timeoutChecker != null) {
			timeoutChecker.cancelled = true;
			timeoutChecker = null;
		}
		DeviceCommand clone = (DeviceCommand) command.copy();
		if (clone.getCommand() != 80) {
			clone.setFlag((byte)0x01);
		}
		timeoutChecker = new TimeoutChecker(this, clone);
		timeoutChecker.start();
	}
	
	protected final byte peekCommand() {
		return currentCommand != null ? currentCommand.getCommand() : -1;
	}
	
	protected final void clearCurrentCommand() {
		currentCommand = null;
		if (timeoutChecker != null) {
			timeoutChecker.cancelled = true;
			timeoutChecker = null;
		}
	}
	
	protected final void enqueue(DeviceResponse desKeyBlock) {
		// A reply clears the pending command when its id matches, when 0x86 answers 0x87, or when
		// its sub code is 0xf1, whatever command is pending.
		if (currentCommand != null && ((desKeyBlock.getCommand() == currentCommand.getCommand()) || (desKeyBlock.getCommand() == (byte)0x86 && currentCommand.getCommand() == (byte)0x87)) || 
				desKeyBlock.getStatus() == (byte)0xf1) {
			clearCurrentCommand();
		}
	}

	protected final void retry() {
		if (currentCommand != null) {
			if (timeoutChecker != null) {
				timeoutChecker.cancelled = true;
				timeoutChecker = null;
			}
			DeviceCommand command = currentCommand;
			clearCurrentCommand();
			
			// After 4 retries it gives up with a CRC error rather than queueing again.
			if (retryCount >= 4) {
				reader.notifyError(Error.CRC_ERROR, "");
				return;
			}
			retryCount++;
			pendingQueue.add(command);
			synchronized (queueLock) {
				queueLock.notify();
			}
		}
	}
	
	protected final void start() {
		// Stops any old worker first so that two workers never drain the same queue; the command it
		// played stays pending.
		DeviceCommand pending = currentCommand;
		stop();
		currentCommand = pending;
		queueWorker = new SendQueueWorker(this);
		queueWorker.start();
		
		if (Constants.commandMode) {
			if (audioTrack != null) {
				try { audioTrack.stop(); audioTrack.release(); } catch (Exception e) {}
			}
			int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minBufferSize, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1.0f, 1.0f);
			audioTrack.play();
		}
		
		// Rearms the timeout for the pending command, but the command is not queued again.
		if (currentCommand != null) {
			sendCommand(currentCommand);
		}
	}
	
	protected final void stop() {
		if (queueWorker != null) {
			queueWorker.cancelled = true;
			synchronized (queueLock) {
				queueLock.notify();
			}
			queueWorker = null;
		}
		clearCurrentCommand();
	}
	
	/** Drops the command in flight and everything not yet played. */
	protected final void clear() {
		pendingQueue.clear();
		clearCurrentCommand();
	}

	/** Picks up a changed Constants.commandMode. */
	protected final void reloadSettings() {
		recreateAudioTrack();
	}

	protected final void toggleVolumeBoost() {
		volumeBoosted = !volumeBoosted;
	}
}
