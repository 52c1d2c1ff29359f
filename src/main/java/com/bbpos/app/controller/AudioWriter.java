package com.bbpos.app.controller;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bbpos.emvswipe.ToneEncoder;

/**
 * Plays frames to the reader through the headset jack in the EmvSwipe engine's line code
 * (ToneEncoder), so that an older-protocol reader hears the handshake and the facade can hand it
 * over to that engine; AudioDecoder reads the same code back.
 */
final class AudioWriter extends DataSender {
    private final BBDeviceController controller;
    private final CommChannel channel;

    AudioWriter(BBDeviceController controller, CommChannel channel) {
        this.controller = controller;
        this.channel = channel;
    }

    @Override
    protected void send(byte[] data) {
        byte[] tone = ToneEncoder.encode(data); // 8-bit stereo PCM at 44.1 kHz
        // MODE_STATIC plays from a single write, so the buffer holds the whole tone and is never
        // below the platform minimum.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), tone.length);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);
        try {
            track.write(tone, 0, tone.length);
            track.play();
            // the play time of the buffer, so that frames do not overlap
            Thread.sleep(tone.length * 1000L / 88200 + 50);
        } catch (Exception e) {
            // Failures are reported as an info string and not thrown, and the frame is lost.
            controller.notifyInfoString("audio out: " + e);
        } finally {
            // Released on every path, so each frame's track is freed.
            track.release();
        }
    }
}
