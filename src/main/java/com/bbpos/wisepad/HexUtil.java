package com.bbpos.wisepad;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Hex text and the legacy frames' byte layouts: the long frame [cmd][flags][len][data][crc], the
 * short frame F1 [cmd][status][crc], audio modulation of a frame, and the Bluetooth packet
 * AA [frame with AA, BB and CC escaped by CC] BB.
 */
final class HexUtil {
	static WisePadController controller;
	/** Bits per second of the phone-to-reader audio. */
	static final double AUDIO_RATE = 11025;

	private HexUtil() {
	}

	static byte[] hexToBytes(String hex) {
		// An odd-length string loses its last character: "0A1" gives one byte.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Non-hex text throws NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(byteToHex(b));
		}
		return sb.toString();
	}

	static String byteToHex(byte b) {
		// Masked to 0..255, and the English locale keeps the digits ASCII whatever the default
		// locale is.
		return String.format(Locale.ENGLISH, "%02X", b & 0xFF);
	}

	static byte[] frame(byte command, byte flags, byte[] data) {
		byte[] f = new byte[data.length + 5];
		f[0] = command;
		f[1] = flags;
		// Big-endian, low 16 bits only: 300 data bytes give 01 2C.
		f[2] = (byte) (data.length >> 8);
		f[3] = (byte) data.length;
		System.arraycopy(data, 0, f, 4, data.length);
		// The CRC covers every byte before it, the length included.
		f[f.length - 1] = crc(f, f.length - 1);
		return f;
	}

	static byte[] shortFrame(byte command, byte status) {
		// Starts with F1, and the CRC covers F1, command and status.
		byte[] f = { (byte) 0xF1, command, status, 0 };
		f[3] = crc(f, 3);
		return f;
	}

	private static byte crc(byte[] f, int length) {
		byte[] covered = new byte[length];
		System.arraycopy(f, 0, covered, 0, length);
		return Checksum.compute(covered);
	}

	static byte[] modulate(byte[] frame) {
		return AudioModulator.modulate(frame, AUDIO_RATE, false, 30, 2, 0);
	}

	static byte[] wrap(byte[] frame) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xAA);
		for (byte b : frame) {
			// An escape byte comes before each marker-valued byte, so AA in the frame goes out as
			// CC AA and only the outer AA and BB mark the start and end.
			if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
				out.write(0xCC);
			}
			out.write(b);
		}
		out.write(0xBB);
		return out.toByteArray();
	}

	/** The short frame (the host's ack or status) as audio. */
	static byte[] modulateShortFrame(byte command, byte status) {
		return modulate(shortFrame(command, status));
	}

	/** The short frame as Bluetooth bytes. */
	static byte[] wrapShortFrame(byte command, byte status) {
		return wrap(shortFrame(command, status));
	}
}
