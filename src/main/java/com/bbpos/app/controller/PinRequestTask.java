/*
 * Builds and queues a PIN request for the device. After the shared connection checks, it encodes
 * the optional PIN-entry timeout and random number as TLV hex and joins them in that order. The
 * bytes are wrapped in a PIN_REQUEST command, which becomes the handler's pending command and is
 * then enqueued on the channel. An active audio helper makes the request fail as unsupported.
 */
package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;
import static com.bbpos.app.controller.DeviceHandler.channel;
import static com.bbpos.app.controller.DeviceHandler.controller;
import static com.bbpos.app.controller.DeviceHandler.pendingCommand;
import static com.bbpos.app.controller.DeviceHandler.setPhase;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;

import java.util.Hashtable;

final class PinRequestTask implements Runnable {
	private final Hashtable<String, Object> params;
	PinRequestTask(DeviceHandler device, Hashtable<String, Object> params) {
		this.params = params;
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
		// On an audio channel that is not ready, one handshake is tried. If the channel is still
		// unready and no audio helper has appeared, the task ends without any error callback.
		if (channel.getType() == DeviceMode.AUDIO && !channel.ready && audioHelper == null) {
			channel.handshake();
			if (!channel.ready && audioHelper == null) {
				return;
			}
		}

		if (audioHelper != null) {
			controller.notifyError(ErrorCode.CMD_NOT_SUPPORT);
			return;
		}

		// Starts empty, so with neither parameter set the command carries no payload bytes.
		String data = "";
		try {
			Object pinEntryTimeout = params.get("pinEntryTimeout");
			if (pinEntryTimeout != null) {
				String s = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object randomNumberTemp = params.get("randomNumber");
			if (randomNumberTemp != null) {
				String s = HexUtil.encodeTlv(randomNumberTemp, "CA");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
		} catch (Exception e) {
			controller.notifyError(ErrorCode.INPUT_INVALID);
			return;
		}
		
		setPhase(0);
		pendingCommand = new Command(CommandCode.PIN_REQUEST, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
		channel.enqueueCommand(pendingCommand);
	}
}
