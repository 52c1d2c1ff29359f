/*
 * Handles headset plug broadcasts by recording whether a headset with a microphone is present,
 * then adjusting the owner controller and the music volume to match. When such a headset arrives,
 * it calls the owner's notifyStop if the owner already marks a headset inserted, and readjusts
 * volume in audio mode. For any other plug event, it reports an unplug if one was marked, resets
 * the owner's dispatcher, sets the music volume, and deactivates RuntimeFlags if they are active.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetReceiver extends BroadcastReceiver {
	boolean micPresent;
	boolean plugEventSeen;
	private BBDeviceController owner;

	HeadsetReceiver(BBDeviceController owner) {
		this.micPresent = false;
		this.plugEventSeen = false;
		this.owner = owner;
	}
	
	/** Whether a headset with a microphone (the reader) is plugged in. */
	static boolean isReady(HeadsetReceiver receiver) {
		return receiver != null && receiver.micPresent;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Other actions return here, so neither flag changes until a plug broadcast arrives.
		if (!intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			return;
		}
		plugEventSeen = true;
		int state = intent.getExtras().getInt("state");
		int microphone = intent.getExtras().getInt("microphone");
		// Both extras must be nonzero, and missing extras read as 0. State 1 with microphone 0,
		// which is a headset without a mic, counts as absent, as does state 0.
		boolean micAndStatePresent = true;
		if (state == 0 || microphone == 0)
			micAndStatePresent = false;
		this.micPresent = micAndStatePresent;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (micPresent) {
			if (owner.headsetInserted) {
				owner.notifyStop();
			}
			if (owner.getCurrentMode() != null && owner.getCurrentMode() == ConnectionType.AUDIO) {
				owner.adjustVolume();
			}
			return;
		}
		if (owner.headsetInserted) {
			owner.onAudioUnplugged();
		}
		owner.dispatcher.reset();
		// When this flag is set, muting runs on a new thread after a 300 ms pause, so this
		// broadcast callback does not sleep.
		if (RuntimeFlags.needsDelayedMute) {
			new Thread(new DelayedMuteTask(this, audioManager)).start();
		} else {
			// this model is set to full music volume instead of being muted
			if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
		}
		if (RuntimeFlags.active) {
			RuntimeFlags.deactivate();
		}
	}
}
