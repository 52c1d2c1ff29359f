/*
 * Owns the AudioRecord and SignalDecoder used to receive audio from the device, plus a reader
 * thread that runs RecordReaderTask. The constructor picks decoder settings from the phone model;
 * startRecording opens and starts a 44.1 kHz mono 16-bit recorder and launches the reader, and
 * stopRecording clears the recording flag, waits for the reader to exit, then stops and releases
 * the recorder. The reader accesses recording, audioRecord, skipSamples and decoder directly.
 */
package com.bbpos.wisepad;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.Locale;

/**
 * Internal class for receiving the WisePad audio signal and analyze them.
 * 
 */
final class SoundRecorder {

	boolean recording = false;

	AudioRecord audioRecord;

	/**
	 * Countdown of bytes the reader discards at start; RecordReaderTask sets and decrements it.
	 */
	int skipSamples;

	WisePadController controller; 

	SignalDecoder decoder;

	/**
	 * Fifty times the platform minimum buffer for the same input format startRecording uses.
	 */
	private static final int bufferSize = 50 * AudioRecord.getMinBufferSize(
			44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * Static, so start and stop calls on every instance share one lock.
	 */
	private static final Object lock = new Object();

	private Thread readThread;

	protected SoundRecorder(WisePadController controller) {
		this.controller = controller;
		NoiseMode noiseMode = NoiseMode.SILENCE;
		GainMode gainMode = GainMode.NORMAL;
		int skipSample = 0;

		if (Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("LT22i")) {
			// ST25i and LT22i use GainMode.DiffNew4K; all other models keep NORMAL gain, and every
			// model uses SILENCE noise mode.
			gainMode = GainMode.DiffNew4K;
		}

		if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902")
				|| Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906")
				|| Build.MODEL.equalsIgnoreCase("GT-I8268")
				|| Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("G17")
				|| Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A500")
				|| Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("MT620")
				|| Build.MODEL.equalsIgnoreCase("VS930 4G")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("SCH-R680")) {
			// Listed models pass 34 to the decoder as skipSample; others pass 0.
			skipSample = 34;
		}

		// Reads the static WisePadController.blockSize once, here.
		decoder = new SignalDecoder(noiseMode, WisePadController.blockSize, 44100, gainMode,
				skipSample);
	}

	protected final void startRecording() {
		synchronized (lock) {
			// Checked under the lock, so only one of two concurrent calls can pass it.
			if (recording)
				return;

			if (Build.MODEL.equalsIgnoreCase("LG-E970") || Build.MODEL.equalsIgnoreCase("LG-D802")
					|| Build.MODEL.equalsIgnoreCase("VS920 4G")
					|| Build.MODEL.equalsIgnoreCase("LG-MS840")
					|| Build.MODEL.equalsIgnoreCase("ADR6410LVW")
					|| Build.MODEL.equalsIgnoreCase("GT-P5210")
					|| Build.MODEL.equalsIgnoreCase("SCH-I739")
					|| Build.MODEL.equalsIgnoreCase("SCH-I869")
					|| Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900")) {
				// Listed models record from VOICE_RECOGNITION, all others from MIC.
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			} else {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			}

			try {
				audioRecord.startRecording();
			} catch (IllegalStateException e) {
				// If start fails, the recorder is released and cleared and the exception rethrown
				// with recording still false, so a later call can try again.
				audioRecord.release();
				audioRecord = null;
				throw e;
			}
			recording = true;

		}

		// The reader starts outside the lock after recording is already true, so its loop runs at
		// once.
		readThread = new Thread(new RecordReaderTask(this));
		readThread.start();
	}

	protected final void stopRecording() {
		synchronized (lock) {
			recording = false;
			if (readThread != null) {
				try {
					// Joining before stop and release means the reader has left its loop before
					// the AudioRecord is stopped and released; the reader never takes this lock,
					// so the join does not wait on it.
					readThread.join();
				} catch (InterruptedException e) {
				}
			}
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (Exception e) {
					// something wrong
				}
				audioRecord.release();
				audioRecord = null;
			}
		}
	}
}
