package com.bbpos.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.app.controller.SwipeReader.DeviceMode;

/**
 * Reacts to headset plug and unplug events by setting reader audio and volume, and by closing any
 * open session on unplug.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
    private EmvSwipeController2 terminal;
    private EmvSwipeController2 device;
    boolean headsetConnected = false;
    boolean headsetEventSeen = false;

    private HeadsetPlugReceiver(EmvSwipeController2 outer, EmvSwipeController2 swipeController) {
        super();
        this.device = outer;
        this.terminal = swipeController;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            headsetEventSeen = true;
            int state = intent.getExtras().getInt("state"); // state: 0 unplug / 1 plug
            int microphone = intent.getExtras().getInt("microphone");
            // A plug without a microphone is treated as disconnected.
            if (state == 0 || microphone == 0) {
                headsetConnected = false;
            } else {
                headsetConnected = true;
            }
            AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            //cust device model
            if (headsetConnected) {
                EmvSwipeController2.audioEnabled(device, false);
                if (EmvSwipeController2.headsetPlugged)
                    terminal.postStopped();
                // On these models, running audio is paused for 200 ms and then resumed.
                if (Build.MODEL.equalsIgnoreCase("DROID Pro") ||
                    Build.MODEL.equalsIgnoreCase("DROID2") ||
                    Build.MODEL.equalsIgnoreCase("DROIDX") ||
                    Build.MODEL.equalsIgnoreCase("MB612") ||
                    Build.MODEL.equalsIgnoreCase("ME525+")
                    ) {
                    if (EmvSwipeController2.audioSender.isPlaying()) {
                        EmvSwipeController2.audioSender.pause();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            EmvSwipeController2.audioSender.resume();
                        } catch (Exception e) {
                        }
                    }
                }
                //end of cust device model

                device.adjustVolume();
            } else {
                if (EmvSwipeController2.headsetPlugged)
                    terminal.postReset();
                if (EmvSwipeController2.sessionOpen) {
                    DeviceMode currentMode = EmvSwipeController2.swipeDevice.currentMode();
                    // sessionOpen is cleared before the session closes, so tasks that run
                    // meanwhile take the raw path.
                    EmvSwipeController2.sessionOpen = false;
                    EmvSwipeController2.swipeDevice.closeSession();
                    EmvSwipeController2.swipeDevice.finishCleanup();
                    // Powers on again only if the session was in AUDIO mode.
                    if (currentMode == DeviceMode.AUDIO) {
                        device.powerOn();
                    }
                }
                // Dropping the last response makes the next start see no marker and use the 0x86
                // layout.
                EmvSwipeController2.responseData = null;
                device.cancelAll();

                if (AudioConfig.delayEnabled) {
                    // mute the stream after a short delay
                    new Thread(new VolumeResetTask(this, localAudioManager)).start();
                } else {
                    // This model is set to maximum volume instead of muted.
                    if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                        localAudioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            localAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    } else {
                        localAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                }

            }
        }
    }
}
