/*
 * Starts an EMV transaction on the reader once the firmware version request succeeds. Over USB,
 * every non-null field, the converted option and card mode, the pending transaction amounts and
 * the encrypted key and tag entries from tags go into one table for startEmvWithOption. Over
 * audio, a frame begins with Constants.COMMAND_PREFIX and an option byte. Command -122 (0x86) is
 * sent when onlineData is null and -121 (0x87) when it is present, except below 070963, where -122
 * is always sent. Whenever a path puts the controller's amount, cashback, currency and transaction
 * type into the request, it clears them afterwards.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.EmvOptionEnum;
import com.bbpos.command.BBDeviceController.TransactionKind;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Runs one start-EMV request. In USB mode it passes a config table to the SDK controller;
 * otherwise it builds a raw command whose layout depends on how controller.firmwareVersion compares
 * with three version thresholds.
 */
final class StartEmvTransactionWithOptionsTask implements Runnable {

	/**
	 * Driver whose usbMode, firmwareVersion, response handler and transaction amount fields this
	 * task reads, and whose amount fields it resets after use.
	 */
	private EmvSwipeDriver controller;
	
    /**
     * START is written as byte 0x00 in the audio frame, and any other option, null included, as
     * 0x01. Over USB it is converted for the facade and left out if the conversion gives null.
     */
    private final EmvSwipeController.EmvOption emvOption;
    private final EmvSwipeController.CheckCardMode checkCardMode;
    /**
     * The text fields from terminalTime to randomNumber only reach the USB table when non-null.
     * Each goes under the key of the same name, except orderId, which goes under orderID.
     */
    private final String terminalTime;
    private final String checkCardTimeout;
    private final String setAmountTimeout;
    private final String selectApplicationTimeout;
    private final String finalConfirmTimeout;
    private final String onlineProcessTimeout;
    private final String pinEntryTimeout;
    /**
     * Over audio, from firmware 070B63 on, orderId and randomNumber are passed through
     * HexUtil.hexToBytes and written as a count byte followed by those bytes, or as a single 0
     * when null.
     */
    private final String orderId;
    private final String randomNumber;
    /**
     * Kept as an Object and placed in the USB table as given; the audio frame never carries it.
     */
    private final Object enableDisplayText;
    /**
     * Only its encOnlineMessageTags, encBatchDataTags, encReversalDataTags, encPinKey, encDataKey
     * and encMacKey entries are copied, and only over USB. It must be non-null there, because
     * containsKey is called on it unconditionally.
     */
    private final Hashtable tags;
    /**
     * Data appended after the option byte in the -121 frames; when it is null, every firmware
     * range sends -122 without it. Below 070963 it is never written into the frame but is handed
     * to setPendingExtraData.
     */
    private final byte[] onlineData;
    /**
     * The five timeouts (setAmountTimeoutValue through onlineProcessTimeoutValue) are each sent
     * as two bytes, high byte first, so only their low 16 bits reach the device.
     */
    private final int setAmountTimeoutValue;
    /**
     * These int values are used only in the audio frames from 070B61 on (in the 070B61 range only
     * with onlineData), and only when setAmountTimeoutValue is not negative; the USB table uses
     * the String timeouts instead.
     */
    private final int checkCardTimeoutValue;
    private final int selectApplicationTimeoutValue;
    private final int finalConfirmTimeoutValue;
    private final int onlineProcessTimeoutValue;

