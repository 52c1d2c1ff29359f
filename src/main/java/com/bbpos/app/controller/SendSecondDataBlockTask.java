/*
 * Queues a SEND_DATA_BLOCK command whose payload is the fixed SECOND_DATA_BLOCK bytes wrapped in
 * one DF59 TLV entry. It takes no parameters and runs the same connection and handshake checks as
 * the other tasks. When an audio helper is present, it calls getKsn on the helper instead and
 * sends nothing.
 */
package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;
import static com.bbpos.app.controller.DeviceHandler.channel;
import static com.bbpos.app.controller.DeviceHandler.controller;
import static com.bbpos.app.controller.DeviceHandler.pendingCommand;
import static com.bbpos.app.controller.DeviceHandler.setPhase;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;

final class SendSecondDataBlockTask implements Runnable {
	SendSecondDataBlockTask(DeviceHandler device) {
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

		if (audioHelper != null) {
			audioHelper.getKsn();
			return;
		}

		String data = "";
		// Converted to hex so that the byte count is half the string length, e.g. 4 bytes give 8
		// digits and a length field of 4.
		String fourthBlock = HexUtil.bytesToHex(CommandCode.SECOND_DATA_BLOCK);
		data += "DF59" + HexUtil.intToHex(fourthBlock.length() / 2) + fourthBlock;
		
		setPhase(0);
		pendingCommand = new Command(CommandCode.SEND_DATA_BLOCK, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
		channel.enqueueCommand(pendingCommand);
	}
}
