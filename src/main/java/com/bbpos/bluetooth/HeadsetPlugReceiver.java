/*
 * Watches headset-plug broadcasts and records whether a headset with a microphone is plugged in.
 * On a plug, it tells the controller and sets the music stream to its maximum volume minus a
 * per-model step. On an unplug, it tells the controller and sets the music stream volume to zero.
 * The timing depends on the device model: the change is made directly after 50 ms on the receiving
 * thread, posted to the main handler, or run on a new thread after 300 ms.
 */
package com.bbpos.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetPlugReceiver extends BroadcastReceiver {

    /**
     * True only when the latest HEADSET_PLUG broadcast had both a non-zero state and a non-zero
     * microphone value.
     */
    boolean headsetPlugged;

    /** Whether the receiver has seen a headset with a microphone plugged in (false without a receiver). */
    static boolean isHeadsetPlugged(HeadsetPlugReceiver receiver) {
        return receiver != null && receiver.headsetPlugged;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            // A missing extra reads as 0, which counts as unplugged.
            int state = intent.getExtras().getInt("state");
            int microphone = intent.getExtras().getInt("microphone");
            this.headsetPlugged = state != 0 && microphone != 0;
            AudioManager audioManager = (AudioManager)context.getSystemService("audio");
            if(headsetPlugged) {
                // Number of steps below maximum; for example, a maximum of 15 and a step of 2
                // gives volume 13.
                int volumeStep = 0;
                WisePadController.instance.onDevicePlugged();

                if(Build.MODEL.equalsIgnoreCase("HTC One")) {
                    volumeStep = 4;
                } else if(Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
                    volumeStep = 3;
                } else if(Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("ME525+")) {
                    volumeStep = 2;
                } else if(!Build.MANUFACTURER.equalsIgnoreCase("motorola") && !Build.MODEL.equalsIgnoreCase("Galaxy Nexus") && !Build.MODEL.equalsIgnoreCase("GT-P7510") && !Build.MODEL.equalsIgnoreCase("U9500") && !Build.MODEL.equalsIgnoreCase("T9200") && !Build.MODEL.equalsIgnoreCase("MT870") && !Build.MODEL.equalsIgnoreCase("GT-I9300") && !Build.MODEL.equalsIgnoreCase("GT-I9500") && !Build.MODEL.equalsIgnoreCase("GT-I9505") && !Build.MODEL.equalsIgnoreCase("GT-S7568") && !Build.MODEL.equalsIgnoreCase("ZTE N881E") && !Build.MODEL.equalsIgnoreCase("XT1058") && !Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
                    volumeStep = 0;
                } else {
                    volumeStep = 1;
                }

                if(Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                    WisePadController.mainHandler.post(new VolumeDelay50Task(this, audioManager, volumeStep));
                } else if(!Build.MODEL.equalsIgnoreCase("SPH-D600") && !Build.MODEL.equalsIgnoreCase("SPH-M830") && !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Stream 3 is STREAM_MUSIC; flags 0 means no volume UI or sound is shown.
                    audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3) - volumeStep, 0);
                } else {
                    (new Thread(new VolumeDelay300Task(this, audioManager, volumeStep))).start();
                }
            } else {
                WisePadController.instance.onDeviceUnplugged();

                // The same three models are muted after 300 ms on a separate thread; all other
                // models are muted at once.
                if(Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                    (new Thread(new VolumeMuteTask(this, audioManager))).start();
                } else {
                    audioManager.setStreamVolume(3, 0, 0);
                }
            }
        }
    }

}
