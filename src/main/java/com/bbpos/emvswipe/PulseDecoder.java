package com.bbpos.emvswipe;

/**
 * Turns recorded 16-bit samples back into frames (the reverse of ToneEncoder): finds level flips
 * with a hysteresis threshold, reads one cell-long interval as a 0 bit and two half-cell intervals
 * as a 1 bit, waits for the sync bytes, and hands the bits after them to a SwipeDecoder until the
 * line stays quiet for six cells. Public, as the line code of the engine's readers is also the
 * one the BBDevice facade (com.bbpos.app.controller) reads in audio mode.
 */
public final class PulseDecoder {
    private final SwipeDecoder bits;
    private final int threshold;
    private int level = 0;
    private int sinceEdge = 0;
    private boolean halfPending = false;
    private int syncRegister = 0;
    /**
     * The four sync bytes are packed high byte first, so the 32-bit shift register equals this
     * once the last 32 bits read match them.
     */
    private static final int SYNC = ((SwipeDecoder.SYNC_PATTERN[0] & 0xFF) << 24) | ((SwipeDecoder.SYNC_PATTERN[1] & 0xFF) << 16)
            | ((SwipeDecoder.SYNC_PATTERN[2] & 0xFF) << 8) | (SwipeDecoder.SYNC_PATTERN[3] & 0xFF);

    /**
     * @param cellLength samples per bit cell
     * @param threshold smallest sample magnitude that counts as a level
     */
    public PulseDecoder(int sampleRate, int cellLength, int threshold) {
        // Cells per second: for example, 44100 / 16 = 2756.25, which rounds to 2756.
        this.bits = new SwipeDecoder(DecodeMode.SILENCE, Math.round((float) sampleRate / cellLength), sampleRate, null);
        this.threshold = threshold;
    }

    /** Returns true when a frame is ready for nextFrame(). */
    public boolean feedSample(short sample) {
        sinceEdge++;
        // Hysteresis: a sample between -threshold and threshold keeps the current level.
        int newLevel = sample > threshold ? 1 : sample < -threshold ? -1 : level;
        if (newLevel != level) {
            int interval = sinceEdge;
            // The first flip after quiet has no earlier edge, so its interval is not decoded.
            boolean first = level == 0;
            level = newLevel;
            sinceEdge = 0;
            if (!first) {
                onInterval(interval);
            }
        } else if (sinceEdge > bits.getSixSymbolLength() && level != 0) {
            // quiet line: the frame, if any, is complete
            level = 0;
            halfPending = false;
            syncRegister = 0;
            bits.setState(DecodeState.IDLE);
        }
        return bits.isFrameReady();
    }

    public byte[] nextFrame() {
        return bits.isFrameReady() ? bits.takeFrame() : null;
    }

    /** True from the first bit of a frame's preamble until the line goes quiet. */
    public boolean isReceiving() {
        return bits.getState() != DecodeState.IDLE;
    }

    private void onInterval(int interval) {
        // Intervals under a quarter cell are dropped, although the edge has already restarted the
        // count.
        if (interval < bits.getQuarterSymbolLength()) {
            return;
        }
        if (interval < bits.getThreeQuarterLength()) {
            // A 1 needs two half-cell intervals in a row, and halfPending holds the first one.
            if (halfPending) {
                halfPending = false;
                onBit(1);
            } else {
                halfPending = true;
            }
        } else if (interval < bits.getOneAndThreeQuartersLength()) {
            halfPending = false;
            onBit(0);
        } else {
            // An interval of 1.75 cells or more breaks the frame, and sync starts over.
            halfPending = false;
            syncRegister = 0;
            bits.setState(DecodeState.IDLE);
        }
    }

    private void onBit(int bit) {
        if (bits.getState() == DecodeState.DATA) {
            bits.feedBit((byte) bit);
            return;
        }
        if (bits.getState() == DecodeState.IDLE) {
            bits.setState(DecodeState.PREAMBLE);
        }
        syncRegister = (syncRegister << 1) | bit;
        if (syncRegister == SYNC) {
            bits.setState(DecodeState.DATA);
        }
    }
}