    /**
     * All checks and encoding happen in run, not here.
     */
    StartEmvTransactionWithOptionsTask(EmvSwipeDriver controller, EmvSwipeController.EmvOption emvOption, EmvSwipeController.CheckCardMode checkCardMode,
    		final String terminalTime,
            final String checkCardTimeout,
            final String setAmountTimeout,
            final String selectApplicationTimeout,
            final String finalConfirmTimeout,
            final String onlineProcessTimeout,
            final String pinEntryTimeout, 
            final String orderId,
            final String randomNumber,
            final Object enableDisplayText,
            final Hashtable tags,
            final byte[] onlineData,
            final int setAmountTimeoutValue,
            final int checkCardTimeoutValue,
            final int selectApplicationTimeoutValue,
            final int finalConfirmTimeoutValue,
            final int onlineProcessTimeoutValue) {
    	
    	this.controller = controller;
        this.emvOption = emvOption;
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
        this.enableDisplayText = enableDisplayText;
        this.tags = tags;
        this.onlineData = onlineData;
        // A negative setAmountTimeoutValue leaves out all five values, not only the first one.
        this.setAmountTimeoutValue = setAmountTimeoutValue; // negative if the five values are not sent
        this.checkCardTimeoutValue = checkCardTimeoutValue;
        this.selectApplicationTimeoutValue = selectApplicationTimeoutValue;
        this.finalConfirmTimeoutValue = finalConfirmTimeoutValue;
        this.onlineProcessTimeoutValue = onlineProcessTimeoutValue;
    }

