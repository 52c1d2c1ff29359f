package com.bbpos.app.controller;

import android.media.MediaRecorder;

import com.bbpos.emvswipe.ToneEncoder;

/** The audio link's shared settings and the parts of the current audio session. */
final class AudioState {
    private AudioState() {
    }

    /** The byte in front of every audio frame: it tells the reader the host's decoder rate. */
    static int header = 0x02;
    /** Samples of one bit cell at 44.1 kHz, in both directions: the EmvSwipe engine's line code. */
    static int decoderFrameSize = ToneEncoder.cellLength();
    /**
     * Mono, as AudioDecoder expects.
     */
    static int decoderChannels = 1;
    /** Amplitude a sample must pass to count as a level change. */
    static int decoderOptions = 2000;
    static int audioSource = MediaRecorder.AudioSource.MIC;
    static boolean delayVolume = false;
    static int volumeOffset = 0;
    static String savedSetting = "";

    /**
     * The current session's parts are static, so there is one audio session per process.
     */
    static BBDeviceController controller;
    static DeviceHandler handler;
    static AudioWriter writer;
    static AudioReceiver receiver;
}
