/*
 * Turns a byte array into a buffer of audio sample bytes at a 44100 rate, two bytes per sample.
 * modulate zeroes the shared levelState, sizes the buffer from the frequency, then passes a frame
 * through writeByte: leading zero bytes, a 0x01 byte, the payload, one or three zero bytes and
 * trailing zero bytes, with the rest of the buffer set to -128. writeByte splits each byte into
 * bits and picks a writer by frequency: writeBitAtRate8 near 11025, writeBitAtRate6 near 14700,
 * otherwise writeBitTone. The two fixed-rate writers use levelState to choose one of four symbols,
 * written by writeSymbol8 or writeSymbol6, while writeBitTone draws a two-half square wave.
 */
package com.bbpos.wisepad;

final class AudioModulator {

	/**
	 * Two-byte values that writeBitTone copies once per sample when premodulate is true; the low
	 * set below is used when it is false.
	 */
	private static final byte[] highStartPattern = { -5, 5 };
	private static final byte[] highMidPattern   = {  5, -5 };
	private static final byte[] highEndPattern   = {  5, -5 };
	private static final byte[] highRoundPattern = { -5, 5};

	private static final byte[] lowStartPattern  = { -5, -5 };
	private static final byte[] lowMidPattern    = {  5, 5 };
	private static final byte[] lowEndPattern    = {  5, 5 };
	private static final byte[] lowRoundPattern  = { -5, -5 };

	/**
	 * Eight-byte symbols writeSymbol8 writes when symbolBytePatternType is 0, with value 0 to 3
	 * selecting A to D; each fills the eight buffer bytes of one bit at the 11025 rate.
	 */
	private static final byte[] syncPatternA = {
		-128, -128, 
		   0,    0, 
		-128, -128, 
		  -1,   -1
	};
	private static final byte[] syncPatternB = {
		-128, -128, 
		  -1,   -1, 
		-128, -128, 
		   0,    0
	};
	private static final byte[] syncPatternC = {
		-128, -128, 
		  38,   38, 
		   0,    0, 
		  38,   38
	};
	private static final byte[] syncPatternD = {
		-128, -128, 
		 -38,  -38, 
		  -1,   -1, 
		 -38,  -38
	};

	/**
	 * Symbols writeSymbol8 uses for any symbolBytePatternType other than 0, in the same A-to-D
	 * order.
	 */
	private static final byte[] dataPatternA = {
		   0,    0, 
		   0,    0, 
		  -1,   -1, 
		  -1,   -1
	};
	private static final byte[] dataPatternB = {
		  -1,   -1, 
		  -1,   -1, 
		   0,    0, 
		   0,    0
	};
	private static final byte[] dataPatternC = {
		   0,    0, 
		   0,    0, 
		   0,    0, 
		   0,    0
	};
	private static final byte[] dataPatternD = {
		  -1,   -1, 
		  -1,   -1, 
		  -1,   -1, 
		  -1,   -1
	};

	/**
	 * Element 0 holds the previous bit (0 or 1) and element 1 the previous symbol (0 to 3); being
	 * static it is shared by every call, and modulate zeroes it first so it carries only from bit
	 * to bit within one frame.
	 */
	private static byte[] levelState = {0, 0};
	/**
	 * Six-byte symbols for writeSymbol6, one bit at the 14700 rate, with value 0 to 3 selecting A
	 * to D.
	 */
	private static final byte[] tailPatternA = {
		-128, -128, 
		   0,    0, 
		  -1,   -1
	};
	private static final byte[] tailPatternB = {
		-128, -128, 
		  -1,   -1, 
		   0,    0
	};
	private static final byte[] tailPatternC = {
		-128, -128, 
		   0,    0, 
		   0,    0
	};
	private static final byte[] tailPatternD = {
		-128, -128, 
		  -1,   -1, 
		  -1,   -1
	};



