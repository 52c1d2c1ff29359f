package com.bbpos.app.controller;

import java.io.ByteArrayOutputStream;

/**
 * Reads the reader's F2F signal sample by sample (see AudioWriter). It measures the samples between
 * level changes: about one bit cell is a 0, two halves are a 1. At least eight zeros followed by a 1
 * start a frame; a cell and a half without a change ends it, and the whole bytes read are the frame.
 */
final class AudioDecoder {
    private final DecoderMode mode;
    private final int samplesPerBit;
    private final int threshold;
    private int level = 0;
    private int sinceChange = 0;
    private boolean halfPending = false;
    private int zeros = 0;
    private boolean receiving = false;
    private int bitCount = 0;
    private int current = 0;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private byte[] data = new byte[0];

    AudioDecoder(DecoderMode mode, int channels, int sampleRate, int samplesPerBit, Object filters, int threshold) {
        this.mode = mode;
        this.samplesPerBit = samplesPerBit;
        this.threshold = threshold;
    }

    /** Takes one sample; true when it completed a frame, which getData then returns. */
    boolean decode(short sample) {
        int limit = mode == DecoderMode.NOISY ? threshold * 2 : threshold;
        int newLevel = sample > limit ? 1 : sample < -limit ? -1 : level;
        sinceChange++;
        if (newLevel != level && newLevel != 0) {
            boolean first = level == 0;
            level = newLevel;
            int interval = sinceChange;
            sinceChange = 0;
            if (!first) {
                onInterval(interval);
            }
        } else if (sinceChange > samplesPerBit * 3 / 2 && (receiving || zeros > 0)) {
            return endFrame();
        }
        return false;
    }

    private void onInterval(int interval) {
        boolean half = interval < samplesPerBit * 3 / 4;
        if (half) {
            if (!halfPending) {
                halfPending = true;
                return;
            }
            halfPending = false;
            onBit(1);
        } else {
            halfPending = false;
            onBit(0);
        }
    }

    private void onBit(int bit) {
        if (!receiving) {
            if (bit == 0) {
                zeros++;
            } else if (zeros >= 8) {
                receiving = true;
            } else {
                zeros = 0;
            }
            return;
        }
        current = current << 1 | bit;
        if (++bitCount % 8 == 0) {
            bytes.write(current);
            current = 0;
        }
    }

    private boolean endFrame() {
        boolean done = receiving && bytes.size() > 0;
        data = bytes.toByteArray();
        bytes.reset();
        receiving = false;
        halfPending = false;
        zeros = 0;
        bitCount = 0;
        current = 0;
        level = 0;
        sinceChange = 0;
        return done;
    }

    byte[] getData() {
        return data;
    }

    /** True while a frame (or its preamble) is coming in. */
    boolean isReceiving() {
        return receiving || zeros > 0;
    }
}
