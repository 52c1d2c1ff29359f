/*
 * Records mono 16-bit PCM at 44100 Hz from the source in Constants.audioMode, and a PulseDecoder
 * decodes it. start() creates and starts the recorder under a lock, waiting once if it is not yet
 * initialized, and then runs AudioReadLoop on a new thread. stop() clears the flag, joins that
 * thread and releases the recorder. reloadSettings() restarts a running recording with a fresh
 * decoder.
 */
package com.bbpos.emvswipe;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioHelper {
	/**
	 * The recorder buffer is 50 times the platform's minimum for this format.
	 */
	private static final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
	/**
	 * Static, so start and stop are serialized across all instances.
	 */
	private static final Object lock = new Object();
	
	AudioRecord audioRecord;
	PulseDecoder decoder;
	EmvSwipeDriver listener;
	int skipSamples;
	/**
	 * Volatile because the read loop thread polls it to know when to end.
	 */
	volatile boolean recording = false;
	ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
	
	protected boolean errorDetected;
	protected int consecutiveErrors = 0;
	
	private Thread recordThread;
	private boolean keepRaw = false;
	
	protected static final byte[] startSignal = {86,105,(byte)0xB5,(byte)0x87};
	
	protected AudioHelper(EmvSwipeDriver listener) {
		this.listener = listener;
		resetDecoder();
	}
	
	protected final void resetDecoder() {
		decoder = new PulseDecoder(44100, ToneEncoder.toneLength, 4096);
	}
	
	protected final boolean isRecording() {
		return recording;
	}
	
	boolean isKeepingRaw() {
		return keepRaw;
	}
	
	protected final void start() {
		synchronized (lock) {
			// A second start while recording returns without creating another recorder or thread.
			if (recording) {
				return;
			}
			recording = true;
			audioRecord = new AudioRecord(Constants.audioMode, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				// Waits once for 200 ms; if the recorder is still not ready, it is released
				// and the start fails with an exception, as startRecording would.
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
					audioRecord.release();
					audioRecord = null;
					recording = false;
					throw new IllegalStateException("AudioRecord not initialized");
				}
			}
			
			audioRecord.startRecording();
		}
		
		// The thread is started after the lock is released.
		recordThread = new Thread(new AudioReadLoop(this));
		recordThread.start();
	}
	
	protected final void stop() {
		synchronized (lock) {
			// The flag is cleared first so the read loop ends and join() can return; the lock is
			// held while joining.
			recording = false;
			if (recordThread != null) {
				try { recordThread.join(); } catch (InterruptedException e) {}
			}
			if (audioRecord != null) {
				// Exceptions from stop() are swallowed so that release() still runs.
				try { audioRecord.stop(); } catch (Exception e){}
				audioRecord.release();
				audioRecord = null;
			}
		}
	}

	/** Restarts a running recording so that a changed Constants.audioMode takes effect. */
	protected final void reloadSettings() {
		if (recording) {
			stop();
			// A fresh decoder, so no partly decoded state carries over into the new recording.
			resetDecoder();
			start();
		}
	}
}
