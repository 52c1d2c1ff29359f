/*
 * Runs the receive loop for SoundRecorder: while its recording flag is set it reads 16-bit audio,
 * feeds each sample to the decoder and checks every completed frame. Valid short frames (first
 * byte 0xF1) reach the controller as a ShortFrame, valid length-prefixed frames go to
 * WisePadController.sendPacket as a CommandPacket, and frames failing the checksum or length check
 * are marked 0xFE or 0xFD and dropped. SoundRecorder.stopRecording clears the flag and joins this
 * thread.
 */
package com.bbpos.wisepad;

import android.os.Build;

import com.bbpos.task.Checksum;

final class RecordReaderTask implements Runnable {

	private SoundRecorder recorder;

	RecordReaderTask(SoundRecorder recorder) {
		this.recorder = recorder;
	}

	public final void run() {
		// Audio thread priority is raised on every model except Q10.
		if (!Build.MODEL.equalsIgnoreCase("Q10")) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		}

		byte[] buf = new byte[4096];

		// 44100 * 3 / 5 = 26460; read returns a byte count, so this discards 13230 16-bit samples,
		// about 0.3 s of mono audio at 44.1 kHz, before decoding starts.
		recorder.skipSamples = 44100 * 3 / 5;
		while (recorder.recording) {
			int numSamples = recorder.audioRecord.read(buf, 0, buf.length);
			if (recorder.skipSamples > 0) {
				recorder.skipSamples -= numSamples;
				continue;
			}
			// A zero or negative return, meaning no data or an AudioRecord error code, is skipped.
			if (numSamples <= 0) {
				continue;
			}
			// Bytes are taken in little-endian pairs; stopping at numSamples - 1 ignores an odd
			// trailing byte.
			for (int i = 0; i < numSamples - 1; i += 2) {
				// For example bytes 0x34, 0x12 give the sample 0x1234.
				short pcm16 = (short) ((buf[i] & 0xFF) | ((buf[i + 1] & 0xFF) << 8));

				if (recorder.decoder.processSample(pcm16)) {
					byte[] decodedBytes = recorder.decoder.getDecodedBytes();

					byte[] dataIn;
					// A short frame is 0xF1 plus two bytes, with its checksum in byte 3; any
					// further decoded bytes are ignored.
					if (decodedBytes.length >= 4 && decodedBytes[0] == (byte) 0xF1) {
						byte[] dataToComputeCrc = new byte[3];
						System.arraycopy(decodedBytes, 0, dataToComputeCrc, 0,
								dataToComputeCrc.length);
						// On mismatch the four frame bytes are kept behind a 0xFE marker so the
						// log shows them, and the processing step below drops the frame.
						if (Checksum.compute(dataToComputeCrc) != decodedBytes[dataToComputeCrc.length]) {
							dataIn = new byte[5];
							System.arraycopy(decodedBytes, 0, dataIn, 1, 4);
							dataIn[0] = (byte) 0xFE; // CRC check failed
						} else {
							dataIn = new byte[4];
							System.arraycopy(decodedBytes, 0, dataIn, 0, 4);
						}
					} else if (decodedBytes.length >= 5) {
						// Bytes 2 and 3 hold a big-endian payload length; for example 0x01, 0x02
						// gives 258, so the frame needs 4 header bytes, 258 payload bytes and a
						// checksum, 263 in total.
						int dataLen = ((int) (decodedBytes[2] & 0xFF) << 8)
								| (((int) decodedBytes[3]) & 0xFF);
						if (decodedBytes.length >= 5 + dataLen) {

							byte[] dataToComputeCrc = new byte[4 + dataLen];
							System.arraycopy(decodedBytes, 0, dataToComputeCrc, 0,
									dataToComputeCrc.length);
							if (Checksum.compute(dataToComputeCrc) != decodedBytes[dataToComputeCrc.length]) {
								dataIn = new byte[5 + dataLen + 1];
								System.arraycopy(decodedBytes, 0, dataIn, 1, 5 + dataLen);
								dataIn[0] = (byte) 0xFE; // CRC check failed
							} else {
								dataIn = new byte[5 + dataLen];
								System.arraycopy(decodedBytes, 0, dataIn, 0, 5 + dataLen);
							}
						} else { // data length incorrect
							// Too few bytes for the declared length, so the bytes are kept behind
							// a 0xFD marker and later dropped.
							dataIn = new byte[decodedBytes.length + 1];
							System.arraycopy(decodedBytes, 0, dataIn, 1, decodedBytes.length);
							dataIn[0] = (byte) 0xFD; // data length incorrect
						}
					} else { // data length incorrect
						// Fewer than five bytes cannot hold a long frame header and checksum, so
						// this is marked 0xFD as well.
						dataIn = new byte[decodedBytes.length + 1];
						System.arraycopy(decodedBytes, 0, dataIn, 1, decodedBytes.length);
						dataIn[0] = (byte) 0xFD; // data length incorrect
					}

					// log
					try {
						LogUtil.log("in:" + HexUtil.toHexString(dataIn));
						String logDataIn = HexUtil.toHexString(dataIn);
						try {
							logDataIn = logDataIn.substring(0, 256 * 2);
						} catch (Exception e) {
						}
						if (dataIn[0] == (byte) 0xFE) {
							// Every outcome calls notifyFinished; an exception in this block, such
							// as from logging, is swallowed and skips the rest of it, including
							// that call.
							recorder.controller.notifyFinished();
						} else if (dataIn[0] == (byte) 0xFD) {
							recorder.controller.notifyFinished();
						} else {
							recorder.controller.notifyFinished();
						}
					} catch (Exception e) {
					}

					// process data
					if (dataIn[0] == (byte) 0xFD || dataIn[0] == (byte) 0xFE) {
						// error, do not process data
					} else if (dataIn[0] == (byte) 0xF1) { // short frame without length field
						recorder.controller.onCommandReceived(new ShortFrame(
								dataIn[1], dataIn[2]));
					} else {
						try {
							// Rebuilds the packet from bytes 0 and 1 and the payload after the
							// 4-byte header, dropping the trailing checksum; any exception
							// discards the frame.
							byte[] data = new byte[((int) (dataIn[2] & 0xFF) << 8)
									| (((int) dataIn[3]) & 0xFF)];
							System.arraycopy(dataIn, 4, data, 0, data.length);
							WisePadController.sendPacket(new CommandPacket((byte) dataIn[0],
									(byte) dataIn[1], data));
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
}
