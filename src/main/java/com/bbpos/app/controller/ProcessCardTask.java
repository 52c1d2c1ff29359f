/*
 * Starts a card check or card-processing step. After the shared connection checks, an active audio
 * helper takes over: the check-card mode in the caller's table is converted to the helper's own
 * type, and the table is passed to checkCard. Otherwise a DF39 block-size entry for the channel's
 * mode is followed by one TLV entry per supplied parameter, in a fixed order, and the result is
 * sent as a PROCESS_CARD command. Any parameter that fails to encode or throws ends the task with
 * INPUT_INVALID, and nothing is queued.
 */
package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;
import static com.bbpos.app.controller.DeviceHandler.cardCheckPending;
import static com.bbpos.app.controller.DeviceHandler.channel;
import static com.bbpos.app.controller.DeviceHandler.controller;
import static com.bbpos.app.controller.DeviceHandler.pendingCommand;
import static com.bbpos.app.controller.DeviceHandler.setPhase;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;

import java.util.Hashtable;

final class ProcessCardTask implements Runnable {
	private final Hashtable<String, Object> params;
	ProcessCardTask(DeviceHandler device, Hashtable<String, Object> params) {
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
		// One handshake attempt on an unready audio channel; if it leaves the channel unready and
		// no helper exists, the task returns silently.
		if (channel.getType() == DeviceMode.AUDIO && !channel.ready && audioHelper == null) {
			channel.handshake();
			if (!channel.ready && audioHelper == null) {
				return;
			}
		}

		if (audioHelper != null) {
			// A null params table throws here and is reported as INPUT_INVALID, like any failed
			// conversion.
			try {
				Object checkCardModeTemp = params.get("checkCardMode");
				if (checkCardModeTemp != null) {
					// Overwrites the entry in the caller's own table, so that table holds the
					// converted mode afterwards, not the original enum.
					params.put("checkCardMode", EnumMapper.convertCheckCardMode((BBDeviceController.CheckCardMode)checkCardModeTemp));
				}
				audioHelper.checkCard(params);
			} catch (Exception e) {
				controller.notifyError(ErrorCode.INPUT_INVALID);
				return;
			}
			return;
		}

		String data = "";
		// This entry is always first and is added even when params is null; it sits outside the
		// try below, so it is not covered by the INPUT_INVALID handling.
		data += HexUtil.encodeTlv(CommChannel.blockSizes.get(channel.getType()), "DF39");
		
		try {
			// With a null table the payload is only the block-size entry.
			if (params != null) {
				Object checkCardModeTemp = params.get("checkCardMode");
				if (checkCardModeTemp != null) {
					String s = HexUtil.encodeTlv(checkCardModeTemp, "DF0E");
					if (s == null) {
						controller.notifyError(ErrorCode.INPUT_INVALID);
						return;
					}
					data += s;
				}
				
				Object checkCardTimeoutTemp = params.get("checkCardTimeout");
				if (checkCardTimeoutTemp != null) {
					String s = HexUtil.encodeTlv(checkCardTimeoutTemp, "DF60");
					if (s == null) {
						controller.notifyError(ErrorCode.INPUT_INVALID);
						return;
					}
					data += s;
				}
				
				Object orderIDTemp = params.get("orderID");
				if (orderIDTemp != null) {
					String s = HexUtil.encodeTlv(orderIDTemp, "DF21");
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
				
				Object encPinKeyTemp = params.get("encPinKey");
				if (encPinKeyTemp != null) {
					String s = HexUtil.encodeTlv(encPinKeyTemp, "DF8254");
					if (s == null) {
						controller.notifyError(ErrorCode.INPUT_INVALID);
						return;
					}
					data += s;
				}
				
				Object encDataKeyTemp = params.get("encDataKey");
				if (encDataKeyTemp != null) {
					String s = HexUtil.encodeTlv(encDataKeyTemp, "DF8255");
					if (s == null) {
						controller.notifyError(ErrorCode.INPUT_INVALID);
						return;
					}
					data += s;
				}
				
				Object encMacKeyTemp = params.get("encMacKey");
				if (encMacKeyTemp != null) {
					String s = HexUtil.encodeTlv(encMacKeyTemp, "DF8256");
					if (s == null) {
						controller.notifyError(ErrorCode.INPUT_INVALID);
						return;
					}
					data += s;
				}
				
				Object amount = params.get("amount");
				if (amount != null) {
					String s = HexUtil.encodeTlv(amount, "9F02");
					if (s == null) {
						controller.notifyError(ErrorCode.INPUT_INVALID);
						return;
					}
					data += s;
				}
			}
		} catch (Exception e) {
			controller.notifyError(ErrorCode.INPUT_INVALID);
			return;
		}
		
		// Clears the handler's card-check flag and resets its phase to 0 before the new command
		// replaces pendingCommand and is queued.
		cardCheckPending = false;
		setPhase(0);
		pendingCommand = new Command(CommandCode.PROCESS_CARD, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
		channel.enqueueCommand(pendingCommand);
	}
}
