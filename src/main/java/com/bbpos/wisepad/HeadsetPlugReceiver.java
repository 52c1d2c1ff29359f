/*
 * Tracks whether a headset with a microphone is plugged in and sets the music stream volume to
 * match. Plugging in notifies the controller and sets the volume to its maximum minus a per-model
 * offset. Unplugging resets the controller's audio state and sets the volume to 0. Some models
 * make the change through the controller's static handler or on a new thread.
 */
package com.bbpos.wisepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetPlugReceiver extends BroadcastReceiver {
	/**
	 * Rewritten on every HEADSET_PLUG broadcast and read through isHeadsetPlugged.
	 */
	boolean plugged = false;

	/** Whether a headset with a microphone is in; false before any receiver is registered. */
	static boolean isHeadsetPlugged(HeadsetPlugReceiver receiver) {
		return receiver != null && receiver.plugged;
	}

	private HeadsetPlugReceiver(WisePadController paramController, WisePadController controller) {
		this.controller = controller;
	}

	HeadsetPlugReceiver(WisePadController paramController, WisePadController controller, byte unused) {
		this(paramController, controller);
	}

	private WisePadController controller = null;

	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			int _state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");
			// Both extras must be non-zero to count as plugged. A headset without a microphone
			// therefore reads as unplugged and takes the mute path.
			this.plugged = ((0 != _state) && (0 != microphone));
			
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// Per-model amount subtracted from the maximum music volume
			int headphoneVolumeOffset = 0;
			
			if (this.plugged) {
				// Plugging in also calls notifyDevicePlugged on the controller before the volume is set.
				controller.notifyDevicePlugged();
				
				// Checks run in order and the first match wins, so a model in two lists gets the
				// earlier offset. Unlisted models keep 0 and get full volume. For example, a
				// maximum of 15 with offset 2 sets the volume to 13.
				if (Build.MODEL.equalsIgnoreCase("HTC One"))
					headphoneVolumeOffset = 4;
				else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6"))
					headphoneVolumeOffset = 3;
				else if ((Build.MODEL.equalsIgnoreCase("milestone")) || 
						(Build.MODEL.equalsIgnoreCase("mb860")) || 
						(Build.MODEL.equalsIgnoreCase("DROID RAZR")) || 
						(Build.MODEL.equalsIgnoreCase("droid2")) || 
						(Build.MODEL.equalsIgnoreCase("GT-P3100")) || 
						(Build.MODEL.equalsIgnoreCase("GT-P3110")) ||
						(Build.MODEL.equalsIgnoreCase("GT-P3113")) ||
						(Build.MODEL.equalsIgnoreCase("GT-I8250")) ||
						(Build.MODEL.equalsIgnoreCase("GT-S5570I")) ||
						(Build.MODEL.equalsIgnoreCase("ME525+")))
					headphoneVolumeOffset = 2;
				else if ((Build.MANUFACTURER.equalsIgnoreCase("motorola")) ||
						Build.MODEL.equalsIgnoreCase("Galaxy Nexus") ||
						Build.MODEL.equalsIgnoreCase("GT-P7510") ||
						Build.MODEL.equalsIgnoreCase("U9500") || 
						Build.MODEL.equalsIgnoreCase("T9200") ||
						Build.MODEL.equalsIgnoreCase("MT870") ||
						Build.MODEL.equalsIgnoreCase("GT-I9300") ||
						Build.MODEL.equalsIgnoreCase("GT-I9500") ||
						Build.MODEL.equalsIgnoreCase("GT-I9505") ||
						Build.MODEL.equalsIgnoreCase("GT-S7568") ||
						Build.MODEL.equalsIgnoreCase("ZTE N881E") ||	
						Build.MODEL.equalsIgnoreCase("XT1058") ||
						Build.MODEL.equalsIgnoreCase("HTC One_M8") )

					headphoneVolumeOffset = 1;
				
				final int offset = headphoneVolumeOffset;
				
				// This model posts the adjustment to the controller's static handler instead of
				// sleeping here, so the receiver returns right away.
				if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
					WisePadController.handler.post(new HeadsetVolumeRestoreShortTask(this, audioManager, offset));
					
					return;
				}

				// These models set the volume after a 300 ms wait on a new thread, so the receiver
				// does not block for that long.
				if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
					new Thread(new HeadsetVolumeRestoreLongTask(this, audioManager, offset)).start();
					
					return;
				}
				
				// All remaining models sleep 50 ms on the receiving thread before setting the
				// volume.
				try {
					Thread.sleep(50L);
				} catch (InterruptedException localInterruptedException1) {
					localInterruptedException1.printStackTrace();
				}
				audioManager.setStreamVolume(3, 
						audioManager.getStreamMaxVolume(3) - headphoneVolumeOffset, 0);
				
				return;
			}
			
			// Reached on unplug, or on a plug event without a microphone.
			controller.resetAudioState();
			
			if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
				new Thread(new HeadsetMuteTask(this, audioManager)).start();
				
				return;
			}
			
			audioManager.setStreamVolume(3, 0, 0);
		}
	}
}
