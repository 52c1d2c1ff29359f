/*
 * Starts an EMV transaction once the driver is ready, in one of two ways. In EMV-handler mode it
 * collects the non-null settings, the driver's shared transaction fields and selected encrypted
 * tags into a Hashtable for emvHandler.startEmv. Otherwise it calls commandBuilder.prepare(),
 * builds a byte frame whose layout and command (-122, which is 0x86, or -121, which is 0x87)
 * depend on how the driver's tagStore compares with three thresholds, and sends it through
 * sendFrame. When the transaction data goes into the request, the driver's amount, cashback,
 * currency and transaction fields are reset afterwards. A refused frame reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartEmvTransactionTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	/**
	 * In handler mode every non-null setting is copied into the config table; the frame path uses
	 * only option, poiTerminalCapabilities, the five limits, orderId and randomNumber, and only in
	 * some ranges.
	 */
	private final EmvSwipeController.EmvOption option;
	private final EmvSwipeController.CheckCardMode checkCardMode;
	private final String terminalTime;
	private final String checkCardTimeout;
	private final String setAmountTimeout;
	private final String selectApplicationTimeout;
	private final String finalConfirmTimeout;
	private final String onlineProcessTimeout;
	private final String pinEntryTimeout;
	private final String orderId;
	private final String randomNumber;
	private final Object enablePrintingBalance;
	private final Hashtable encryptedTags;
	/**
	 * Amount limits, each sent as two bytes; a negative cashbackMinimumAmount leaves all five out
	 * of the frame.
	 */
	private final int cashbackMinimumAmount;
	private final int cashbackMaximumAmount;
	private final int amountMinimumAmount;
	private final int amountMaximumAmount;
	private final int smallAmountMaximumAmount;
	private final byte[] poiTerminalCapabilities;
	
	StartEmvTransactionTask(EmvSwipeDriver EmvSwipeDriver, EmvSwipeController.EmvOption option, EmvSwipeController.CheckCardMode checkCardMode, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber, Object enablePrintingBalance, Hashtable encryptedTags, byte[] poiTerminalCapabilities, int cashbackMinimumAmount, int cashbackMaximumAmount, int amountMinimumAmount, int amountMaximumAmount, int smallAmountMaximumAmount) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.option = option;
		this.checkCardMode = checkCardMode;
		this.terminalTime = terminalTime;
		this.checkCardTimeout = checkCardTimeout;
		this.setAmountTimeout = setAmountTimeout;
		this.selectApplicationTimeout = selectApplicationTimeout;
		this.finalConfirmTimeout = finalConfirmTimeout;
		this.onlineProcessTimeout = onlineProcessTimeout;
		this.pinEntryTimeout = pinEntryTimeout;
		this.orderId = orderId;
		this.randomNumber = randomNumber;
		this.enablePrintingBalance = enablePrintingBalance;
		this.encryptedTags = encryptedTags;
		this.poiTerminalCapabilities = poiTerminalCapabilities;
		this.cashbackMinimumAmount = cashbackMinimumAmount;
		this.cashbackMaximumAmount = cashbackMaximumAmount;
		this.amountMinimumAmount = amountMinimumAmount;
		this.amountMaximumAmount = amountMaximumAmount;
		this.smallAmountMaximumAmount = smallAmountMaximumAmount;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			// Hashtable rejects null values with NullPointerException, so each entry is added only
			// when its value is present.
			Hashtable config = new Hashtable();
			
			Object emvOption = CommandBuilder.toEmvOption(option);
			if (emvOption != null) {
				config.put("emvOption", emvOption);
			}
			Object cardMode = CommandBuilder.toCheckCardMode(checkCardMode);
			if (cardMode != null) {
				config.put("checkCardMode", cardMode);
			}
			if (terminalTime != null) {
				config.put("terminalTime", terminalTime);
			}
			if (checkCardTimeout != null) {
				config.put("checkCardTimeout", checkCardTimeout);
			}
			if (setAmountTimeout != null) {
				config.put("setAmountTimeout", setAmountTimeout);
			}
			if (selectApplicationTimeout != null) {
				config.put("selectApplicationTimeout", selectApplicationTimeout);
			}
			if (finalConfirmTimeout != null) {
				config.put("finalConfirmTimeout", finalConfirmTimeout);
			}
			if (onlineProcessTimeout != null) {
				config.put("onlineProcessTimeout", onlineProcessTimeout);
			}
			if (pinEntryTimeout != null) {
				config.put("pinEntryTimeout", pinEntryTimeout);
			}
			if (orderId != null) {
				config.put("orderID", orderId);
			}
			if (randomNumber != null) {
				config.put("randomNumber", randomNumber);
			}
			if (enablePrintingBalance != null) {
				// The balance-printing value is stored under the key enableDisplayText.
				config.put("enableDisplayText", enablePrintingBalance);
			}
			// Transaction details come from the driver's shared fields, not from this task. An
			// unconvertible transactionType aborts with INPUT_INVALID before startEmv is called,
			// and the shared fields are left as they were.
			if (EmvSwipeDriver.transactionType != null) {
				Object transactionTypeValue = CommandBuilder.toTransactionType(EmvSwipeDriver.transactionType);
				if (transactionTypeValue != null) {
					config.put("transactionType", transactionTypeValue);
				} else {
					EmvSwipeDriver.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
				// The values are placed in the table before the driver fields are reassigned, so
				// the reset below does not change what startEmv receives.
				config.put("currencyCode", EmvSwipeDriver.currencyCode);		
				config.put("amount", EmvSwipeDriver.amount);
				config.put("cashbackAmount", EmvSwipeDriver.cashbackAmount);
				// clear the fields
				EmvSwipeDriver.amount = "0";
				EmvSwipeDriver.cashbackAmount = "0";
				EmvSwipeDriver.resetTransactionFields(null);
				EmvSwipeDriver.currencyCode = "";
			}
			// encryptedTags is read directly, so it must be non-null; only these six keys are
			// copied and any other entries are ignored.
			if (encryptedTags.containsKey("encOnlineMessageTags")) {
				config.put("encOnlineMessageTags", encryptedTags.get("encOnlineMessageTags"));
			}
			if (encryptedTags.containsKey("encBatchDataTags")) {
				config.put("encBatchDataTags", encryptedTags.get("encBatchDataTags"));
			}
			if (encryptedTags.containsKey("encReversalDataTags")) {
				config.put("encReversalDataTags", encryptedTags.get("encReversalDataTags"));
			}
			if (encryptedTags.containsKey("encPinKey")) {
				config.put("encPinKey", encryptedTags.get("encPinKey"));
			}
			if (encryptedTags.containsKey("encDataKey")) {
				config.put("encDataKey", encryptedTags.get("encDataKey"));
			}
			if (encryptedTags.containsKey("encMacKey")) {
				config.put("encMacKey", encryptedTags.get("encMacKey"));
			}
			EmvSwipeDriver.emvHandler.startEmv(config);
		} else {
			// The frame always begins with COMMAND_HEADER, then one option byte: 0x00 for
			// EmvOption.START, 0x01 for any other option, null included.
			EmvSwipeDriver.commandBuilder.prepare();

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(ProtocolConstants.COMMAND_HEADER);
			
			if (option == EmvSwipeController.EmvOption.START) {
				data.write(0x00);
			}
			else {
				data.write( 0x01);
			}
			
			// the command layout depends on how the stored tag data compares to these values
			if (EmvSwipeDriver.compareTags(EmvSwipeDriver.tagStore, HexUtil.hexToBytes("070963")) < 0) {
				EmvSwipeDriver.applyTagData(poiTerminalCapabilities);
				if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) -122, data.toByteArray()))) {
					EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				}
			} else if (EmvSwipeDriver.compareTags(EmvSwipeDriver.tagStore, HexUtil.hexToBytes("070963")) >= 0 && EmvSwipeDriver.compareTags(EmvSwipeDriver.tagStore, HexUtil.hexToBytes("070B61")) < 0) {
				// Without capabilities the two-byte header and option frame goes out as command
				// -122; with them, command -121 is used and the frame grows.
				if (poiTerminalCapabilities == null) {
					if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) -122, data.toByteArray()))) {
						EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
					}
				} else {
					// Layout for -121 here: header, option, capabilities, then 0x01 followed by
					// the buildTagData() bytes when transactionType is set, or a single 0x00
					// otherwise.
					data.write(poiTerminalCapabilities, 0, poiTerminalCapabilities.length);

					if (EmvSwipeDriver.transactionType != null) {
						data.write(0x01);
						// The shared transaction fields are reset only after buildTagData() has
						// returned, followed by setOnlineEnabled(false).
						byte[] transactionTypeData = EmvSwipeDriver.buildTagData();
						data.write(transactionTypeData, 0, transactionTypeData.length);
						
						// clear the fields
						EmvSwipeDriver.amount = "0";
						EmvSwipeDriver.cashbackAmount = "0";
						EmvSwipeDriver.resetTransactionFields(null);
						EmvSwipeDriver.currencyCode = "";

						EmvSwipeDriver.setOnlineEnabled(false);
					} else {
						data.write(0x00);
					}

					if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) -121, data.toByteArray()))) {
						EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
					}
				}
			} else if (EmvSwipeDriver.compareTags(EmvSwipeDriver.tagStore, HexUtil.hexToBytes("070B61")) >= 0 && EmvSwipeDriver.compareTags(EmvSwipeDriver.tagStore, HexUtil.hexToBytes("070B63")) < 0) {
				if (poiTerminalCapabilities == null) {
					EmvSwipeDriver.applyTagData(poiTerminalCapabilities);
					if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) -122, data.toByteArray()))) {
						EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
					}
				} else {
					data.write(poiTerminalCapabilities, 0, poiTerminalCapabilities.length);

					if (EmvSwipeDriver.transactionType != null) {
						data.write(0x01);
						byte[] transactionTypeData = EmvSwipeDriver.buildTagData();
						data.write(transactionTypeData, 0, transactionTypeData.length);
						
						// clear the fields
						EmvSwipeDriver.amount = "0";
						EmvSwipeDriver.cashbackAmount = "0";
						EmvSwipeDriver.resetTransactionFields(null);
						EmvSwipeDriver.currencyCode = "";

						EmvSwipeDriver.setOnlineEnabled(false);
					} else {
						data.write(0x00);
					}

					// each limit is written as two bytes, high byte first
					if (cashbackMinimumAmount >= 0) {
						// For example, a limit of 1000 (0x03E8) becomes 0x03 0xE8; values above
						// 65535 lose their upper bits.
						data.write((cashbackMinimumAmount >> 8) & 0xff);
						data.write(cashbackMinimumAmount & 0xff);
						data.write((cashbackMaximumAmount >> 8) & 0xff);
						data.write(cashbackMaximumAmount & 0xff);
						data.write((amountMinimumAmount >> 8) & 0xff);
						data.write(amountMinimumAmount & 0xff);
						data.write((amountMaximumAmount >> 8) & 0xff);
						data.write(amountMaximumAmount & 0xff);
						data.write((smallAmountMaximumAmount >> 8) & 0xff);
						data.write(smallAmountMaximumAmount & 0xff);
					}

					if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) -121, data.toByteArray()))) {
						EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
					}
				}
			} else if (EmvSwipeDriver.compareTags(EmvSwipeDriver.tagStore, HexUtil.hexToBytes("070B63")) >= 0) {
				// Without capabilities: command -122 with header, option, optional limits, orderId
				// and randomNumber; the shared transaction fields are neither sent nor reset.
				if (poiTerminalCapabilities == null) {
					EmvSwipeDriver.applyTagData(poiTerminalCapabilities);

					if (cashbackMinimumAmount >= 0) {
						data.write((cashbackMinimumAmount >> 8) & 0xff);
						data.write(cashbackMinimumAmount & 0xff);
						data.write((cashbackMaximumAmount >> 8) & 0xff);
						data.write(cashbackMaximumAmount & 0xff);
						data.write((amountMinimumAmount >> 8) & 0xff);
						data.write(amountMinimumAmount & 0xff);
						data.write((amountMaximumAmount >> 8) & 0xff);
						data.write(amountMaximumAmount & 0xff);
						data.write((smallAmountMaximumAmount >> 8) & 0xff);
						data.write(smallAmountMaximumAmount & 0xff);
					}

					if (orderId != null) {
						byte[] orderIdBytes = HexUtil.hexToBytes(orderId);
						// The length prefix is a single byte: an 8-byte decoded orderId is written
						// as 0x08 then the 8 bytes, and write(int) keeps only the low 8 bits of
						// longer lengths.
						data.write(orderIdBytes.length);
						data.write(orderIdBytes, 0, orderIdBytes.length);
					} else {
						data.write(0x00);
					}

					if (randomNumber != null) {
						byte[] randomNumberBytes = HexUtil.hexToBytes(randomNumber);
						data.write(randomNumberBytes.length);
						data.write(randomNumberBytes, 0, randomNumberBytes.length);
					} else {
						data.write(0x00);
					}

					if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) -122, data.toByteArray()))) {
						EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
					}
				} else {
					// With capabilities: command -121 with header, option, capabilities, the
					// transaction block, one extra 0x00, the optional limits, then orderId and
					// randomNumber.
					data.write(poiTerminalCapabilities, 0, poiTerminalCapabilities.length);

					if (EmvSwipeDriver.transactionType != null) {
						data.write(0x01);
						byte[] transactionTypeData = EmvSwipeDriver.buildTagData();
						data.write(transactionTypeData, 0, transactionTypeData.length);
						
						// clear the fields
						EmvSwipeDriver.amount = "0";
						EmvSwipeDriver.cashbackAmount = "0";
						EmvSwipeDriver.resetTransactionFields(null);
						EmvSwipeDriver.currencyCode = "";

						EmvSwipeDriver.setOnlineEnabled(false);
					} else {
						data.write(0x00);
					}

					// This extra 0x00 appears only in this top-range layout, between the
					// transaction block and the limits.
					data.write(0x00);

					if (cashbackMinimumAmount >= 0) {
						data.write((cashbackMinimumAmount >> 8) & 0xff);
						data.write(cashbackMinimumAmount & 0xff);
						data.write((cashbackMaximumAmount >> 8) & 0xff);
						data.write(cashbackMaximumAmount & 0xff);
						data.write((amountMinimumAmount >> 8) & 0xff);
						data.write(amountMinimumAmount & 0xff);
						data.write((amountMaximumAmount >> 8) & 0xff);
						data.write(amountMaximumAmount & 0xff);
						data.write((smallAmountMaximumAmount >> 8) & 0xff);
						data.write(smallAmountMaximumAmount & 0xff);
					}

					if (orderId != null) {
						byte[] orderIdBytes = HexUtil.hexToBytes(orderId);
						data.write(orderIdBytes.length);
						data.write(orderIdBytes, 0, orderIdBytes.length);
					} else {
						data.write(0x00);
					}

					if (randomNumber != null) {
						byte[] randomNumberBytes = HexUtil.hexToBytes(randomNumber);
						data.write(randomNumberBytes.length);
						data.write(randomNumberBytes, 0, randomNumberBytes.length);
					} else {
						data.write(0x00);
					}

					if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) -121, data.toByteArray()))) {
						EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
					}
				}
			} else {
				// Reached only when none of the range tests holds; UNKNOWN is reported and no
				// frame is sent.
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.UNKNOWN, "");
				return;
			}
		}
	}


}