	@Override
	public final void run() {
        // If the blocking firmware version request fails, the task sends nothing and reports no error
        // of its own.
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
        	
        	// Hashtable rejects null values, so each optional value is added only when it is
        	// present.
        	Hashtable config = new Hashtable();		// build the config Hashtable
            EmvOptionEnum sdkOption = EmvSwipeConverter.toSdkEmvOption(emvOption);
            if (sdkOption != null) {
            	config.put("emvOption", sdkOption);
            }
            CardInputMode sdkMode = EmvSwipeConverter.toSdkCardMode(checkCardMode);
            if (sdkMode != null) {
            	config.put("checkCardMode", sdkMode);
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
            if (enableDisplayText != null) {
            	config.put("enableDisplayText", enableDisplayText);
            }
                                    						
			// include transactionType if it was set
			if (controller.transactionType != null) {
				TransactionKind sdkType = EmvSwipeConverter.toSdkTransactionType(controller.transactionType);
				// A transaction type with no facade equivalent stops the start with INPUT_INVALID,
				// and the stored amount fields are kept as they were.
				if (sdkType == null) {	// detected an invalid selection
					controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
				else {
					config.put("transactionType", sdkType);
					config.put("currencyCode", controller.currencyCode);
					config.put("amount", controller.amount);
					config.put("cashbackAmount", controller.cashbackAmount);
					controller.amount = "0";		// reset to 0
					controller.cashbackAmount = "0";	// reset to 0
					controller.setTransactionType(null);
					controller.currencyCode = "";				// void the currency code
				}
			}			

			// include any encrypted tags if included
			if (tags.containsKey("encOnlineMessageTags")) {
				config.put("encOnlineMessageTags", tags.get("encOnlineMessageTags"));
			}
			if (tags.containsKey("encBatchDataTags")) {
				config.put("encBatchDataTags", tags.get("encBatchDataTags"));
			}
			if (tags.containsKey("encReversalDataTags")) {
				config.put("encReversalDataTags", tags.get("encReversalDataTags"));
			}
			if (tags.containsKey("encPinKey")) {
				config.put("encPinKey", tags.get("encPinKey"));
			}
			if (tags.containsKey("encDataKey")) {
				config.put("encDataKey", tags.get("encDataKey"));
			}
			if (tags.containsKey("encMacKey")) {
				config.put("encMacKey", tags.get("encMacKey"));
			}
            				
			controller.emvController.startEmvWithOption(config);		// start the EMV message
		}
		else {

			controller.responseHandler.reset();
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(Constants.COMMAND_PREFIX);

			if (emvOption == EmvSwipeController.EmvOption.START) {
				stream.write(0x00);
			} else {
				stream.write(0x01);
			}
			
			boolean sendCommandStatus = false;
			// The signs of the version comparisons pick the command layout. Each threshold is
			// inclusive on its lower side, so the ranges are [<070963], [070963,070B61),
			// [070B61,070B63) and [>=070B63].
			int compareVersionTo070963 = EmvSwipeDriver.compareBytes(controller.firmwareVersion, HexUtil.hexToBytes("070963"));
			int compareVersionTo070B61 = EmvSwipeDriver.compareBytes(controller.firmwareVersion, HexUtil.hexToBytes("070B61"));
			int compareVersionTo070B63 = EmvSwipeDriver.compareBytes(controller.firmwareVersion, HexUtil.hexToBytes("070B63"));
			if (compareVersionTo070963 < 0) {
				// Below 070963 the frame is only the prefix and the option byte. onlineData, null
				// or not, is stored through setPendingExtraData instead of being written, and the
				// controller's amount fields are left untouched.
				EmvSwipeDriver.setPendingExtraData(onlineData);
				sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
						(byte) -122, stream.toByteArray()));
			} else if (compareVersionTo070963 >= 0 && compareVersionTo070B61 < 0) {
				// Without onlineData, this range sends -122 with just the prefix and the option
				// byte and, unlike the ranges around it, does not call setPendingExtraData.
				if (onlineData == null) {
					sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
							(byte) -122, stream.toByteArray()));
				} else {
					stream.write(onlineData, 0, onlineData.length);

					// A flag byte tells the reader whether amount data follows. When a transaction
					// type is set, it is 1 followed by buildAmountData's bytes, after which the
					// controller's amount state is cleared and setAmountPending(false) is called;
					// otherwise it is 0 alone.
					if (controller.transactionType != null) {
						stream.write(1);
						byte[] amountData = EmvSwipeDriver.buildAmountData();
						stream.write(amountData, 0, amountData.length);
						controller.amount = "0";		// reset to 0
						controller.cashbackAmount = "0";	// reset to 0
						controller.setTransactionType(null);
						controller.currencyCode = "";
						controller.setAmountPending(false);
					} else {
						stream.write(0);
					}
					sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
							(byte) -121, stream.toByteArray()));
				}
			} else if (compareVersionTo070B61 >= 0 && compareVersionTo070B63 < 0) {
				if (onlineData == null) {
					// Always passes null here, since this branch runs only when onlineData is
					// null.
					EmvSwipeDriver.setPendingExtraData(onlineData);
					sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
							(byte) -122, stream.toByteArray()));
				} else {
					stream.write(onlineData, 0, onlineData.length);
					
					if (controller.transactionType != null) {
						stream.write(1);
						byte[] amountData = EmvSwipeDriver.buildAmountData();
						stream.write(amountData, 0, amountData.length);
						controller.amount = "0";		// reset to 0
						controller.cashbackAmount = "0";	// reset to 0
						controller.setTransactionType(null);
						controller.currencyCode = "";
						controller.setAmountPending(false);
					} else {
						stream.write(0);
					}
					
					// In this range the five timeouts follow the flag. For example, a setAmountTimeoutValue
					// of 300 is written as 0x01 0x2C.
					if (setAmountTimeoutValue >= 0) {		// write the five 16-bit values
						// Only setAmountTimeoutValue is checked; the other four are written as
						// given, so a -1 among them becomes 0xFF 0xFF.
						stream.write((setAmountTimeoutValue >> 8) & 0xff);
						stream.write(setAmountTimeoutValue & 0xff);
						stream.write((checkCardTimeoutValue >> 8) & 0xff);
						stream.write(checkCardTimeoutValue & 0xff);
						stream.write((selectApplicationTimeoutValue >> 8) & 0xff);
						stream.write(selectApplicationTimeoutValue & 0xff);
						stream.write((finalConfirmTimeoutValue >> 8) & 0xff);
						stream.write(finalConfirmTimeoutValue & 0xff);
						stream.write((onlineProcessTimeoutValue >> 8) & 0xff);
						stream.write(onlineProcessTimeoutValue & 0xff);
					}
					sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
							(byte) -121, stream
									.toByteArray()));
				}
			} else if (compareVersionTo070B63 >= 0) {
				if (onlineData == null) {
					EmvSwipeDriver.setPendingExtraData(onlineData);

					// Without onlineData, from 070B63 on, the -122 frame grows after the option
					// byte: the five timeouts when enabled, then the orderId block and the
					// randomNumber block.
					if (setAmountTimeoutValue >= 0) {		// write the five 16-bit values
						stream.write((setAmountTimeoutValue >> 8) & 0xff);
						stream.write(setAmountTimeoutValue & 0xff);
						stream.write((checkCardTimeoutValue >> 8) & 0xff);
						stream.write(checkCardTimeoutValue & 0xff);
						stream.write((selectApplicationTimeoutValue >> 8) & 0xff);
						stream.write(selectApplicationTimeoutValue & 0xff);
						stream.write((finalConfirmTimeoutValue >> 8) & 0xff);
						stream.write(finalConfirmTimeoutValue & 0xff);
						stream.write((onlineProcessTimeoutValue >> 8) & 0xff);
						stream.write(onlineProcessTimeoutValue & 0xff);
					}
					
					
					// The count goes out as one byte, so it covers decoded lengths up to 255;
					// write keeps only the low 8 bits of larger counts.
					if (orderId != null) {
						byte[] orderIdBs = HexUtil.hexToBytes(orderId);
						stream.write(orderIdBs.length);
						stream.write(orderIdBs, 0, orderIdBs.length);
					} else {
						stream.write(0);
					}

					if (randomNumber != null) {
						byte[] randomNumberBs = HexUtil.hexToBytes(randomNumber);
						stream.write(randomNumberBs.length);
						stream.write(randomNumberBs, 0, randomNumberBs.length);
					} else {
						stream.write(0);
					}
					
					sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
							(byte) -122, stream
									.toByteArray()));
				} else {
					stream.write(onlineData, 0, onlineData.length);

					
					if (controller.transactionType != null) {
						stream.write(1);
						byte[] amountData = EmvSwipeDriver.buildAmountData();
						stream.write(amountData, 0, amountData.length);
						controller.amount = "0";		// reset to 0
						controller.cashbackAmount = "0";	// reset to 0
						controller.setTransactionType(null);
						controller.currencyCode = "";
						controller.setAmountPending(false);
					} else {
						stream.write(0);
					}
					// From 070B63 on, a second 0 byte follows the amount flag in the -121 frame,
					// before the timeouts, the orderId block and the randomNumber block.
					stream.write(0);
					
					if (setAmountTimeoutValue >= 0) {		// write the five 16-bit values
						stream.write((setAmountTimeoutValue >> 8) & 0xff);
						stream.write(setAmountTimeoutValue & 0xff);
						stream.write((checkCardTimeoutValue >> 8) & 0xff);
						stream.write(checkCardTimeoutValue & 0xff);
						stream.write((selectApplicationTimeoutValue >> 8) & 0xff);
						stream.write(selectApplicationTimeoutValue & 0xff);
						stream.write((finalConfirmTimeoutValue >> 8) & 0xff);
						stream.write(finalConfirmTimeoutValue & 0xff);
						stream.write((onlineProcessTimeoutValue >> 8) & 0xff);
						stream.write(onlineProcessTimeoutValue & 0xff);
					}
					
					if (orderId != null) {
						byte[] orderIdBs = HexUtil.hexToBytes(orderId);
						stream.write(orderIdBs.length);
						stream.write(orderIdBs, 0, orderIdBs.length);
					} else {
						stream.write(0);
					}

					if (randomNumber != null) {
						byte[] randomNumberBs = HexUtil.hexToBytes(randomNumber);
						stream.write(randomNumberBs.length);
						stream.write(randomNumberBs, 0, randomNumberBs.length);
					} else {
						stream.write(0);
					}
					
					sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
							(byte) -121, stream
									.toByteArray()));
				}
			} else {
				controller.notifyError(EmvSwipeController.Error.UNKNOWN, "");
				return;
			}
			// Any layout whose sendCommand call returned false ends here as DEVICE_BUSY, and the
			// amount fields cleared above stay cleared.
			if (!sendCommandStatus) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
