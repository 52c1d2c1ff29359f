package com.zallatia.acom;

import android.media.AudioTrack;

/**
 * Builds the AudioTrack used to play audio data from an offset, at a volume.
 */
public interface AudioTrackFactory {

    /**
     * Create AudioTrack
     *
     * @return the new created track
     */
    AudioTrack createAudioTrack(byte[] audioData, int bodyOffset, int bodyLength, int volume);
}
