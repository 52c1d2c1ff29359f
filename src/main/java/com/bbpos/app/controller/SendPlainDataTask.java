/*
 * Sends caller-supplied hex data to the device. With an audio helper, the raw string goes straight
 * to viposExchangeApdu. Otherwise the string must be hex, and it is wrapped as a single DF2B TLV
 * entry in a SEND_PLAIN_DATA command. Shared extraTags is cleared before sending, and tagsSet is
 * cleared after queuing.
 */
package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;
import static com.bbpos.app.controller.DeviceHandler.channel;
import static com.bbpos.app.controller.DeviceHandler.controller;
import static com.bbpos.app.controller.DeviceHandler.extraTags;
import static com.bbpos.app.controller.DeviceHandler.pendingCommand;
import static com.bbpos.app.controller.DeviceHandler.setPhase;
import static com.bbpos.app.controller.DeviceHandler.tagsSet;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;

final class SendPlainDataTask implements Runnable {
	private final String data;
	SendPlainDataTask(DeviceHandler device, String data) {
		this.data = data;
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
			audioHelper.viposExchangeApdu(data);
			return;
		}

		if (!HexUtil.isHexString(data)) {
			controller.notifyError(ErrorCode.INPUT_INVALID);
			return;
		}
		extraTags = null;

		String tlv = "";
		// The length field counts bytes as half the hex digits, e.g. "A1B2C3" has six digits and
		// gives 3, formatted by intToHex.
		tlv += "DF2B" + HexUtil.intToHex(data.length() / 2) + data;
		setPhase(0);
		pendingCommand = new Command(CommandCode.SEND_PLAIN_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(tlv));
		channel.enqueueCommand(pendingCommand);
		tagsSet = false;
	}
}