	/**
	 * Samples per bit are 44100 / frequency; leadingByteCount and preambleByteCount add zero bytes
	 * before and after the frame, and symbolBytePatternType picks the symbol table at the 11025
	 * rate. The returned array holds two bytes per sample.
	 */
	static byte[] modulate(byte[] bytes, double frequency, boolean premodulate, int leadingByteCount, int preambleByteCount, int symbolBytePatternType) {
		// Reset so the first symbol does not depend on the bits of an earlier call.
		levelState[0] = 0;
		levelState[1] = 0;

		int totalPaddingByteCount = leadingByteCount + preambleByteCount;
		// Samples per bit times a bit count of padding bytes, three more bytes and the payload,
		// eight bits each; the product is truncated to an int.
		int sampleCount = (int)((44100 / frequency) * (totalPaddingByteCount * 8 + 8 + 8 + bytes.length * 8 + 8));
		if (frequency > 10000) {
			// Example at 11025 (4 samples per bit) with leading 2, preamble 3 and 4 payload bytes:
			// (40+8+8+32+8+16)*4 = 448 samples, so 896 buffer bytes; the 13 bytes written take
			// 13*8*8 = 832 and the last 64 become -128.
			sampleCount = (int)((44100 / frequency) * (totalPaddingByteCount * 8 + 8 + 8 + bytes.length * 8 + 8 + 8 + 8));
		}
		
		// At 11025 and 14700 the writers advance 8 or 6 bytes per bit, which at 4 or 3 samples per
		// bit is the same two bytes per sample.
		byte[] buffer = new byte[2 * sampleCount];
		int index = 0;

		for (int i = 0; i < leadingByteCount; i++) {
			index = writeByte(buffer, index, (byte)0x00, frequency, false, symbolBytePatternType);
		}
		// After the zero run comes 0x01, that is seven more zero bits and then a single one bit
		// before the payload.
		index = writeByte(buffer, index, (byte)0x01, frequency, false, symbolBytePatternType);

		for (int i = 0; i < bytes.length; i++) {
			index = writeByte(buffer, index, bytes[i], frequency, false, symbolBytePatternType);
		}

		// One zero byte follows the payload; above 10000 two more follow, matching the two extra
		// bytes counted in sampleCount.
		index = writeByte(buffer, index, (byte)0x00, frequency, false, symbolBytePatternType);
		if (frequency > 10000) {
			index = writeByte(buffer, index, (byte)0x00, frequency, false, symbolBytePatternType);
			index = writeByte(buffer, index, (byte)0x00, frequency, false, symbolBytePatternType);
		}

		for (int i = 0; i < preambleByteCount; i++) {
			index = writeByte(buffer, index, (byte)0x00, frequency, false, symbolBytePatternType);
		}


// fill the rest of the buffer with silence
		// The rate-8 and rate-6 writers count index in buffer bytes; writeBitTone counts samples.
		int fillStart = ((frequency > 11024 && frequency < 11026) || (frequency > 14699 && frequency < 14701)) ? index : index << 1;
		// Everything from fillStart to the end becomes -128; in the 896-byte example this starts
		// at 832.
		for (int i = fillStart; i < buffer.length; i++) {
			buffer[i] = -128;
		}

		return buffer;
	}

	/**
	 * Writes the eight bits of b and returns the index after the last one, in the writer's own
	 * unit: buffer bytes at the two fixed rates, sample indexes otherwise. premodulate reaches
	 * only writeBitTone.
	 */
	private static int writeByte(byte[] buffer, int index, byte b, double frequency, boolean premodulate, int symbolBytePatternType) {
		// most significant bit first
		int mask = 0x80;
		for (int i = 0; i < 8; i++) {

// write bit in modulated manner
			if ((b & mask) > 0) {
				// These windows pick out 11025 and 14700 while tolerating doubles close to them;
				// modulate's fillStart test uses the same windows to choose between byte and
				// sample units.
				if (frequency > 11024 && frequency < 11026) {
					index = writeBitAtRate8(buffer, index, true, symbolBytePatternType);
				}
				else if (frequency > 14699 && frequency < 14701) {
					index = writeBitAtRate6(buffer, index, true);
				}
				else {
					index = writeBitTone(buffer, index, true, frequency, premodulate);
				}
			}
			else {
				if (frequency > 11024 && frequency < 11026) {
					index = writeBitAtRate8(buffer, index, false, symbolBytePatternType);
				}
				else if (frequency > 14699 && frequency < 14701) {
					index = writeBitAtRate6(buffer, index, false);
				}
				else {
					index = writeBitTone(buffer, index, false, frequency, premodulate);
				}
			}

			mask >>= 1;
		}

		return index;
	}

