/*
 * Turns one captured boolean into one of two listener calls when run: true calls
 * onAudioDevicePlugged and false calls onAudioDeviceUnplugged, neither with an argument.
 */
package com.bbpos.command;

/**
 * Runnable that forwards one captured boolean to listener.toggleFlag.
 */
final class ToggleFlagTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;

	ToggleFlagTask(BBDeviceController owner, boolean flag) {
		this.owner = owner;
		this.flag = flag;
	}

	@Override
	public final void run() {
		{ if (this.flag) { owner.listener.onAudioDevicePlugged(); } else { owner.listener.onAudioDeviceUnplugged(); } }
	}
}
