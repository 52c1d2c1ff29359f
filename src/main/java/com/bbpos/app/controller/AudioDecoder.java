package com.bbpos.app.controller;

import com.bbpos.emvswipe.PulseDecoder;

/**
 * Reads the reader's signal sample by sample with the EmvSwipe engine's own decoder (PulseDecoder),
 * the line code AudioWriter plays. The recording is mono and the mode is always SILENCE: a frame
 * ends when the line goes quiet.
 */
final class AudioDecoder {
    private final PulseDecoder decoder;
    /**
     * This is empty before the first frame, so getData never returns null.
     */
    private byte[] data = new byte[0];

    AudioDecoder(DecoderMode mode, int channels, int sampleRate, int samplesPerBit, Object filters, int threshold) {
        // The decoder is built from the sample rate, the bit-cell length and the threshold.
        decoder = new PulseDecoder(sampleRate, samplesPerBit, threshold);
    }

    /** Takes one sample; true when it completed a frame, which getData then returns. */
    boolean decode(short sample) {
        if (!decoder.feedSample(sample)) {
            return false;
        }
        // Each completed frame replaces the previous one, so a frame that was not read is lost.
        data = decoder.nextFrame();
        return true;
    }

    byte[] getData() {
        return data;
    }

    /** True while a frame (or its preamble) is coming in. */
    boolean isReceiving() {
        return decoder.isReceiving();
    }
}
