/*
 * Starts an EMV transaction in one of two ways, chosen by whether emvSwipeController is set. With
 * it set, the code converts the SDK enums in the parameter table to EmvSwipeController types and
 * calls startEmv. Without it, the code builds a hex TLV payload from the table and sends it as an
 * EMV_START_TRANSACTION frame on the shared comm link. The payload starts with the connection-type
 * field, then adds each present parameter in a fixed order. A null encoding or any exception
 * reports INPUT_INVALID and sends nothing. Amount data comes from the table or, if absent, from
 * AudioRouting.pendingData, which is cleared once used.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.EmvOptionEnum;
import com.bbpos.command.BBDeviceController.ErrorCode;
import com.bbpos.command.BBDeviceController.TransactionKind;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;

import java.util.Hashtable;

final class EmvStartTask implements Runnable {
	/**
	 * This is the caller's table, and the delegate path rewrites some of its values in place, so
	 * the caller sees the converted enums afterwards.
	 */
	private final Hashtable params;
	
	EmvStartTask(AudioRouting routing, Hashtable params) {
		this.params = params;
	}
	
	@Override
	public final void run() {
		// The same checks as the other tasks apply: no comm link reports COMM_LINK_UNINITIALIZED,
		// and a dead connection calls notifyReady. An audio link still not ready after one wait
		// makes the task return without reporting.
		if (AudioRouting.commLink == null) {
			AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		
		if (!AudioRouting.controller.isConnectionAlive()) {
			AudioRouting.controller.notifyReady();
			return;
		}
		
		if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
			if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
				AudioRouting.commLink.waitForReady();
				
				if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
					return;
				}
			}
		}
		
		if (BBDeviceController.emvSwipeController != null) {
			try {
				// Translate the SDK enums into their EmvSwipeController counterparts before delegating
				if (params.get("emvOption") != null) {
					// A value of the wrong type throws ClassCastException here. An option with no
					// matching case leaves emvOption null, so Hashtable.put throws. Either way the
					// catch reports INPUT_INVALID and nothing starts.
					EmvOptionEnum ec = ((EmvOptionEnum) params.get("emvOption"));
					EmvOption emvOption = null;
					switch (ec) {
					case START: emvOption = EmvOption.START; break;
					case START_WITH_FORCE_ONLINE: emvOption = EmvOption.START_WITH_FORCE_ONLINE; break;
					}
					params.put("emvOption", emvOption);
				}
				CardInputMode cim;
				if ((cim= ((CardInputMode) params.get("checkCardMode"))) != null) {
					// checkCardMode is converted by EnumMapper instead of an inline switch, and an
					// absent entry stays absent.
					params.put("checkCardMode", EnumMapper.toCheckCardMode(cim));
				}
				if (params.get("transactionType") != null) {
					// The same rule as for emvOption applies: an unmatched kind leaves null, put
					// throws, and the catch turns that into INPUT_INVALID.
					TransactionKind t = ((TransactionKind) params.get("transactionType"));
					TransactionType transactionType = null;
					switch (t) {
					case GOODS: transactionType = TransactionType.GOODS; break;
					case SERVICES: transactionType = TransactionType.SERVICES; break;
					case CASHBACK: transactionType = TransactionType.CASHBACK; break;
					case INQUIRY: transactionType = TransactionType.INQUIRY; break;
					case TRANSFER: transactionType = TransactionType.TRANSFER; break;
					case PAYMENT: transactionType = TransactionType.PAYMENT; break;
					case REFUND: transactionType = TransactionType.REFUND; break;
					}
					params.put("transactionType", transactionType);
				}
				// startEmv gets the same Hashtable, which now holds EmvSwipeController types under
				// the converted keys.
				BBDeviceController.emvSwipeController.startEmv(params);
			} catch (Exception e) {
				AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
			}
		} else {
			String data = "";
			// The payload always begins with DF39, the typeMap value for the current connection
			// type. The optional fields follow in the fixed order below, not in the table's order.
			String cf = ByteUtil.encodeTag(AudioRouting.commLink.typeMap.get(AudioRouting.commLink.getConnectionType()), "DF39");
			data = data + cf;
			try {
				// In this path emvOption is encoded as given, without the enum conversion done for
				// emvSwipeController.
				Object emvOptionValue = params.get("emvOption");
				if (emvOptionValue != null) {
					// Every optional field follows the same rule: an absent key is skipped, and a
					// null encoding stops the task with INPUT_INVALID before anything is sent.
					String encodedValue = ByteUtil.encodeTag(emvOptionValue, "DF20");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object orderIDValue = params.get("orderID");
				if (orderIDValue != null) {
					String encodedValue = ByteUtil.encodeTag(orderIDValue, "DF21");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				// randomNumber uses the short tag CA, while epbRandomNumber below uses DF8321.
				Object randomNumberValue = params.get("randomNumber");
				if (params.get("randomNumber") != null) {
					String encodedValue = ByteUtil.encodeTag(randomNumberValue, "CA");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object epbRandomNumberValue = params.get("epbRandomNumber");
				if (epbRandomNumberValue != null) {
					String encodedValue = ByteUtil.encodeTag(epbRandomNumberValue, "DF8321");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				// checkCardMode is also passed to encodeTag without conversion.
				Object checkCardModeValue = params.get("checkCardMode");
				if (checkCardModeValue != null) {
					String encodedValue = ByteUtil.encodeTag(checkCardModeValue, "DF0E");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				// Six timeouts follow, each under its own tag: checkCard DF60, pinEntry DF61,
				// selectApplication DF64, setAmount DF65, onlineProcess DF67 and finalConfirm
				// DF68.
				Object checkCardTimeout = params.get("checkCardTimeout");
				if (checkCardTimeout != null) {
					String encodedValue = ByteUtil.encodeTag(checkCardTimeout, "DF60");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object pinEntryTimeout = params.get("pinEntryTimeout");
				if (pinEntryTimeout != null) {
					String encodedValue = ByteUtil.encodeTag(pinEntryTimeout, "DF61");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object selectApplicationTimeout = params.get("selectApplicationTimeout");
				if (selectApplicationTimeout != null) {
					String encodedValue = ByteUtil.encodeTag(selectApplicationTimeout, "DF64");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object setAmountTimeout = params.get("setAmountTimeout");
				if (setAmountTimeout != null) {
					String encodedValue = ByteUtil.encodeTag(setAmountTimeout, "DF65");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object onlineProcessTimeout = params.get("onlineProcessTimeout");
				if (onlineProcessTimeout != null) {
					String encodedValue = ByteUtil.encodeTag(onlineProcessTimeout, "DF67");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object finalConfirmTimeout = params.get("finalConfirmTimeout");
				if (finalConfirmTimeout != null) {
					String encodedValue = ByteUtil.encodeTag(finalConfirmTimeout, "DF68");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object amount = params.get("amount");
				Object cashbackAmount = params.get("cashbackAmount");
				if (amount != null || cashbackAmount != null) {
					// Amount, cashback, currencyCode and transactionType go into one encoded
					// field. currencyCode and transactionType have no tag of their own, so they
					// are sent only when amount or cashbackAmount is present.
					String encodedValue = ByteUtil.encodeAmountField(amount, cashbackAmount, params.get("currencyCode"), params.get("transactionType"));
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
					// Clearing pendingData after an explicit amount stops a stored amount from
					// being added to a later start that gives none.
					AudioRouting.pendingData = "";
				} else if (AudioRouting.pendingData != null && !AudioRouting.pendingData.equals("")) {
					// No amount given: fall back to the previously stored amount data
					data = data + AudioRouting.pendingData;
					// pendingData is cleared after use, so stored amount data goes out with one
					// start only.
					AudioRouting.pendingData = "";
				}
				// terminalTime (DF04), currencyCharacters (DF32) and enableDisplayText (DF22) come
				// after the amount field, in that order.
				Object terminalTimeValue = params.get("terminalTime");
				if (terminalTimeValue != null) {
					String encodedValue = ByteUtil.encodeTag(terminalTimeValue, "DF04");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object currencyCharactersValue = params.get("currencyCharacters");
				if (currencyCharactersValue != null) {
					String encodedValue = ByteUtil.encodeTag(currencyCharactersValue, "DF32");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object enableDisplayTextValue = params.get("enableDisplayText");
				if (enableDisplayTextValue != null) {
					String encodedValue = ByteUtil.encodeTag(enableDisplayTextValue, "DF22");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				// The three encrypted-tag lists use three-byte tags: online message DFDF02, batch
				// data DFDF45 and reversal data DFDF46.
				Object encOnlineMessageTagsValue = params.get("encOnlineMessageTags");
				if (encOnlineMessageTagsValue != null) {
					String encodedValue = ByteUtil.encodeTag(encOnlineMessageTagsValue, "DFDF02");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object encBatchDataTagsValue = params.get("encBatchDataTags");
				if (encBatchDataTagsValue != null) {
					String encodedValue = ByteUtil.encodeTag(encBatchDataTagsValue, "DFDF45");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object encReversalDataTagsValue = params.get("encReversalDataTags");
				if (encReversalDataTagsValue != null) {
					String encodedValue = ByteUtil.encodeTag(encReversalDataTagsValue, "DFDF46");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				// The encrypted PIN, data and MAC keys follow as DF8254, DF8255 and DF8256.
				Object encPinKeyValue = params.get("encPinKey");
				if (encPinKeyValue != null) {
					String encodedValue = ByteUtil.encodeTag(encPinKeyValue, "DF8254");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object encDataKeyValue = params.get("encDataKey");
				if (encDataKeyValue != null) {
					String encodedValue = ByteUtil.encodeTag(encDataKeyValue, "DF8255");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object encMacKeyValue = params.get("encMacKey");
				if (encMacKeyValue != null) {
					String encodedValue = ByteUtil.encodeTag(encMacKeyValue, "DF8256");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				// Raw data goes under DF8314, and agnosInitTransactionParameter under DF825B as
				// the last field of the payload.
				Object dataValue = params.get("data");
				if (dataValue != null) {
					String encodedValue = ByteUtil.encodeTag(dataValue, "DF8314");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				Object agnosInitTransactionParameterValue = params.get("agnosInitTransactionParameter");
				if (agnosInitTransactionParameterValue != null) {
					String encodedValue = ByteUtil.encodeTag(agnosInitTransactionParameterValue, "DF825B");
					if (encodedValue != null) {
						data = data + encodedValue;
					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
			} catch (Exception e) {
				// Any exception while building the payload is reported as INPUT_INVALID, and
				// nothing is sent.
				AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
				return;
			}

			// The link is reset only after the whole payload is built, so rejected input never
			// resets it.
			AudioRouting.commLink.reset();
			AudioRouting.setRetryCount(0);
			// hexToBytes turns the joined hex TLVs into the frame body. The frame is kept in
			// AudioRouting.pendingFrame with the retry count at zero.
			AudioRouting.pendingFrame = new ProtocolFrame(com.bbpos.command.CommandCode.EMV_START_TRANSACTION, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
			AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
	}
}