	/**
	 * Writes one bit as samples from index up to the next bit boundary and returns that boundary
	 * as the next sample index. A 1 uses roundPattern for the first half and endPattern for the
	 * second, a 0 midPattern then startPattern, so with premodulate false a 1 goes from -5 to 5
	 * and a 0 from 5 to -5.
	 */
	private static int writeBitTone(byte[] buffer, int index, boolean high, double frequency, boolean premodulate) {

		byte[] startPattern = premodulate ? highStartPattern : lowStartPattern;
		byte[] midPattern   = premodulate ? highMidPattern   : lowMidPattern;
		byte[] endPattern   = premodulate ? highEndPattern   : lowEndPattern;
		byte[] roundPattern = premodulate ? highRoundPattern : lowRoundPattern;

		int startIndex = index;

// use the next number that is a multiple of the modulation frequency
		int loopCount = (int)Math.ceil((double)startIndex * frequency / 44100) + 1;
		int endIndex = (int)(loopCount * 44100 / frequency);

		// The integer division runs before Math.round, so an odd span gives the shorter first
		// half: 0 to 21 gives midIndex 10.
		int midIndex = Math.round(startIndex + (endIndex - startIndex) / 2);

		int i;
		for (i = startIndex; i < midIndex; i++) {
			if (high) {
				// i << 1 turns the sample index into its two-byte buffer offset.
				System.arraycopy(roundPattern, 0, buffer, i << 1, 2);
			}
			else {
				System.arraycopy(midPattern, 0, buffer, i << 1, 2);
			}
		}
		for (; i < endIndex; i++) {
			if (high) {
				System.arraycopy(endPattern, 0, buffer, i << 1, 2);
			}
			else {
				System.arraycopy(startPattern, 0, buffer, i << 1, 2);
			}
		}

		return endIndex;
	}

	/**
	 * Writes one bit as an 8-byte symbol at byte offset index and returns index + 8 even when
	 * writeSymbol8 had no room. A bit that differs from levelState[0] picks 2 or 3, a repeat picks
	 * 0 or 1, and within each pair the higher value is chosen when the previous symbol was 1 or 2;
	 * from state {0, 0}, bits 1, 1, 0 give symbols 2, 1, 3.
	 */
	private static int writeBitAtRate8(byte[] buffer, int index, boolean bit, int symbolBytePatternType) {

		if (bit) {
			if (levelState[0] == 0) {
				if (levelState[1] == 0) {
					writeSymbol8(buffer, index, 2, symbolBytePatternType);
					levelState[1] = 2;
				}
				else if (levelState[1] == 1) {
					writeSymbol8(buffer, index, 3, symbolBytePatternType);
					levelState[1] = 3;
				}
				else if (levelState[1] == 2) {
					writeSymbol8(buffer, index, 3, symbolBytePatternType);
					levelState[1] = 3;
				}
				else {
					writeSymbol8(buffer, index, 2, symbolBytePatternType);
					levelState[1] = 2;
				}
			}
			else {
				if (levelState[1] == 0) {
					writeSymbol8(buffer, index, 0, symbolBytePatternType);
					levelState[1] = 0;
				}
				else if (levelState[1] == 1) {
					writeSymbol8(buffer, index, 1, symbolBytePatternType);
					levelState[1] = 1;
				}
				else if (levelState[1] == 2) {
					writeSymbol8(buffer, index, 1, symbolBytePatternType);
					levelState[1] = 1;
				}
				else {
					writeSymbol8(buffer, index, 0, symbolBytePatternType);
					levelState[1] = 0;
				}
			}
			// Recorded so the next call can tell a change from a repeat.
			levelState[0] = 1;
		}
		else {
			if (levelState[0] == 0) {
				if (levelState[1] == 0) {
					writeSymbol8(buffer, index, 0, symbolBytePatternType);
					levelState[1] = 0;
				}
				else if (levelState[1] == 1) {
					writeSymbol8(buffer, index, 1, symbolBytePatternType);
					levelState[1] = 1;
				}
				else if (levelState[1] == 2) {
					writeSymbol8(buffer, index, 1, symbolBytePatternType);
					levelState[1] = 1;
				}
				else {
					writeSymbol8(buffer, index, 0, symbolBytePatternType);
					levelState[1] = 0;
				}
			}
			else {
				if (levelState[1] == 0) {
					writeSymbol8(buffer, index, 2, symbolBytePatternType);
					levelState[1] = 2;
				}
				else if (levelState[1] == 1) {
					writeSymbol8(buffer, index, 3, symbolBytePatternType);
					levelState[1] = 3;
				}
				else if (levelState[1] == 2) {
					writeSymbol8(buffer, index, 3, symbolBytePatternType);
					levelState[1] = 3;
				}
				else {
					writeSymbol8(buffer, index, 2, symbolBytePatternType);
					levelState[1] = 2;
				}
			}
			levelState[0] = 0;
		}
		return index + 8;
	}

