package com.zallatia.acom;

import android.media.AudioTrack;

/**
 * Builds the AudioTrack that plays data encoded as audio, at a sample rate and gain.
 */
public interface AudioTrackFactory {

    /**
     * Create AudioTrack
     *
     * @return the new created track
     */
    AudioTrack createAudioTrack(byte[] data, int sampleRate, int gainPercentage, int gapMillis);
}
