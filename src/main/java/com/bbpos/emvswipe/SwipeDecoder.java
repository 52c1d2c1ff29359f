/*
 * Assembles decoded bits into bytes, most significant bit first, inside one of two 2048-byte
 * buffers, and hands out completed frames. The caller drives it with setState and then feedBit for
 * each bit, and collects results with isFrameReady and takeFrame. In SILENCE mode a frame ends
 * when setState moves from DATA to IDLE. In LENGTH mode feedBit checks the first bytes and ends
 * the frame after a byte count. It also derives pulse-length thresholds from the sample rate and
 * bit rate and exposes them through getters.
 */
package com.bbpos.emvswipe;

final class SwipeDecoder {

  /**
   * Set only in the constructor; it decides whether feedBit or setState ends a frame.
   */
  private DecodeMode mode;
  private DecodeState state = DecodeState.IDLE;

  /**
   * Starts at 44100 and becomes 16000 only when the constructor is given that PCM rate.
   */
  private int sampleRate;
  private double samplesPerBit;
  private int bitRate;

  /**
   * Double buffer: decoding writes into currentBuffer while completedBuffer holds the last
   * finished frame until takeFrame copies it.
   */
  private byte[] bufferA = new byte[2048];
  private byte[] bufferB = new byte[2048];
  private byte[] currentBuffer = bufferA;
  private byte[] completedBuffer = null;

  /**
   * Index of the byte being filled; it stops at 2047, so writes stay inside the 2048-byte buffers.
   */
  private int byteIndex = 0;
  private int frameLength = 0;
  /**
   * While set, a finished frame waits in completedBuffer and no further swap happens.
   */
  private boolean frameReady = false;

  /**
   * Selects the bit being written, moving from 0x80 down to 0x01.
   */
  private byte bitMask = (byte) 0x80;

  private double quarterSymbolLength, shortPulseLength, sixtyPercentLength,
      threeQuarterLength, oneAndQuarterLength, oneAndThreeQuartersLength, twoAndQuarterLength,
      sixSymbolLength;

  /**
   * Their sum is the byte count that ends a LENGTH-mode frame.
   */
  private int preambleCount = 0;
  private int dataOffset = 0;
  /**
   * In feedBit, only whether this is null and whether it has any element affect the outcome.
   */
  private LengthEncoder[] detectors;

  protected static final byte[] SYNC_PATTERN = new byte[] { (byte)0xB7, (byte)0x41, (byte)0xB0,
      (byte)0x44 };

  // ---------- getters ----------

  final boolean isFrameReady() {
    return frameReady;
  }
  
  final int getBitRate() {
    return bitRate;
  }
  
  final DecodeMode getMode() {
    return mode;
  }
  
  final DecodeState getState() {
    return state;
  }
  
  final double getSamplesPerBit() {
    return samplesPerBit;
  }
  
  final double getQuarterSymbolLength() {
    return quarterSymbolLength;
  }
  
  final double getShortPulseLength() {
    return shortPulseLength;
  }
  
  final double getSixtyPercentLength() {
    return sixtyPercentLength;
  }
  
  final double getThreeQuarterLength() {
    return threeQuarterLength;
  }
  
  final double getOneAndQuarterLength() {
    return oneAndQuarterLength;
  }
  
  final double getOneAndThreeQuartersLength() {
    return oneAndThreeQuartersLength;
  }
  
  final double getTwoAndQuarterLength() {
    return twoAndQuarterLength;
  }
  
  final double getSixSymbolLength() {
    return sixSymbolLength;
  }

  /**
   * Example: rateOfSpi 1000 with rateOfPcm 8000 keeps 44100 Hz, giving 44.1 samples per bit; with
   * rateOfPcm 16000 it gives 16.0.
   */
  public SwipeDecoder(DecodeMode mode, int rateOfSpi, int rateOfPcm, LengthEncoder[] detectors) {
    this.detectors = detectors;
    this.mode = mode;
    this.sampleRate = 44100;
    bitRate = rateOfSpi;

    // The division is done in double, so a bitRate of 0 gives Infinity rather than throwing.
    samplesPerBit = (double) sampleRate / bitRate;
    computeThresholds();

    // only a 16000 Hz PCM rate replaces the 44100 Hz default
    if (rateOfPcm == 16000) {
      sampleRate = rateOfPcm;
      samplesPerBit = (double) sampleRate / bitRate;

      // Recomputed because the first thresholds were based on 44100 Hz.
      computeThresholds();
    }

    reset();
  }

  /**
   * Clears frame progress and allocates fresh buffers, dropping any frame not yet taken; mode,
   * rates, thresholds and detectors keep their values.
   */
  final void reset() {
    state = DecodeState.IDLE;
    bufferA = new byte[2048];
    bufferB = new byte[2048];
    currentBuffer = bufferA;
    completedBuffer = null;
    byteIndex = 0;
    frameLength = 0;
    bitMask = (byte) 0x80;
    frameReady = false;

    preambleCount = 0;
    dataOffset = 0;
  }