	/**
	 * Same state machine as writeBitAtRate8 but with six-byte symbols and no pattern type; it
	 * returns index + 6 whether or not writeSymbol6 wrote.
	 */
	private static int writeBitAtRate6(byte[] buffer, int index, boolean bit) {

		if (bit) {
			if (levelState[0] == 0) {
				if (levelState[1] == 0) {
					writeSymbol6(buffer, index, 2);
					levelState[1] = 2;
				}
				else if (levelState[1] == 1) {
					writeSymbol6(buffer, index, 3);
					levelState[1] = 3;
				}
				else if (levelState[1] == 2) {
					writeSymbol6(buffer, index, 3);
					levelState[1] = 3;
				}
				else {
					writeSymbol6(buffer, index, 2);
					levelState[1] = 2;
				}
			}
			else {
				if (levelState[1] == 0) {
					writeSymbol6(buffer, index, 0);
					levelState[1] = 0;
				}
				else if (levelState[1] == 1) {
					writeSymbol6(buffer, index, 1);
					levelState[1] = 1;
				}
				else if (levelState[1] == 2) {
					writeSymbol6(buffer, index, 1);
					levelState[1] = 1;
				}
				else {
					writeSymbol6(buffer, index, 0);
					levelState[1] = 0;
				}
			}
			levelState[0] = 1;
		}
		else {
			if (levelState[0] == 0) {
				if (levelState[1] == 0) {
					writeSymbol6(buffer, index, 0);
					levelState[1] = 0;
				}
				else if (levelState[1] == 1) {
					writeSymbol6(buffer, index, 1);
					levelState[1] = 1;
				}
				else if (levelState[1] == 2) {
					writeSymbol6(buffer, index, 1);
					levelState[1] = 1;
				}
				else {
					writeSymbol6(buffer, index, 0);
					levelState[1] = 0;
				}
			}
			else {
				if (levelState[1] == 0) {
					writeSymbol6(buffer, index, 2);
					levelState[1] = 2;
				}
				else if (levelState[1] == 1) {
					writeSymbol6(buffer, index, 3);
					levelState[1] = 3;
				}
				else if (levelState[1] == 2) {
					writeSymbol6(buffer, index, 3);
					levelState[1] = 3;
				}
				else {
					writeSymbol6(buffer, index, 2);
					levelState[1] = 2;
				}
			}
			levelState[0] = 0;
		}
		return index + 6;
	}

