package com.bbpos.app.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;

/**
 * Follows the headset jack (as the other facade copy's receiver does): a plug with a microphone
 * keeps the audio link live, anything else ends it and mutes the music stream. Any plug broadcast,
 * the sticky one at registration included, marks the receiver registered.
 */
final class HeadsetReceiver extends BroadcastReceiver {
    private final BBDeviceController owner;
    boolean registered = false;
    boolean connected = false;

    HeadsetReceiver(BBDeviceController owner) {
        this.owner = owner;
    }

    static boolean isReady(HeadsetReceiver receiver) {
        return receiver != null && receiver.registered && receiver.connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        registered = true;
        connected = intent.getIntExtra("state", 0) != 0 && intent.getIntExtra("microphone", 0) != 0;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (connected) {
            if (owner.headsetPlugged) {
                owner.resetStateFlags();
            }
            if (owner.getCurrentMode() == DeviceMode.AUDIO) {
                owner.applyVolumeLevel();
            }
            return;
        }
        if (owner.headsetPlugged) {
            owner.stopAudio();
        }
        if (DeviceHandler.channel != null) {
            DeviceHandler.channel.reset();
        }
        if (AudioState.delayVolume) {
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }).start();
        } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            // this model is set to full music volume instead of being muted
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        } else {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }
}
