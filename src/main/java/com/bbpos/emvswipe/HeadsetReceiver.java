/*
 * Tracks the headphone jack through the platform's headset-plug broadcast and drives the reader
 * session from it. A plug that carries a microphone counts as the reader arriving, and anything
 * else as it leaving. Each transition is reported once by comparing with the previous state.
 * Arrival adjusts audio and volume; leaving clears the session state and sets the music stream
 * volume.
 */
package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetReceiver extends BroadcastReceiver {
    /**
     * The second constructor argument; it gets the plugged and unplugged notifications.
     */
    private EmvSwipeDriver terminal;
    /**
     * The first constructor argument; it gets the volume, connection and cancel calls.
     */
    private EmvSwipeDriver device;
    /** A headset with a microphone is in: the reader may be there. */
    boolean headsetPlugged = false;
    /**
     * Set on the first plug broadcast and never cleared here.
     */
    boolean headsetDetected = false;
    /**
     * Follows the microphone extra on every broadcast, an unplug included.
     */
    boolean micConnected = false;

    HeadsetReceiver(EmvSwipeDriver outer, EmvSwipeDriver swipeController) {
        super();
        this.device = outer;
        this.terminal = swipeController;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            headsetDetected = true;
            int state = intent.getExtras().getInt("state"); // state: 0 unplug / 1 plug
            int microphone = intent.getExtras().getInt("microphone");
            micConnected = microphone != 0;
            boolean wasPlugged = headsetPlugged;
            // An unplug, or a plug without a microphone, both count as not plugged.
            if (state == 0 || microphone == 0) {
                headsetPlugged = false;
            } else {
                headsetPlugged = true;
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            //cust device model
            if (headsetPlugged) {
                // Notifying only on a change keeps repeated plug broadcasts from calling
                // notifyDevicePlugged twice.
                if (!wasPlugged)
                    terminal.notifyDevicePlugged();
                // On a fixed list of device models, an active recording is stopped and restarted
                // after 200 ms; a failed restart is swallowed, so recording may stay stopped.
                if (Build.MODEL.equalsIgnoreCase("DROID Pro") ||
                    Build.MODEL.equalsIgnoreCase("DROID2") ||
                    Build.MODEL.equalsIgnoreCase("DROIDX") ||
                    Build.MODEL.equalsIgnoreCase("MB612") ||
                    Build.MODEL.equalsIgnoreCase("ME525+")
                    ) {
                    if (EmvSwipeDriver.audioHelper.isRecording()) {
                        EmvSwipeDriver.audioHelper.stop();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            EmvSwipeDriver.audioHelper.start();
                        } catch (Exception e) {
                        }
                    }
                }
                //end of cust device model

                device.applyVolumeLimit();
            } else {
                if (wasPlugged)
                    terminal.notifyDeviceUnplugged();
                // Only a session in audio connection mode is closed here.
                if (EmvSwipeDriver.usbMode && device.getConnectionMode() == EmvSwipeController.ConnectionMode.AUDIO) {
                    // usbMode is cleared before the session closes, so tasks that run
                    // meanwhile take the audio path.
                    EmvSwipeDriver.usbMode = false;
                    device.closeDeviceConnection();
                }
                // Dropping the key makes the next command ask the reader for it again.
                EmvSwipeDriver.firmwareVersion = null;
                // Runs on every unplug broadcast, not only on a change from plugged.
                device.cancelPendingCommand();

                if (Constants.delayVolume) {
                    // mute the stream after a short delay
                    new Thread(new ResetVolumeTask(device, audioManager)).start();
                } else {
                    // One model gets the maximum volume instead of zero; the flags value 0 shows
                    // no volume UI.
                    if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                }

            }
        }
    }
}
