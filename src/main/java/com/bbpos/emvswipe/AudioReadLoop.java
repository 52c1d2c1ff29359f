/*
 * Turns recorded audio into reader frames: it reads PCM bytes from the receiver's AudioRecord,
 * feeds 16-bit samples to the decoder, and checks each finished frame's length and checksum. A
 * valid short F1 frame goes to the listener as a DeviceResponse, and a valid long frame becomes a
 * DeviceCommand for EmvSwipeDriver.dispatchCommand. It writes skipSamples, rawBuffer,
 * errorDetected and consecutiveErrors on the shared AudioHelper, and it loops until
 * receiver.recording reads false.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.task.Checksum;

import java.util.Locale;

final class AudioReadLoop implements Runnable {
	/**
	 * CRC_ERROR means the length fits but the checksum does not match. LENGTH_INCORRECT means the
	 * frame is shorter than its declared length, or the checksum fails after the 0x51 length
	 * adjustment.
	 */
	private enum ParseResult { SUCCESS, CRC_ERROR, LENGTH_INCORRECT }

	private AudioHelper receiver;
	AudioReadLoop(AudioHelper receiver) {
		this.receiver = receiver;
	}
	@Override
	public final void run() {
		byte[] buffer = new byte[4096];
		// The first reads are thrown away until this counter reaches zero or below. Each read
		// lowers it by the number of bytes that read returned.
		receiver.skipSamples = 26460;
		while (receiver.recording) {
			int readSamples = receiver.audioRecord.read(buffer, 0, buffer.length);
			if (receiver.skipSamples > 0) {
				receiver.skipSamples -= readSamples;
				continue;
			}
			if (readSamples > 0) {
				if (receiver.isKeepingRaw()) {
					receiver.rawBuffer.write(buffer, 0, readSamples);
				}
				// Bytes pair up as little-endian 16-bit samples, low byte first; when the count is
				// odd, the last byte is dropped.
				for (int i = 0; i < readSamples - 1; i += 2) {
					short sample = (short)((buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8));
					byte[] frame = null;
					if (receiver.decoder.feedSample(sample)) {
						frame = receiver.decoder.nextFrame();
					}
					if (frame != null) {
						ParseResult result;
						// For a short frame, the checksum over bytes 0 to 2 must equal byte 3, and
						// the frame is then cut to those four bytes.
						if (frame.length >= 4 && frame[0] == (byte)0xf1) {
							// desKeyBlock
							byte[] bytes = new byte[3];
							System.arraycopy(frame, 0, bytes, 0, bytes.length);
							if (Checksum.compute(bytes) != frame[bytes.length]) {
								result = ParseResult.CRC_ERROR;
							} else {
								byte[] array = new byte[4];
								System.arraycopy(frame, 0, array, 0, array.length);
								frame = array;
								result = ParseResult.SUCCESS;
							}
						} else if (frame.length >= 5) {
							// The length is big-endian in bytes 2 and 3. Example: 10 00 00 03 AA
							// BB CC K gives payloadLen 3 and needs at least 8 bytes; the first 7
							// bytes are checksummed against K and 8 bytes are kept.
							int payloadLen = ((frame[2] & 0xFF) << 8) | frame[3] & 0xFF;
							if (frame.length >= payloadLen + 5) {
								byte[] bytes = new byte[payloadLen + 4];
								System.arraycopy(frame, 0, bytes, 0, bytes.length);
								if (Checksum.compute(bytes) != frame[bytes.length]) {
									result = ParseResult.CRC_ERROR;
								} else {
									byte[] array = new byte[payloadLen + 5];
									System.arraycopy(frame, 0, array, 0, array.length);
									frame = array;
									result = ParseResult.SUCCESS;
								}
							} else if (frame[0] == 0x51 && (frame[1] & 0x80) != 0) {
								// For command 0x51 with the high bit of byte 1 set, a payload one
								// byte shorter is tried when the declared length does not fit.
								payloadLen--;
								
								if (frame.length >= payloadLen + 5) {
									byte[] bytes = new byte[payloadLen + 4];
									System.arraycopy(frame, 0, bytes, 0, bytes.length);
									if (Checksum.compute(bytes) != frame[bytes.length]) {
										result = ParseResult.LENGTH_INCORRECT;
									} else {
										byte[] array = new byte[payloadLen + 5];
										System.arraycopy(frame, 0, array, 0, array.length);
										frame = array;
										result = ParseResult.SUCCESS;
									}
								} else {
									result = ParseResult.LENGTH_INCORRECT;
								}
							} else {
								result = ParseResult.LENGTH_INCORRECT;
							}
						} else {
							result = ParseResult.LENGTH_INCORRECT;
						}
						
						// The frame is logged even when it failed, in which case it is untrimmed.
						String frameHex = HexUtil.toHexString(frame);
						String logString = "in: " + frameHex;
						if (result == ParseResult.SUCCESS) {
							logString += " (CRC Success)";
						} else {
							// Failed frames that begin with these hex prefixes set the receiver's
							// errorDetected flag.
							if (frameHex.toLowerCase(Locale.ENGLISH).startsWith("4b0000fe") || frameHex.toLowerCase(Locale.ENGLISH).startsWith("0212")) {
								receiver.errorDetected = true;
							}
							if (result == ParseResult.CRC_ERROR) {
								logString += " (CRC Error)";
							} else if (result == ParseResult.LENGTH_INCORRECT) {
								logString += " (Length Incorrect)";
							}
						}
						Logger.log(logString);
						
						if (result == ParseResult.SUCCESS) {
							receiver.consecutiveErrors = 0;
							if (frame[0] == (byte) 0xf1) {
								receiver.listener.handleResponse(new DeviceResponse(frame[1], frame[2]));
							} else {
								// command successfully received
								try {
									// The payload is the payloadLen bytes after the 4-byte header.
									// Any exception is caught so that decoding goes on.
									int payloadLen = ((frame[2] & 0xFF) << 8) | frame[3] & 0xFF;
									byte[] payload = new byte[payloadLen];
									System.arraycopy(frame, 4, payload, 0, payload.length);
									EmvSwipeDriver.dispatchCommand(new DeviceCommand(frame[0], frame[1], payload));
								} catch (Exception e) {
								}
							}
						} else {
							// command received with an error
							receiver.consecutiveErrors++;
							// The check is == 3, so each run of failures is reported once; later
							// failures keep counting until a success resets the count.
							if (receiver.consecutiveErrors == 3) {
								receiver.listener.notifyError(Error.COMM_ERROR, "");
							}
						}
					}
				}
			}
		}
	}
}
