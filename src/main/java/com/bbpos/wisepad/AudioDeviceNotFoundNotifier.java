/*
 * Runnable that carries no data and calls onAudioDeviceNotFound on the static listener.
 */
package com.bbpos.wisepad;

final class AudioDeviceNotFoundNotifier
implements Runnable
{
	AudioDeviceNotFoundNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onAudioDeviceNotFound();
	}
}
