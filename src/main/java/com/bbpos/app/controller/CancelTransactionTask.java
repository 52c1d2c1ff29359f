/*
 * Runs as a queued task that checks the shared channel and connection and tries a handshake on an
 * unready audio channel. After that it either reports CMD_NOT_SUPPORT while the audio helper is
 * set, or resets the phase and enqueues a cancel command with no payload. That command is also
 * stored as the shared pendingCommand.
 */
package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;
import static com.bbpos.app.controller.DeviceHandler.channel;
import static com.bbpos.app.controller.DeviceHandler.controller;
import static com.bbpos.app.controller.DeviceHandler.pendingCommand;
import static com.bbpos.app.controller.DeviceHandler.setPhase;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;

/**
 * Queues a cancel-transaction command with no payload; the audio helper path does not support it.
 */
final class CancelTransactionTask implements Runnable {
	/**
	 * The device argument is ignored, because every value used comes from static fields.
	 */
	CancelTransactionTask(DeviceHandler device) {
	}

	@Override
	public final void run() {
		if (channel == null) {
			controller.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!controller.isConnectionReady()) {
			controller.onNoAudioDeviceDetected();
			return;
		}
		if (channel.getType() == DeviceMode.AUDIO && !channel.ready && audioHelper == null) {
			channel.handshake();
			// If the handshake neither readies the channel nor sets the audio helper, the task
			// ends without reporting any error.
			if (!channel.ready && audioHelper == null) {
				return;
			}
		}

		// The audio path reports CMD_NOT_SUPPORT instead of silently doing nothing.
		if (audioHelper != null) {
			controller.notifyError(ErrorCode.CMD_NOT_SUPPORT);
			return;
		}

		setPhase(0);
		pendingCommand = new Command(CommandCode.CANCEL_TRANSACTION, (byte) 0, (byte) 0, null);
		channel.enqueueCommand(pendingCommand);
	}
}
