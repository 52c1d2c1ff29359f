/*
 * Builds the first data-block request after the usual channel, connection and handshake checks.
 * While the audio helper is set, it only asks that helper for device info. Otherwise it
 * hex-encodes the fixed FIRST_DATA_BLOCK bytes and wraps them as a DF59 tag, length and value. It
 * then enqueues them as a SEND_DATA_BLOCK command, which is also kept in the shared
 * pendingCommand.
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
 * Sends the first fixed data block wrapped in a DF59 TLV.
 */
final class SendFirstDataBlockTask implements Runnable {
	/**
	 * The device argument is unused, and state is read from static fields instead.
	 */
	SendFirstDataBlockTask(DeviceHandler device) {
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
			if (!channel.ready && audioHelper == null) {
				return;
			}
		}

		// On this path no data block is built or queued, and getDeviceInfo is called in its place.
		if (audioHelper != null) {
			audioHelper.getDeviceInfo();
			return;
		}

		String data = "";
		String firstBlock = HexUtil.bytesToHex(CommandCode.FIRST_DATA_BLOCK);
		// Length is in bytes, half the hex length; e.g. an 8-byte block gives 16 hex chars and
		// length 8.
		data += "DF59" + HexUtil.intToHex(firstBlock.length() / 2) + firstBlock;
		
		setPhase(0);
		pendingCommand = new Command(CommandCode.SEND_DATA_BLOCK, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
		channel.enqueueCommand(pendingCommand);
	}
}
