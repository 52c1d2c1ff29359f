package com.zallatia.acom;

/**
 * Tone cycles for the audio link, and hex text of packets for the log and messages.
 */
public class Tones {

	/**
	 * One cycle of a sine at this frequency as 8-bit unsigned stereo PCM (the same sample on both
	 * channels), starting at the mid level on the way up. The cycle is sampleRate / frequency
	 * frames, rounded; gainPercentage scales the amplitude (100 = full scale).
	 */
	public static byte[] generateTone(int frequency, int sampleRate, int gainPercentage) {
		// Example: 44100 Hz and 2000 Hz give 22.05, so 22 frames and 44 bytes.
		int frames = (int) Math.round(sampleRate / (double) frequency);
		double amplitude = 127.0 * gainPercentage / 100.0;
		byte[] pcm = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			// 128 is silence in unsigned 8-bit PCM, and at full gain samples span 1 to 255. The
			// byte cast keeps the bits.
			byte sample = (byte) (128 + Math.round(amplitude * Math.sin(2 * Math.PI * i / frames)));
			pcm[2 * i] = sample;
			pcm[2 * i + 1] = sample;
		}
		return pcm;
	}

	/** Upper-case hex, two digits a byte, no separators: {0x02, 0xAB} gives "02AB". */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// & 0xFF keeps negative bytes from printing as FFFFFFxx.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** Hex bytes separated by spaces, for the log: {0x02, 0xAB} gives "02 AB". */
	public static String bytesToString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