  /**
   * 
   * @param bit 0 clears the current bit, 1 sets it.
   */
  final void feedBit(byte bit) {
    // set or clear the current bit
    if (bit == 0) {
      // Any value other than 0 or 1 leaves the bit as it was, but the mask still advances.
      currentBuffer[byteIndex] &= ~bitMask;
    } else if (bit == 1) {
      currentBuffer[byteIndex] |= bitMask;
    }

    // The shift sign-extends 0x80 to 0xC0, so the next line clears the top bit: 0x80, 0x40, down
    // to 0x01, then 0 after eight bits.
    bitMask = (byte) (bitMask >> 1);
    bitMask &= ~0x80;
    
    if (bitMask == 0) { // when we finish processing a byte...
      bitMask = (byte) 0x80; // reset the bit mask
      // At 2047 the index stops advancing, so any further bytes overwrite the last slot.
      if (byteIndex < 2047)
        byteIndex++; // increment the byte index

      // SILENCE frames are finished in setState, not here.
      if (mode != DecodeMode.SILENCE) {
        if (mode == DecodeMode.LENGTH && detectors != null) {

          int currentValue = (currentBuffer[0] & 0xff);
          // After the first byte: a zero byte with at least one detector keeps decoding. A
          // non-zero byte, or an empty detector array, calls setState(IDLE), which zeroes
          // byteIndex only if the state actually changes.
          if (byteIndex == 1) {
            Boolean detectedOperation = false;
            for (LengthEncoder detector : detectors) {
              if (currentValue == 0) {
                dataOffset = 0;
                detectedOperation = true;
                break;
              }
            }

            if (!detectedOperation) {
              setState(DecodeState.IDLE);
            }
          } else if (byteIndex == 4) {
            for (LengthEncoder detector : detectors) {
              if (currentValue == 0) {
                preambleCount = 0;
                break;
              }
            }
          } else {
            if (byteIndex > 4) {
              // From the fifth byte on, reaching dataOffset + preambleCount ends the frame, and
              // that sum, not byteIndex, becomes frameLength.
              if (byteIndex >= dataOffset + preambleCount) {
                // Called before the swap; when it changes the state it has already zeroed
                // byteIndex.
                setState(DecodeState.IDLE);

                // If the previous frame has not been taken, its buffer is kept and the bytes just
                // decoded are not published.
                if (!frameReady) {
                  // The filled buffer becomes completedBuffer and decoding continues in the other
                  // one, so takeFrame reads data that later bits do not touch.
                  if (currentBuffer == bufferA) {
                    currentBuffer = bufferB;
                    completedBuffer = bufferA;
                  } else {
                    currentBuffer = bufferA;
                    completedBuffer = bufferB;
                  }

                  frameReady = true;
                  byteIndex = 0;
                  bitMask = (byte) 0x80;
                  frameLength = dataOffset + preambleCount;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Entry actions run only on a real change; calling it with the current state does nothing.
   */
  final void setState(DecodeState newState) {
    DecodeState oldState = state;
    if (newState != state) {
      state = newState;

      if (state == DecodeState.IDLE) {
        if (mode == DecodeMode.SILENCE) {
          // Completes a frame of byteIndex whole bytes, so bits of a partial byte are dropped:
          // after 83 bits, frameLength is 10. Nothing happens while frameReady is still set.
          if (oldState == DecodeState.DATA && !frameReady) {
            if (currentBuffer == bufferA) {
              currentBuffer = bufferB;
              completedBuffer = bufferA;
            } else {
              currentBuffer = bufferA;
              completedBuffer = bufferB;
            }

            frameReady = true;
            frameLength = byteIndex;
            byteIndex = 0;
            bitMask = (byte) 0x80;
          }
        } else if (mode == DecodeMode.LENGTH) {
        }

        // Every entry into IDLE restarts bit assembly at byte 0 and the top bit.
        byteIndex = 0;
        bitMask = (byte) 0x80;
      } else if (state == DecodeState.PREAMBLE) {
        // Clearing frameReady means a finished frame not yet taken is no longer reported, and the
        // next swap can reuse its buffer.
        frameReady = false;
        dataOffset = 0;
        preambleCount = 0;
        byteIndex = 0;
        bitMask = (byte) 0x80;
      } else if (state == DecodeState.DATA) {
      }
    }

    DecodeState newerState = state;
    if (oldState != newerState) {
      if (oldState == DecodeState.IDLE && newerState == DecodeState.PREAMBLE) {
      } else if (oldState == DecodeState.PREAMBLE && newerState == DecodeState.DATA) {
      } else if (oldState == DecodeState.DATA && newerState == DecodeState.IDLE) {
      } else if (oldState == DecodeState.PREAMBLE && newerState == DecodeState.IDLE) {
      }
    }
  }

  /**
   * Returns a copy of frameLength bytes and clears frameReady so the next frame can be swapped in.
   * Check isFrameReady first: completedBuffer is null after reset until a frame completes, and
   * System.arraycopy throws NullPointerException for a null source.
   */
  final byte[] takeFrame() {
    byte[] buf = new byte[frameLength];
    System.arraycopy(completedBuffer, 0, buf, 0, frameLength);
    frameReady = false;
    return buf;
  }

  /**
   * Each threshold is samplesPerBit times a fixed factor: at 44.1 samples per bit, 0.25 gives
   * 11.025 and 6.0 gives 264.6.
   */
  private void computeThresholds() {
    quarterSymbolLength = samplesPerBit * .25;
    shortPulseLength = samplesPerBit * .4;
    sixtyPercentLength = samplesPerBit * .6;
    threeQuarterLength = samplesPerBit * .75;
    oneAndQuarterLength = samplesPerBit * 1.25;
    oneAndThreeQuartersLength = samplesPerBit * 1.75;
    twoAndQuarterLength = samplesPerBit * 2.25;
    sixSymbolLength = samplesPerBit * 6.0;
  }
}
