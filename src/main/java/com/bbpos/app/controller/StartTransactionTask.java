/*
 * Starts an EMV transaction on the device. After the shared connection and handshake checks, an
 * active audio helper receives the caller's params table, with emvOption, checkCardMode and
 * transactionType rewritten into the audio controller's enum types, through startEmv. Otherwise
 * the payload is a DF39 block-size entry followed by TLV entries for each supplied option in a
 * fixed order, including an amount block that may come from a stored pendingAmount. That payload
 * is sent as a START_TRANSACTION command after the channel's event flags and the handler phase are
 * reset. Any value that fails to encode or throws ends the task with INPUT_INVALID and queues
 * nothing.
 */
package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;
import static com.bbpos.app.controller.DeviceHandler.channel;
import static com.bbpos.app.controller.DeviceHandler.controller;
import static com.bbpos.app.controller.DeviceHandler.pendingAmount;
import static com.bbpos.app.controller.DeviceHandler.pendingCommand;
import static com.bbpos.app.controller.DeviceHandler.setPhase;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.Hashtable;

final class StartTransactionTask implements Runnable {
	private final Hashtable<String, Object> params;
	StartTransactionTask(DeviceHandler device, Hashtable<String, Object> params) {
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
		// unready and no audio helper exists afterwards, the task returns without any error
		// callback.
		if (channel.getType() == DeviceMode.AUDIO && !channel.ready && audioHelper == null) {
			channel.handshake();
			if (!channel.ready && audioHelper == null) {
				return;
			}
		}

		if (audioHelper != null) {
			try {
				// the audio controller expects its own enum types
				Object emvOptionTemp = params.get("emvOption");
				if (emvOptionTemp != null) {
					EmvSwipeController.EmvOption o = null;
					if (emvOptionTemp == null) {
						o = null;
					} else {
						// The map array is indexed by the BBDeviceController option's ordinal. A
						// mapped value of 1 selects START, 2 selects START_WITH_FORCE_ONLINE, and
						// anything else yields null. A value that is not a
						// BBDeviceController.EmvOption throws ClassCastException and ends in
						// INPUT_INVALID.
						switch(EnumMapper.getEmvOptionMap()[((BBDeviceController.EmvOption)emvOptionTemp).ordinal()]) {
						case 1: 
							o = EmvSwipeController.EmvOption.START;
							break;
						case 2: 
							o = EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE;
							break;
						default:
							o = null;
							break;
						}
					}
					// Hashtable rejects null values, so an option that maps to null throws here
					// and the task reports INPUT_INVALID; otherwise the caller's table now holds
					// the audio enum.
					params.put("emvOption", o);
				}
				
				Object checkCardMode = params.get("checkCardMode");
				if (checkCardMode != null) {
					params.put("checkCardMode", EnumMapper.convertCheckCardMode((BBDeviceController.CheckCardMode)checkCardMode));
				}
				
				Object transactionType = params.get("transactionType");
				if (transactionType != null) {
					EmvSwipeController.TransactionType t = null;
					if (transactionType == null) {
						t = null;
					} else {
						// Same ordinal lookup: mapped values 1 to 7 select GOODS, SERVICES,
						// CASHBACK, INQUIRY, TRANSFER, PAYMENT and REFUND, in that order.
						switch(EnumMapper.getTransactionTypeMap()[((BBDeviceController.TransactionType)transactionType).ordinal()]) {
						case 1: 
							t = EmvSwipeController.TransactionType.GOODS;
							break;
						case 2: 
							t = EmvSwipeController.TransactionType.SERVICES;
							break;
						case 3: 
							t = EmvSwipeController.TransactionType.CASHBACK;
							break;
						case 4: 
							t = EmvSwipeController.TransactionType.INQUIRY;
							break;
						case 5: 
							t = EmvSwipeController.TransactionType.TRANSFER;
							break;
						case 6: 
							t = EmvSwipeController.TransactionType.PAYMENT;
							break;
						case 7: 
							t = EmvSwipeController.TransactionType.REFUND;
							break;
						default:
							t = null;
							break;
						}
					}
					// As with emvOption, a null mapping makes Hashtable.put throw, which gives
					// INPUT_INVALID.
					params.put("transactionType", t);
				}
				
				// startEmv receives the same table the caller passed in, now holding the converted
				// values.
				audioHelper.startEmv(params);
				return;
			} catch (Exception e) {
				controller.notifyError(ErrorCode.INPUT_INVALID);
				return;
			}
		}

		String data = "";
		// Always first in the payload, chosen from CommChannel.blockSizes by the channel's mode,
		// and added before any caller value is read.
		data += HexUtil.encodeTlv(CommChannel.blockSizes.get(channel.getType()), "DF39");
		try {
			// A null params table throws here and is reported as INPUT_INVALID.
			Object emvOptionTemp = params.get("emvOption");
			if (emvOptionTemp != null) {
				String s = HexUtil.encodeTlv(emvOptionTemp, "DF20");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object orderIdTemp = params.get("orderID");
			if (orderIdTemp != null) {
				String s = HexUtil.encodeTlv(orderIdTemp, "DF21");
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
			
			Object checkCardMode = params.get("checkCardMode");
			if (checkCardMode != null) {
				String s = HexUtil.encodeTlv(checkCardMode, "DF0E");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object checkCardTimeout = params.get("checkCardTimeout");
			if (checkCardTimeout != null) {
				String s = HexUtil.encodeTlv(checkCardTimeout, "DF60");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object pinEntryTimeout = params.get("pinEntryTimeout");
			if (pinEntryTimeout != null) {
				String s = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object selectApplicationTimeout = params.get("selectApplicationTimeout");
			if (selectApplicationTimeout != null) {
				String s = HexUtil.encodeTlv(selectApplicationTimeout, "DF64");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object setAmountTimeout = params.get("setAmountTimeout");
			if (setAmountTimeout != null) {
				String s = HexUtil.encodeTlv(setAmountTimeout, "DF65");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object onlineProcessTimeout = params.get("onlineProcessTimeout");
			if (onlineProcessTimeout != null) {
				String s = HexUtil.encodeTlv(onlineProcessTimeout, "DF67");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object finalConfirmTimeout = params.get("finalConfirmTimeout");
			if (finalConfirmTimeout != null) {
				String s = HexUtil.encodeTlv(finalConfirmTimeout, "DF68");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object amount = params.get("amount");
			Object cashbackAmount = params.get("cashbackAmount");
			// Either amount or cashback alone is enough to build the amount block, which also
			// takes the currency code and transaction type from params. Supplying either one
			// discards any stored pendingAmount.
			if (amount != null || cashbackAmount != null) {
				String s = HexUtil.encodeAmountTlv(amount, cashbackAmount, params.get("currencyCode"), params.get("transactionType"));
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
				pendingAmount = "";
			} else if (pendingAmount != null && !pendingAmount.equals("")) {
				data += pendingAmount;
				pendingAmount = "";
			}
			
			Object terminalTimeTemp = params.get("terminalTime");
			if (terminalTimeTemp != null) {
				// Terminal time uses its own encoder instead of encodeTlv with a fixed tag.
				String s = HexUtil.encodeTerminalTime(terminalTimeTemp);
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object currencyCharactersTemp = params.get("currencyCharacters");
			if (currencyCharactersTemp != null) {
				String s = HexUtil.encodeTlv(currencyCharactersTemp, "DF32");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object enableDisplayText = params.get("enableDisplayText");
			if (enableDisplayText != null) {
				String s = HexUtil.encodeTlv(enableDisplayText, "DF22");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object encOnlineMessageTags = params.get("encOnlineMessageTags");
			if (encOnlineMessageTags != null) {
				String s = HexUtil.encodeTlv(encOnlineMessageTags, "DFDF02");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object encBatchDataTags = params.get("encBatchDataTags");
			if (encBatchDataTags != null) {
				String s = HexUtil.encodeTlv(encBatchDataTags, "DFDF45");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object encReversalDataTags = params.get("encReversalDataTags");
			if (encReversalDataTags != null) {
				String s = HexUtil.encodeTlv(encReversalDataTags, "DFDF46");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object pinKey = params.get("encPinKey");
			if (pinKey != null) {
				String s = HexUtil.encodeTlv(pinKey, "DF8254");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object dataKey = params.get("encDataKey");
			if (dataKey != null) {
				String s = HexUtil.encodeTlv(dataKey, "DF8255");
				if (s == null) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				data += s;
			}
			
			Object macKey = params.get("encMacKey");
			if (macKey != null) {
				String s = HexUtil.encodeTlv(macKey, "DF8256");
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
			
		// Event flags and phase are reset only after the whole payload is built, so rejected input
		// leaves them as the previous command left them.
		channel.resetEventFlags();
		setPhase(0);
		// Replaces any earlier shared pendingCommand before enqueueing.
		pendingCommand = new Command(CommandCode.START_TRANSACTION, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
		channel.enqueueCommand(pendingCommand);
	}
}
