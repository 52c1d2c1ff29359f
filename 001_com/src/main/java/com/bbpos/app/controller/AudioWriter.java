package com.bbpos.app.controller;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays frames to the reader through the headset jack. The modulation is two-frequency coherent
 * phase (F2F): every bit cell of AudioState.decoderFrameSize samples starts with a level change and
 * a 1 bit changes level again in mid-cell. A frame is a preamble of zeros, a 1 start bit, the bytes
 * MSB first and four trailing zeros; AudioDecoder reads the same signal back.
 */
final class AudioWriter extends DataSender {
    static final int PREAMBLE_BITS = 16;
    static final int TRAILER_BITS = 4;
    static final short AMPLITUDE = 24000;
    private final BBDeviceController controller;
    private final CommChannel channel;

    AudioWriter(BBDeviceController controller, CommChannel channel) {
        this.controller = controller;
        this.channel = channel;
    }

    /** The 16-bit mono samples of one frame, with one bit cell of silence at each end. */
    static short[] modulate(byte[] data, int samplesPerBit) {
        int bits = PREAMBLE_BITS + 1 + data.length * 8 + TRAILER_BITS;
        short[] out = new short[(bits + 2) * samplesPerBit];
        int pos = samplesPerBit;
        short level = AMPLITUDE;
        for (int b = 0; b < bits; b++) {
            boolean one;
            int k = b - PREAMBLE_BITS - 1;
            if (b < PREAMBLE_BITS) {
                one = false;
            } else if (b == PREAMBLE_BITS) {
                one = true;
            } else if (k < data.length * 8) {
                one = (data[k / 8] >> (7 - k % 8) & 1) == 1;
            } else {
                one = false;
            }
            level = (short) -level;
            for (int s = 0; s < samplesPerBit; s++) {
                if (one && s == samplesPerBit / 2) {
                    level = (short) -level;
                }
                out[pos++] = level;
            }
        }
        return out;
    }

    @Override
    protected void send(byte[] data) {
        short[] samples = modulate(data, AudioState.decoderFrameSize);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, samples.length * 2, AudioTrack.MODE_STATIC);
        try {
            track.write(samples, 0, samples.length);
            track.play();
            // the play time of the buffer, so that frames do not overlap
            Thread.sleep(samples.length * 1000L / 44100 + 50);
        } catch (Exception e) {
            controller.notifyInfoString("audio out: " + e);
        } finally {
            track.release();
        }
    }
}