	/**
	 * Copies the chosen symbol to index and returns index + 8, or writes nothing and returns index
	 * when fewer than 8 bytes remain. Type 0 uses the sync table, any other type the data table;
	 * value 0, 1 or 2 picks A, B or C and any other value picks D.
	 */
	private static int writeSymbol8(byte[] buffer, int index, int value, int symbolBytePatternType) {

		if (0 == symbolBytePatternType) {
			// With an 896-byte buffer, index 888 still fits because 888 + 7 = 895, while 889 would
			// reach 896 and is skipped.
			if (index + 8 - 1 >= buffer.length) {
				return index;
			}

			if      (0 == value) {
				buffer[index]     = syncPatternA[0];
				buffer[index + 1] = syncPatternA[1];
				buffer[index + 2] = syncPatternA[2];
				buffer[index + 3] = syncPatternA[3];
				buffer[index + 4] = syncPatternA[4];
				buffer[index + 5] = syncPatternA[5];
				buffer[index + 6] = syncPatternA[6];
				buffer[index + 7] = syncPatternA[7];
			}
			else if (1 == value) {
				buffer[index]     = syncPatternB[0];
				buffer[index + 1] = syncPatternB[1];
				buffer[index + 2] = syncPatternB[2];
				buffer[index + 3] = syncPatternB[3];
				buffer[index + 4] = syncPatternB[4];
				buffer[index + 5] = syncPatternB[5];
				buffer[index + 6] = syncPatternB[6];
				buffer[index + 7] = syncPatternB[7];
			}
			else if (2 == value) {
				buffer[index]     = syncPatternC[0];
				buffer[index + 1] = syncPatternC[1];
				buffer[index + 2] = syncPatternC[2];
				buffer[index + 3] = syncPatternC[3];
				buffer[index + 4] = syncPatternC[4];
				buffer[index + 5] = syncPatternC[5];
				buffer[index + 6] = syncPatternC[6];
				buffer[index + 7] = syncPatternC[7];
			}
			else {
				buffer[index]     = syncPatternD[0];
				buffer[index + 1] = syncPatternD[1];
				buffer[index + 2] = syncPatternD[2];
				buffer[index + 3] = syncPatternD[3];
				buffer[index + 4] = syncPatternD[4];
				buffer[index + 5] = syncPatternD[5];
				buffer[index + 6] = syncPatternD[6];
				buffer[index + 7] = syncPatternD[7];
			}

			return index + 8;
		}

		if (index + 8 - 1 >= buffer.length) {
			return index;
		}

		if      (0 == value) {
			buffer[index]     = dataPatternA[0];
			buffer[index + 1] = dataPatternA[1];
			buffer[index + 2] = dataPatternA[2];
			buffer[index + 3] = dataPatternA[3];
			buffer[index + 4] = dataPatternA[4];
			buffer[index + 5] = dataPatternA[5];
			buffer[index + 6] = dataPatternA[6];
			buffer[index + 7] = dataPatternA[7];
		}
		else if (1 == value) {
			buffer[index]     = dataPatternB[0];
			buffer[index + 1] = dataPatternB[1];
			buffer[index + 2] = dataPatternB[2];
			buffer[index + 3] = dataPatternB[3];
			buffer[index + 4] = dataPatternB[4];
			buffer[index + 5] = dataPatternB[5];
			buffer[index + 6] = dataPatternB[6];
			buffer[index + 7] = dataPatternB[7];
		}
		else if (2 == value) {
			buffer[index]     = dataPatternC[0];
			buffer[index + 1] = dataPatternC[1];
			buffer[index + 2] = dataPatternC[2];
			buffer[index + 3] = dataPatternC[3];
			buffer[index + 4] = dataPatternC[4];
			buffer[index + 5] = dataPatternC[5];
			buffer[index + 6] = dataPatternC[6];
			buffer[index + 7] = dataPatternC[7];
		}
		else {
			buffer[index]     = dataPatternD[0];
			buffer[index + 1] = dataPatternD[1];
			buffer[index + 2] = dataPatternD[2];
			buffer[index + 3] = dataPatternD[3];
			buffer[index + 4] = dataPatternD[4];
			buffer[index + 5] = dataPatternD[5];
			buffer[index + 6] = dataPatternD[6];
			buffer[index + 7] = dataPatternD[7];
		}

		return index + 8;
	}

	/**
	 * Six-byte counterpart of writeSymbol8 over the tail table; it writes only when index + 5 lies
	 * inside the buffer and otherwise returns index unchanged.
	 */
	private static int writeSymbol6(byte[] buffer, int index, int value){
		if (index + 6 - 1 >= buffer.length) {
			return index;
		}

		if      (0 == value) {
			buffer[index]     = tailPatternA[0];
			buffer[index + 1] = tailPatternA[1];
			buffer[index + 2] = tailPatternA[2];
			buffer[index + 3] = tailPatternA[3];
			buffer[index + 4] = tailPatternA[4];
			buffer[index + 5] = tailPatternA[5];
		}
		else if (1 == value) {
			buffer[index]     = tailPatternB[0];
			buffer[index + 1] = tailPatternB[1];
			buffer[index + 2] = tailPatternB[2];
			buffer[index + 3] = tailPatternB[3];
			buffer[index + 4] = tailPatternB[4];
			buffer[index + 5] = tailPatternB[5];
		}
		else if (2 == value) {
			buffer[index]     = tailPatternC[0];
			buffer[index + 1] = tailPatternC[1];
			buffer[index + 2] = tailPatternC[2];
			buffer[index + 3] = tailPatternC[3];
			buffer[index + 4] = tailPatternC[4];
			buffer[index + 5] = tailPatternC[5];
		}
		else {
			buffer[index]     = tailPatternD[0];
			buffer[index + 1] = tailPatternD[1];
			buffer[index + 2] = tailPatternD[2];
			buffer[index + 3] = tailPatternD[3];
			buffer[index + 4] = tailPatternD[4];
			buffer[index + 5] = tailPatternD[5];
		}
		return index + 6;
	}
}
