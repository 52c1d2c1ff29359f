package com.bbpos.wisepad;

import java.io.ByteArrayOutputStream;

/**
 * Bit level of the reader-to-phone audio: the pulse-width limits SignalDecoder tests against, in
 * samples (one bit is sampleRate / bitRate samples: a full pulse, or two half pulses), and the
 * bits it decides, packed MSB first into bytes. A frame is complete when DATA ends at a silence
 * (SILENCE), or when as many bytes as the frame's header announces are read (LENGTH: F1 frames are
 * 4 bytes, the others 4 + length + 1).
 */
final class AudioReader {
	private final NoiseMode noiseMode;
	private final int bitRate;
	private final double bitLength;
	private DecoderState state = DecoderState.IDLE;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private int currentByte, bitCount;
	private byte[] frame;

	AudioReader(NoiseMode noiseMode, int bitRate, int sampleRate) {
		this.noiseMode = noiseMode;
		this.bitRate = bitRate;
		this.bitLength = (double) sampleRate / bitRate;
	}

	void reset() {
		state = DecoderState.IDLE;
		bytes.reset();
		currentByte = 0;
		bitCount = 0;
		frame = null;
	}

	NoiseMode getNoiseMode() { return noiseMode; }
	int getFrequency() { return bitRate; }
	double getBitLength() { return bitLength; }
	DecoderState getState() { return state; }
	// a half-bit pulse
	double getShortMin() { return bitLength * 0.25; }
	double getShortMax() { return bitLength * 0.75; }
	// a whole bit (one pulse or two halves)
	double getSampleMax() { return bitLength * 1.25; }
	// two bits
	double getLongMin() { return bitLength * 1.75; }
	double getLongMax() { return bitLength * 2.25; }
	// the mean preamble pulse (half a bit)
	double getAverageMin() { return bitLength * 0.4; }
	double getAverageMax() { return bitLength * 0.6; }
	// samples without a pulse that end a frame
	double getIdleLimit() { return bitLength * 6.0; }

	void setState(DecoderState newState) {
		if (newState == state) {
			return;
		}
		if (state == DecoderState.DATA && newState == DecoderState.IDLE && noiseMode == NoiseMode.SILENCE && frame == null) {
			publish();
		}
		if (newState != DecoderState.DATA) {
			bytes.reset();
			currentByte = 0;
			bitCount = 0;
		}
		state = newState;
	}

	/** 0 and 1 are bits; 2 (no level yet) is not counted. */
	void addBit(byte bit) {
		if (bit != 0 && bit != 1) {
			return;
		}
		currentByte = (currentByte << 1) | bit;
		if (++bitCount < 8) {
			return;
		}
		bytes.write(currentByte);
		currentByte = 0;
		bitCount = 0;
		if (noiseMode == NoiseMode.LENGTH && bytes.size() >= expectedLength()) {
			publish();
			state = DecoderState.IDLE;
		}
	}

	private int expectedLength() {
		byte[] b = bytes.toByteArray();
		if (b[0] == (byte) 0xF1) {
			return 4;
		}
		return b.length < 4 ? Integer.MAX_VALUE : 5 + (((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
	}

	private void publish() {
		if (bytes.size() > 0) {
			frame = bytes.toByteArray();
		}
		bytes.reset();
		currentByte = 0;
		bitCount = 0;
	}

	boolean isDone() {
		return frame != null;
	}

	/** The completed frame; taking it makes room for the next one. */
	byte[] getData() {
		byte[] f = frame;
		frame = null;
		return f;
	}
}
