package com.ralnenor.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * Whether this phone can drive an audio-jack reader: the reader answers on the microphone line,
 * auto-configuration sets the output volume, and the reader's answers need the microphone unmuted.
 */
final class DeviceSupport
{
    private final Context context;
    private final AudioManager audioManager;

    DeviceSupport(final Context context)
    {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean isSupported()
    {
        // No audio service or no microphone feature means no reader can be driven.
        return audioManager != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    boolean isAutoConfigSupported()
    {
        // Fixed-volume devices cannot be auto-configured. This method and isEnabled assume
        // audioManager is non-null, so call isSupported first.
        return !audioManager.isVolumeFixed();
    }

    boolean isEnabled()
    {
        return !audioManager.isMicrophoneMute();
    }
}
