/*
 * Decodes each packet the device sends, chosen by its command byte, into calls on the shared
 * controller, which turns them into result, error and progress notifications. Most branches first
 * acknowledge the packet by sending its command code back through sendSimpleCommand, which also
 * records it as the last command, and only then notify. A packet that is out of sequence, carries
 * an unrecognised status in some branches, or throws while being parsed is answered with
 * sendAltCommand instead. Large payloads arrive as numbered parts that are gathered in one shared
 * byte buffer until the last part, so parts of different split replies must not interleave.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.ConnectionMode;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrinterResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;

import com.bbpos.emvswipe.TrackDataParser;
import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the state that spans packets: the multipart buffer and its part counter, the app list
 * being built and the code of the last acknowledged command.
 */
final class ResponseHandler {
	protected static final byte[] tagBytes = new byte[] { 0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2f, 0x45 }; // "DESede/E"
	protected static final byte[] markerBytes = new byte[] { (byte) 0xc4, 0x1d, 0x45, 0x71 };
	/**
	 * Receives every notification and every acknowledgement or sendAltCommand reply produced here.
	 */
	WisePadController controller;

	/**
	 * Command code of the most recently acknowledged packet, or zero after resetLastCommand; read
	 * by other code through getLastCommand.
	 */
	private byte lastCommand;
	/**
	 * Application names gathered by the 0x07 branch; replaced by a new list whenever an inner part
	 * numbered 1 arrives, and handed to the controller once the last inner part is added.
	 */
	private ArrayList<String> appList;
	/**
	 * Payload bytes of the split reply being gathered; shared by collectMultipartData and the 0x43
	 * branch, and emptied whenever a part numbered 1 arrives.
	 */
	private ByteArrayOutputStream inputBinStream = new ByteArrayOutputStream();
	/**
	 * Number of parts appended to inputBinStream so far; the next accepted part must be numbered
	 * currentIndex + 1.
	 */
	private int currentIndex = 0;
	/**
	 * Number of inner app-list parts accepted so far, kept apart from currentIndex because the app
	 * list is numbered inside the already gathered payload.
	 */
	private int _appListIndex = 0;
	// battery voltage thresholds, one per 5 percent step
	private static final double[] batteryLevelArray = new double[] { 3.402, 3.561, 3.609, 3.63, 3.653, 3.671,
	3.689, 3.7, 3.713, 3.726, 3.745, 3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002, 4.044 };

	protected ResponseHandler(WisePadController controller) {
		this.controller = controller;
	}

	/**
	 * Selects a branch by the packet's command byte; each branch parses the data, replies to the
	 * device and notifies the controller, and only one packet is handled at a time because the
	 * method is synchronized.
	 */
	protected final synchronized void dispatch(CommandPacket receivedMessage) {
		byte receivedCommand = receivedMessage.getCommand();
		try {
			// Card check result: the gathered payload's first byte selects the CheckCardResult,
			// and for the track-data results the remaining bytes go to TrackDataParser.decode.
			if (receivedCommand == (byte) 0x7b) {
				String ds;
				// collectMultipartData acknowledges each accepted part and returns null until the
				// last one, so the result is handled once per complete payload.
				if ((ds = this.collectMultipartData(receivedMessage)) != null) {
					byte[] data;
					byte response;

					// Status codes without a branch here, such as 0x08 or anything above 0x0a,
					// produce no notification but still reach the transaction-state reset below.
					if ((response = (data = HexUtil.hexToBytes(ds))[0]) == (byte) 0x00) { // NONE
						this.controller.notifyCheckCardResult(CheckCardResult.NONE);
					} else if (response == (byte) 0x01) { // ICC
						this.controller.notifyCheckCardResult(CheckCardResult.ICC);
					} else if (response == (byte) 0x02) { // NOT_ICC
						this.controller.notifyCheckCardResult(CheckCardResult.NOT_ICC);
					} else if (response == (byte) 0x03) { // BAD_SWIPE
						this.controller.notifyCheckCardResult(CheckCardResult.BAD_SWIPE);
					} else if (response == (byte) 0x04) { // MCR
						byte[] ba = new byte[data.length - 1];
						System.arraycopy(data, 1, ba, 0, ba.length);
						this.controller.notifyCheckCardResultData(CheckCardResult.MCR, TrackDataParser.decode(ba));
					} else if (response == (byte) 0x05) { // MAG_HEAD_FAIL
						this.controller.notifyCheckCardResult(CheckCardResult.MAG_HEAD_FAIL);
					} else if (response == (byte) 0x06) { // NO_RESPONSE
						this.controller.notifyCheckCardResult(CheckCardResult.NO_RESPONSE);
					} else if (response == (byte) 0x07) { // TRACK2_ONLY
						byte[] ba = new byte[data.length - 1];
						System.arraycopy(data, 1, ba, 0, ba.length);
						this.controller.notifyCheckCardResultData(CheckCardResult.TRACK2_ONLY, TrackDataParser.decode(ba));
					} else if (response == (byte) 0x09) { // USE_ICC_CARD
						// A 0x09 status with no bytes after it is reported with null data rather
						// than a decode of an empty array.
						if (data.length > 1) {
							byte[] ba = new byte[data.length - 1];
							System.arraycopy(data, 1, ba, 0, ba.length);
							this.controller.notifyCheckCardResultData(CheckCardResult.USE_ICC_CARD, TrackDataParser.decode(ba));
						} else {
							this.controller.notifyCheckCardResultData(CheckCardResult.USE_ICC_CARD,
									null);
						}
					} else if (response == (byte) 0x0a) {
						this.controller.notifyCancelCheckCardResult(true);
					}
					// if result is bad swipe, do not reset
					// transaction state.
					if (response != (byte) 0x03) {
						WisePadController.resetTransactionState();
					}
				}
			} else if (receivedCommand == (byte) 0x71) {
				byte[] data = receivedMessage.getData();
				Hashtable<String, String> result = new Hashtable<String, String>();
				result.put("epb", "");
				result.put("ksn", "");
				result.put("randomNumber", "");
				result.put("encWorkingKey", "");
				// For ENTERED, bytes 1 to 8 are the encrypted PIN block and bytes 9 to 18 the KSN,
				// each passed on as hex; a packet too short for these throws and ends in
				// sendAltCommand through the outer catch.
				if (data[0] == (byte) 0x00) { // ENTERED
					byte[] ba = new byte[8];
					System.arraycopy(data, 1, ba, 0, ba.length);
					String epb = HexUtil.toHexString(ba);
					
					ba = new byte[10];
					System.arraycopy(data, 9, ba, 0, ba.length);
					String ksn = HexUtil.toHexString(ba);
					
					if (19 < data.length) {
						ba = new byte[data[19] & 0xff];
						System.arraycopy(data, 20, ba, 0, ba.length);
						HexUtil.toHexString(ba);
					}

					this.acknowledgeCommand(receivedMessage);

					result.put("epb", epb);
					result.put("ksn", ksn);
					this.controller.notifyPinEntryResult(PinEntryResult.ENTERED, result);
				} else if (data[0] == (byte) 0x01) { // KEY_ERROR
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPinEntryResult(PinEntryResult.KEY_ERROR, result);
				} else if (data[0] == (byte) 0x02) { // NO_PIN
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPinEntryResult(PinEntryResult.NO_PIN, result);
				} else if (data[0] == (byte) 0xe1) { // TIMEOUT
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPinEntryResult(PinEntryResult.TIMEOUT, result);
				} else if (data[0] == (byte) 0xe2) { // WRONG_PIN_LENGTH
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPinEntryResult(PinEntryResult.WRONG_PIN_LENGTH, result);
				} else if (data[0] == (byte) 0xe3) { // CANCEL
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPinEntryResult(PinEntryResult.CANCEL, result);
				} else if (data[0] == (byte) 0xe4) { // NO_PIN
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPinEntryResult(PinEntryResult.NO_PIN, result);
				}
			} else if (receivedCommand == (byte) 0x73) {
				byte[] data;
				byte response;
				if ((response = (data = receivedMessage.getData())[0]) == (byte) 0x00) { // ENTERED
					byte[] phoneBytes = new byte[data.length - 1];
					System.arraycopy(data, 1, phoneBytes, 0, phoneBytes.length);
					String phone = new String(phoneBytes);
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPhoneEntryResult(PhoneEntryResult.ENTERED, phone);
				} else if (response == (byte) 0xe1) { // TIMEOUT
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPhoneEntryResult(PhoneEntryResult.TIMEOUT, "");
				} else if (response == (byte) 0xe2) { // WRONG_LENGTH
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPhoneEntryResult(PhoneEntryResult.WRONG_LENGTH, "");
				} else if (response == (byte) 0xe3) { // CANCEL
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPhoneEntryResult(PhoneEntryResult.CANCEL, "");
				} else if (response == (byte) 0xe4) { // BYPASS
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyPhoneEntryResult(PhoneEntryResult.BYPASS, "");
				}
			} else if (receivedCommand == (byte) 0x87) {
				byte[] data = receivedMessage.getData();
				if (data.length == 1) {
					if (data[0] == (byte) 0x00) { // SUCCESS
						this.acknowledgeCommand(receivedMessage);
						this.controller.notifyStartEmvResult(StartEmvResult.SUCCESS);
					} else { // FAIL
						this.acknowledgeCommand(receivedMessage);
						this.controller.notifyStartEmvResult(StartEmvResult.FAIL);
					}
				} else if (data.length == 10) {
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyStartEmvResultText(StartEmvResult.SUCCESS, HexUtil.toHexString(data));
				} else {
					this.controller.sendAltCommand(receivedCommand);
				}
			} else if (receivedCommand == (byte) 0x05) {
				this.acknowledgeCommand(receivedMessage);
				byte[] data = receivedMessage.getData();
				if (data.length > 0) {
					WisePadController.sendCurrencyCharacters = true;
				} else {
					WisePadController.sendCurrencyCharacters = false;
				}
				this.controller.requestSetAmount();
			} else if (receivedCommand == (byte) 0x07) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null) {
					byte[] data = HexUtil.hexToBytes(ds);
					int partUBound = data[0] & 0xff;
					int partLBound = data[1] & 0xff;
					// Inner part 1 starts a new list and its text is not added; with a total of 3,
					// parts 1, 2 and 3 leave two names in the list and the controller is notified
					// after part 3.
					if (partLBound == (byte) 0x01) {
						this.appList = new ArrayList<String>();
						this._appListIndex = 0;
					}
					// An inner part out of sequence is dropped without any reply; the outer parts
					// were already acknowledged by collectMultipartData.
					if (this._appListIndex + 1 != partLBound) {
						return;
					}
					ByteArrayOutputStream resultBaos = new ByteArrayOutputStream();
					// Copying stops at the first zero byte or the end of the data, so anything
					// after the terminator is left out of the name.
					for (int i = 2; i < data.length && data[i] != (byte) 0x00; i++) {
						resultBaos.write(data[i]);
					}
					if (partLBound != (byte) 0x01) {
						this.appList.add(new String(resultBaos.toByteArray()));
					}
					this._appListIndex++;
					if (partLBound == partUBound) {
						this.controller.notifyAppList(this.appList);
					}
				}
			} else if (receivedCommand == (byte) 0x0b) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyPinEntrySource(PinEntrySource.KEYPAD);
			} else if (receivedCommand == (byte) 0x09) {
				byte[] data = receivedMessage.getData();
				Hashtable<String, String> result = new Hashtable<String, String>();

				String hardwareVersion = "";
				String batteryPercentage = "";
				String track1 = "";
				String track2 = "";
				String track3 = "";
				String extraProductID = "";
				String pinKsn = "";
				String emvKsn = "";
				String trackKsn = "";
				String coprocessorVersion = "";

				// Only the three listed codes set track support; any other value leaves all three
				// strings empty.
				if (data[1] == (byte) 0x0c) {
					track1 = "true";
					track2 = "true";
					track3 = "false";
				} else if (data[1] == (byte) 0x17) {
					track1 = "false";
					track2 = "true";
					track3 = "true";
				} else if (data[1] == (byte) 0x7b) {
					track1 = "true";
					track2 = "true";
					track3 = "true";
				}
				// The hardware version is left empty if either byte is 0xff; each byte is masked
				// with 0xff so a byte such as 0x80 prints as 128 rather than -128.
				if (data[2] != (byte) 0xff && data[3] != (byte) 0xff)
					hardwareVersion = (data[2] & 0xff) + "." + (data[3] & 0xff);

				String bootloaderVersion = (data[4] & 0xff) + "." + (data[5] & 0xff);

				String mainFirmwareVersion = (data[6] & 0xff) + "." + (data[7] & 0xff);
				// firmwareVersion and mainProcessorVersion start as the main version and may be
				// replaced by the extended block or the TLV tags below.
				String firmwareVersion = mainFirmwareVersion;
				String mainProcessorVersion = mainFirmwareVersion;
				String isUsbConnected = (data[8] == (byte) 0x01) ? "true" : "false";
				String isCharging = (data[9] == (byte) 0x01) ? "true" : "false";
				byte[] ba = new byte[2];
				System.arraycopy(data, 10, ba, 0, ba.length);
				// The two data bytes form a big-endian raw reading that is scaled to millivolts.
				// For example, 0x4067 (16487) gives 16487 / 47 * 69 / 5 * 3.3 / 4.096, about 3900,
				// which is rounded and divided by 1000 to give "3.9".
				double batteryVoltage = Integer.parseInt(HexUtil.toHexString(ba), 16) / 47.0 * 69 / 5 * 3.3 / 4.096;
				String batteryLevel = Math.round(batteryVoltage) / 1000.0 + "";
				// The percentage is only worked out while not charging; while charging it stays
				// empty.
				if (!isCharging.equals("true")) {
					// Each threshold the level exceeds raises the percentage to i * 5, and the
					// first one it does not exceed stops the loop; for 3.9 V the loop passes 3.893
					// at i = 16 and stops at 3.927, giving "80". A level at or below 3.402 leaves
					// it empty and one above 4.044 gives "100".
					for (int i = 0; i < this.batteryLevelArray.length; i++) {
						if (Double.parseDouble(batteryLevel) <= this.batteryLevelArray[i])
							break;
						batteryPercentage = i * 5 + "";
					}
				}
				// index walks through the optional fields; if the reply is shorter than 18 bytes
				// it stays at 12 and the TLV block below, if any, is read from there.
				int index = 12;
				// Extended block: two product-id bytes, then three coprocessor version bytes
				// appended to the firmware version as hex, then four KSNs, each preceded by a
				// one-byte length where zero means absent.
				if (data.length >= 18) {
					int productId = index;
					byte[] productIdBytes = new byte[2];
					System.arraycopy(data, productId, productIdBytes, 0, productIdBytes.length);
					extraProductID = HexUtil.toHexString(productIdBytes);
					int verStart = productId + 2;
					byte[] coprocessorVersionBytes = new byte[3];
					System.arraycopy(data, verStart, coprocessorVersionBytes, 0, coprocessorVersionBytes.length);
					firmwareVersion = mainFirmwareVersion + "." + HexUtil.toHexString(coprocessorVersionBytes);
					coprocessorVersion = HexUtil.toHexString(coprocessorVersionBytes);
					index = verStart + 3;
					int pinKsnLen = data[index++] & 0xff;
					if (pinKsnLen > 0) {
						byte[] ps = new byte[pinKsnLen];
						System.arraycopy(data, index, ps, 0, ps.length);
						pinKsn = HexUtil.toHexString(ps);
						index = index + pinKsnLen;
					}
					int emvKsnLen = data[index++] & 0xff;
					if (emvKsnLen > 0) {
						byte[] es = new byte[emvKsnLen];
						System.arraycopy(data, index, es, 0, es.length);
						emvKsn = HexUtil.toHexString(es);
						index = index + emvKsnLen;
					}
					int trackKsnLen = data[index++] & 0xff;
					if (trackKsnLen > 0) {
						byte[] ts = new byte[trackKsnLen];
						System.arraycopy(data, index, ts, 0, ts.length);
						trackKsn = HexUtil.toHexString(ts);
						index = index + trackKsnLen;
					}
					int macKsnLen = data[index++] & 0xff;
					if (macKsnLen > 0) {
						byte[] ms = new byte[macKsnLen];
						System.arraycopy(data, index, ms, 0, ms.length);
						HexUtil.toHexString(ms);
						index = index + macKsnLen;
					}

				}

				String terminalSettingVersion = "";
				String deviceSettingVersion = "";
				String vendorID = "";
				String tag_D8_value_control_flag = "";
				// The TLV block is a one-byte length followed by that many bytes; any failure
				// while parsing it is swallowed, keeping whichever defaults and earlier values
				// were set.
				try {
					if (index < data.length) {
						ba = new byte[data[index] & 0xff];
						System.arraycopy(data, ++index, ba, 0, ba.length);
						String tlvHex = HexUtil.toHexString(ba);
						List<ElementNode> tlvListGroup = TlvParser.splitTlv(tlvHex);
						// Each tag's value is taken from the type field of the node found; D3, D8
						// and DF25 are kept as raw hex, while DF5E, DF5D, D7 and DF10 are decoded
						// from hex into text with the platform default charset.
						ElementNode tlvTag_D3 = TlvParser.findTag(tlvListGroup, "D3");
						ElementNode tlvTag_D8 = TlvParser.findTag(tlvListGroup, "D8");
						ElementNode tlvTag_DF25 = TlvParser.findTag(tlvListGroup, "DF25"); // vendorID
						ElementNode tlvTag_DF5E = TlvParser.findTag(tlvListGroup, "DF5E"); // terminal
																					// setting
																					// version
						ElementNode tlvTag_DF5D = TlvParser.findTag(tlvListGroup, "DF5D"); // device
																					// setting
																					// version
						ElementNode tlvTag_D7 = TlvParser.findTag(tlvListGroup, "D7"); // main
																				// processor
																				// firmware
																				// version
						ElementNode tlvTag_DF10 = TlvParser.findTag(tlvListGroup, "DF10"); // co
																					// processor
																					// firmware
																					// version

						extraProductID = (tlvTag_D3 == null) ? extraProductID : tlvTag_D3.type;
						tag_D8_value_control_flag = (tlvTag_D8 == null) ? tag_D8_value_control_flag : tlvTag_D8.type;
						vendorID = (tlvTag_DF25 == null) ? vendorID : tlvTag_DF25.type;
						terminalSettingVersion = (tlvTag_DF5E == null) ? terminalSettingVersion
								: (new String(HexUtil.hexToBytes(tlvTag_DF5E.type)));
						deviceSettingVersion = (tlvTag_DF5D == null) ? deviceSettingVersion
								: (new String(HexUtil.hexToBytes(tlvTag_DF5D.type)));
						mainProcessorVersion = (tlvTag_D7 == null) ? mainProcessorVersion : (new String(
								HexUtil.hexToBytes(tlvTag_D7.type)));
						coprocessorVersion = (tlvTag_DF10 == null) ? coprocessorVersion : (new String(
								HexUtil.hexToBytes(tlvTag_DF10.type)));

						// The coprocessor version is empty only when the extended block was absent
						// and DF10 gave no text; then the main processor version is reported as
						// the firmware version and the main processor field is cleared.
						if (coprocessorVersion.equals("")) {
							firmwareVersion = mainProcessorVersion;
							mainProcessorVersion = "";
						}
					}

				} catch (Exception e) {
				}

				// productId and productID carry the same value, uid carries the D8 value, and
				// formatID, isSupportedNfc and csn are always empty.
				result.put("bootloaderVersion", bootloaderVersion);
				result.put("firmwareVersion", firmwareVersion);
				result.put("isUsbConnected", isUsbConnected);
				result.put("isCharging", isCharging);
				result.put("batteryLevel", batteryLevel);
				result.put("batteryPercentage", batteryPercentage);
				result.put("hardwareVersion", hardwareVersion);
				result.put("isSupportedTrack1", track1);
				result.put("isSupportedTrack2", track2);
				result.put("isSupportedTrack3", track3);
				result.put("productId", extraProductID);
				result.put("productID", extraProductID);
				result.put("pinKsn", pinKsn);
				result.put("emvKsn", emvKsn);
				result.put("trackKsn", trackKsn);
				result.put("terminalSettingVersion", terminalSettingVersion);
				result.put("deviceSettingVersion", deviceSettingVersion);
				result.put("vendorID", vendorID);
				result.put("formatID", "");
				result.put("isSupportedNfc", "");
				result.put("uid", tag_D8_value_control_flag);
				result.put("csn", "");
				result.put("mainProcessorVersion", mainProcessorVersion);
				result.put("coprocessorVersion", coprocessorVersion);
				// The reply is acknowledged only after the whole table is built, so a parse error
				// before this point leads to sendAltCommand instead of an acknowledgement.
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyDeviceInfo(result);
			} else if (receivedCommand == (byte) 0x0d) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyCheckServerConnectivity();
			} else if (receivedCommand == (byte) 0x0f) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyOnlineProcess(ds);
			} else if (receivedCommand == (byte) 0x15) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyBatchData(ds);
			} else if (receivedCommand == (byte) 0x19) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyReversalData(ds);
			} else if (receivedCommand == (byte) 0x11) {
				// Transaction result: statuses 0x00 to 0x07, 0x0d and 0x14 are mapped; any other
				// status is answered with sendAltCommand and not acknowledged.
				byte[] data = receivedMessage.getData();
				byte response;
				TransactionResult transactionResult;
				if ((response = data[0]) == (byte) 0x00) { // APPROVED
					transactionResult = TransactionResult.APPROVED;
				} else if (response == (byte) 0x01) { // TERMINATED
					transactionResult = TransactionResult.TERMINATED;
				} else if (response == (byte) 0x02) { // DECLINED
					transactionResult = TransactionResult.DECLINED;
				} else if (response == (byte) 0x03) { // CANCEL
					transactionResult = TransactionResult.CANCEL;
				} else if (response == (byte) 0x04) { // CAPK_FAIL
					transactionResult = TransactionResult.CAPK_FAIL;
				} else if (response == (byte) 0x05) { // NOT_ICC
					transactionResult = TransactionResult.NOT_ICC;
				} else if (response == (byte) 0x06) { // SELECT_APP_FAIL
					transactionResult = TransactionResult.SELECT_APP_FAIL;
				} else if (response == (byte) 0x07) { // DEVICE_ERROR
					transactionResult = TransactionResult.DEVICE_ERROR;
				} else if (response == (byte) 0x0d) { // APPLICATION_BLOCKED
					transactionResult = TransactionResult.APPLICATION_BLOCKED;
				} else if (response == (byte) 0x14) { // ICC_CARD_REMOVED
					transactionResult = TransactionResult.ICC_CARD_REMOVED;
				} else {
					this.controller.sendAltCommand(receivedCommand);
					return;
				}

				Hashtable<String, String> result = new Hashtable<String, String>();
				// Optional receipt data: byte 1 is its length and that many bytes from index 2 are
				// passed on as hex.
				if (1 < data.length) {
					byte[] da;
					da = new byte[data[1] & 0xff];
					System.arraycopy(data, 2, da, 0, da.length);
					String resultText = HexUtil.toHexString(da);
					result.put("receiptData", resultText);
				}
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyTransactionResult(transactionResult, result);
			} else if (receivedCommand == (byte) 0x1b) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyReferProcess(ds);
			} else if (receivedCommand == (byte) 0x1d) {
				String ds = HexUtil.toHexString(receivedMessage.getData());
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyAdviceProcess(ds);
			} else if (receivedCommand == (byte) 0x81) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyTerminalTime();
			} else if (receivedCommand == (byte) 0x21) {
				// Display text: statuses 0x01, 0x08 and any unlisted code are acknowledged with no
				// notification; each listed code maps to one DisplayText.
				byte response;
				byte[] data = receivedMessage.getData();
				DisplayText result;
				if ((response = data[0]) == (byte) 0x01) {
					this.acknowledgeCommand(receivedMessage);
					return;
				} else if (response == (byte) 0x02) { // AMOUNT_OK_OR_NOT
					result = DisplayText.AMOUNT_OK_OR_NOT;
				} else if (response == (byte) 0x03) { // APPROVED
					result = DisplayText.APPROVED;
				} else if (response == (byte) 0x04) { // CALL_YOUR_BANK
					result = DisplayText.CALL_YOUR_BANK;
				} else if (response == (byte) 0x05) { // CANCEL_OR_ENTER
					result = DisplayText.CANCEL_OR_ENTER;
				} else if (response == (byte) 0x06) { // CARD_ERROR
					result = DisplayText.CARD_ERROR;
				} else if (response == (byte) 0x07) { // DECLINED
					result = DisplayText.DECLINED;
				} else if (response == (byte) 0x08) {
					this.acknowledgeCommand(receivedMessage);
					return;
				} else if (response == (byte) 0x09) { // ENTER_PIN
					result = DisplayText.ENTER_PIN;
				} else if (response == (byte) 0x0a) { // INCORRECT_PIN
					result = DisplayText.INCORRECT_PIN;
				} else if (response == (byte) 0x0b) { // INSERT_CARD
					result = DisplayText.INSERT_CARD;
				} else if (response == (byte) 0x0c) { // NOT_ACCEPTED
					result = DisplayText.NOT_ACCEPTED;
				} else if (response == (byte) 0x0d) { // PIN_OK
					result = DisplayText.PIN_OK;
				} else if (response == (byte) 0x0e) { // PLEASE_WAIT
					result = DisplayText.PLEASE_WAIT;
				} else if (response == (byte) 0x0f) { // PROCESSING_ERROR
					result = DisplayText.PROCESSING_ERROR;
				} else if (response == (byte) 0x10) { // REMOVE_CARD
					result = DisplayText.REMOVE_CARD;
				} else if (response == (byte) 0x11) { // USE_CHIP_READER
					result = DisplayText.USE_CHIP_READER;
				} else if (response == (byte) 0x12) { // USE_MAG_STRIPE
					result = DisplayText.USE_MAG_STRIPE;
				} else if (response == (byte) 0x13) { // TRY_AGAIN
					result = DisplayText.TRY_AGAIN;
				} else if (response == (byte) 0x14) { // REFER_TO_YOUR_PAYMENT_DEVICE
					result = DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (response == (byte) 0x15) { // TRANSACTION_TERMINATED
					result = DisplayText.TRANSACTION_TERMINATED;
				} else if (response == (byte) 0x16) { // TRY_ANOTHER_INTERFACE
					result = DisplayText.TRY_ANOTHER_INTERFACE;
				} else if (response == (byte) 0x17) { // ONLINE_REQUIRED
					result = DisplayText.ONLINE_REQUIRED;
				} else if (response == (byte) 0x18) { // PROCESSING
					result = DisplayText.PROCESSING;
				} else if (response == (byte) 0x19) { // WELCOME
					result = DisplayText.WELCOME;
				} else if (response == (byte) 0x1a) { // PRESENT_ONLY_ONE_CARD
					result = DisplayText.PRESENT_ONLY_ONE_CARD;
				} else if (response == (byte) 0x1b) { // CAPK_LOADING_FAILED
					result = DisplayText.CAPK_LOADING_FAILED;
				} else if (response == (byte) 0x1f) { // LAST_PIN_TRY
					result = DisplayText.LAST_PIN_TRY;
				} else if (response == (byte) 0x21) { // SELECT_ACCOUNT
					result = DisplayText.SELECT_ACCOUNT;
				} else {
					this.acknowledgeCommand(receivedMessage);
					return;
				}
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyDisplayText(result);
			} else if (receivedCommand == (byte) 0x23) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyClearDisplay();
			} else if (receivedCommand == (byte) 0x25) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyFinalConfirm();
			} else if (receivedCommand == (byte) 0x30) {
				byte[] data = receivedMessage.getData();
				byte response;
				// The confirm result is true only when the first data byte is 0x00.
				boolean Boolean = ((response = (byte) (data[0] & 0xff)) == (byte) 0x00) ? true : false;
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyAmountConfirmResult(Boolean);
			} else if (receivedCommand == (byte) 0x32) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
			} else if (receivedCommand == (byte) 0x35) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyWaitingForCard(CheckCardMode.INSERT);
			} else if (receivedCommand == (byte) 0x43) {
				// Encrypted data arrives in parts, each ending in a checksum byte that is compared
				// with Checksum.computeSum over the bytes before it; a one-byte reply is reported
				// as a communication error.
				byte[] data = receivedMessage.getData();
				byte[] ks = null;

				if (data.length == 1) {
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyError(Error.COMM_ERROR);
				} else {
					byte[] ba = new byte[data.length - 1];
					System.arraycopy(data, 0, ba, 0, ba.length);
					int checksum = data[data.length - 1] & 0xff;
					if (checksum == Checksum.computeSum(ba)) {
						byte[] b = receivedMessage.getData();
						byte[] cs = new byte[b.length - 1];
						System.arraycopy(b, 0, cs, 0, cs.length);
						// Parts are numbered as in collectMultipartData and share its buffer and
						// counter, but the checksum byte is left out of what is appended.
						int partUBound, partLBound;
						partUBound = cs[0] & 0xff;
						partLBound = cs[1] & 0xff;
						if (partLBound == (byte) 0x01) {
							this.inputBinStream.reset();
							this.currentIndex = 0;
						}
						// A part that does not follow the last accepted one is answered with
						// sendAltCommand instead of an acknowledgement and is not stored.
						if (this.currentIndex + 1 != partLBound) {
							this.controller.sendAltCommand(receivedMessage.getCommand());
						} else {
							this.inputBinStream.write(cs, 2, cs.length - 2);
							this.currentIndex++;
							this.acknowledgeCommand(receivedMessage);
							if (partLBound == partUBound) {
								ks = this.inputBinStream.toByteArray();
							}
						}
					} else {
						// On a checksum mismatch the packet is still acknowledged, nothing is
						// appended and UNKNOWN is reported.
						this.acknowledgeCommand(receivedMessage);
						this.controller.notifyError(Error.UNKNOWN);
						return;
					}

					if (ks != null) {
						// The gathered bytes start with a 10-byte KSN (20 hex characters) and the
						// rest is the encrypted data; a payload shorter than 10 bytes throws and
						// is handled by the outer catch.
						String ksn = HexUtil.toHexString(ks).substring(0, 20);
						String encData = HexUtil.toHexString(ks).substring(20);

						Hashtable<String, String> r = new Hashtable<String, String>();
						r.put("ksn", ksn);
						r.put("encData", encData);

						this.controller.notifyEncryptDataResult(true, r);
					} else {
						// When the final part has not arrived yet, including after an out-of-order
						// part, the next block is sent from a new thread.
						new Thread(new NextEncryptBlockTask(this)).start();
					}
				}
			} else if (receivedCommand == (byte) 0x33) {
				// Keypad PIN result uses status codes 0xf8 and 0xfc to 0xff; the result carries an
				// empty table, and any other code is answered with sendAltCommand without an
				// acknowledgement.
				byte[] data = receivedMessage.getData();
				byte response;
				PinEntryResult result;
				if ((response = data[0]) == (byte) 0xf8) { // ENTERED
					result = PinEntryResult.ENTERED;
				} else if (response == (byte) 0xff) { // BYPASS
					result = PinEntryResult.BYPASS;
				} else if (response == (byte) 0xfe) { // CANCEL
					result = PinEntryResult.CANCEL;
				} else if (response == (byte) 0xfd) { // TIMEOUT
					result = PinEntryResult.TIMEOUT;
				} else if (response == (byte) 0xfc) { // INCORRECT_PIN
					result = PinEntryResult.INCORRECT_PIN;
				} else {
					this.controller.sendAltCommand(receivedCommand);
					return;
				}
				this.acknowledgeCommand(receivedMessage);
				Hashtable<String, String> emptyData = new Hashtable<String, String>();
				this.controller.notifyPinEntryResult(result, emptyData);
			} else if (receivedCommand == (byte) 0x7d) {
				// Error status: zero is only acknowledged, any other value is reported as a
				// communication error.
				byte[] data;
				byte errorCode = (data = receivedMessage.getData())[0];
				this.acknowledgeCommand(receivedMessage);
				if (errorCode != (byte) 0x00) {
					this.controller.notifyError(Error.COMM_ERROR);
					return;
				}
			} else if (receivedCommand == (byte) 0x91) {
				// When the static sessionKeyInjected flag is set, this reply answers that
				// injection: the flag is cleared and success needs at least six bytes with 0xa8
				// first and 0x00 at index 5. Otherwise the data is forwarded as hex, or an empty
				// string with true when null, to the singleton returned by getInstance(null,
				// null), and any Throwable there is reported as UNKNOWN.
				byte[] data = receivedMessage.getData();
				this.acknowledgeCommand(receivedMessage);
				if (WisePadController.sessionKeyInjected) {
					WisePadController.sessionKeyInjected = false;
					if (data != null && data.length >= 6 && data[0] == (byte) 0xa8 && data[5] == (byte) 0x00) {
						this.controller.notifyInjectSessionKeyResult(true);
					} else {
						this.controller.notifyInjectSessionKeyResult(false);
					}
					return;
				}
				try {
					if (data != null) {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(false, HexUtil.toHexString(data));
					} else {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
					}
				} catch (Throwable t) {
					this.controller.notifyError(Error.UNKNOWN);
				}
			} else if (receivedCommand == (byte) 0x5f) {
				// Printer block result: byte 0 is the block number and byte 1 the block count; on
				// success the next block is sent until the number equals the count, and then
				// SUCCESS is reported. Result codes other than 0x00 to 0x02 are only acknowledged.
				byte group = (byte) (receivedMessage.getData()[0] & (byte) 0xff);
				byte totalCount = (byte) (receivedMessage.getData()[1] & (byte) 0xff);
				byte result = receivedMessage.getData()[2];
				this.acknowledgeCommand(receivedMessage);
				if (result == (byte) 0x00) { // SUCCESS
					if (group != totalCount) {
						this.controller.sendNextPrinterBlock();
					} else {
						this.controller.notifyPrinterResult(PrinterResult.SUCCESS);
					}
				} else if (result == (byte) 0x01) { // NO_PAPER
					this.controller.notifyPrinterResult(PrinterResult.NO_PAPER);
				} else if (result == (byte) 0x02) { // WRONG_CMD
					this.controller.notifyPrinterResult(PrinterResult.WRONG_CMD);
				}
			} else if (receivedCommand == (byte) 0x57) {
				// Amount reply: bytes 0-1 are the currency code, 2-7 the amount and 8-13 an
				// optional cashback, each read as hex digits.
				byte[] data = receivedMessage.getData();
				byte[] ba;
				byte currencyLength = 2;
				ba = new byte[currencyLength];
				System.arraycopy(data, 0, ba, 0, currencyLength);
				String currencyCode = HexUtil.toHexString(ba);
				byte amountLength = 6;
				ba = new byte[amountLength];
				System.arraycopy(data, 2, ba, 0, amountLength);
				String amount = HexUtil.toHexString(ba);
				String cashbackAmount = "";
				if (data.length >= 14) {
					ba = new byte[amountLength];
					System.arraycopy(data, 8, ba, 0, amountLength);
					cashbackAmount = HexUtil.toHexString(ba);
				}

				// The decimal places come from the static currency table; a currency code missing
				// from it unboxes null, throws and ends in sendAltCommand from the outer catch.
				int d = WisePadController.decimalPlacesByCurrency.get(currencyCode);

				// A point is placed d digits from the right and leading zeros are stripped; with d
				// = 2, "000000012345" becomes "0000000123.45" and then "123.45".
				amount = amount.substring(0, amount.length() - d) + "." + amount.substring(amount.length() - d);
				while (amount.startsWith("0")) {
					amount = amount.substring(1);
				}
				if (!cashbackAmount.equals("")) {
					cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - d) + "."
							+ cashbackAmount.substring(cashbackAmount.length() - d);
					while (cashbackAmount.startsWith("0")) {
						cashbackAmount = cashbackAmount.substring(1);
					}
				}

				// Puts a zero back before a bare point and drops a trailing point; with d = 2 an
				// all-zero amount goes from ".00" to "0.00", and with d = 0 "12345." becomes
				// "12345".
				if (amount.startsWith(".")) {
					amount = "0" + amount;
				}
				if (amount.endsWith(".")) {
					amount = amount.substring(0, amount.length() - 1);
				}
				if (cashbackAmount.startsWith(".")) {
					cashbackAmount = "0" + cashbackAmount;
				}
				if (cashbackAmount.endsWith(".")) {
					cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - 1);
				}

				Hashtable<String, String> r = new Hashtable<String, String>();
				r.put("amount", amount);
				r.put("cashbackAmount", cashbackAmount);
				r.put("currencyCode", currencyCode);

				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyAmount(r);
			} else if (receivedCommand == (byte) 0x59) {
				// Printer data request: the first byte is a one-based index passed on zero-based,
				// and the flag is true only when the second byte is 0x01.
				byte[] data = receivedMessage.getData();
				int index = (data[0] & 0xff) - 1;
				boolean Boolean = data[1] == (byte) 0x01;
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyPrinterData(index, Boolean);
			} else if (receivedCommand == (byte) 0x5b) {
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyPrinterOperationEnd();
			} else if (receivedCommand == (byte) 0x47) {
				// Terminal setting write status: acknowledged first, then mapped; an unlisted
				// status is reported as UNKNOWN.
				byte[] data;
				byte response = (data = receivedMessage.getData())[0];
				this.acknowledgeCommand(receivedMessage);
				if (response == (byte) 0x00) { // SUCCESS
					this.controller.notifyTerminalSetting(TerminalSettingStatus.SUCCESS);
				} else if (response == (byte) 0x01) { // TAG_NOT_FOUND
					this.controller.notifyTerminalSetting(TerminalSettingStatus.TAG_NOT_FOUND);
				} else if (response == (byte) 0x02) { // LENGTH_INCORRECT
					this.controller.notifyTerminalSetting(TerminalSettingStatus.LENGTH_INCORRECT);
				} else if (response == (byte) 0x03) { // TLV_INCORRECT
					this.controller.notifyTerminalSetting(TerminalSettingStatus.TLV_INCORRECT);
				} else if (response == (byte) 0x04) { // BOOTLOADER_NOT_SUPPORT
					this.controller.notifyTerminalSetting(TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT);
				} else {
					this.controller.notifyError(Error.UNKNOWN);
				}
			} else if (receivedCommand == (byte) 0x49) {
				// Terminal setting read: on SUCCESS the bytes after the status are returned as
				// hex; other listed statuses return empty text and an unlisted one is reported as
				// UNKNOWN.
				byte response;
				if ((response = receivedMessage.getData()[0]) == (byte) 0x00) { // SUCCESS
					byte[] cs = new byte[receivedMessage.getData().length - 1];
					System.arraycopy(receivedMessage.getData(), 1, cs, 0, cs.length);
					String result = HexUtil.toHexString(cs);
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyTerminalSettingText(TerminalSettingStatus.SUCCESS, result);
				} else if (response == (byte) 0x01) { // TAG_NOT_FOUND
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyTerminalSettingText(TerminalSettingStatus.TAG_NOT_FOUND, "");
				} else if (response == (byte) 0x02) { // TAG_INCORRECT
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyTerminalSettingText(TerminalSettingStatus.TAG_INCORRECT, "");
				} else if (response == (byte) 0x03) { // BOOTLOADER_NOT_SUPPORT
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyTerminalSettingText(TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT, "");
				} else {
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyError(Error.UNKNOWN);
				}
			} else if (receivedCommand == (byte) 0x2d) {
				// Card data: a null or empty data array is acknowledged and reported as false with
				// empty text; otherwise the data is gathered as a multipart payload.
				byte[] data;
				if ((data = receivedMessage.getData()) == null || data.length == 0) {
					this.acknowledgeCommand(receivedMessage);
					this.controller.notifyEmvCardData(false, "");
				} else {
					String ds;
					if ((ds = this.collectMultipartData(receivedMessage)) != null) {
						this.controller.notifyEmvCardData(true, ds);
					}
				}
			} else if (receivedCommand == (byte) 0x4d) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyBatchData(ds);
			} else if (receivedCommand == (byte) 0x95) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyOnlineProcess(ds);
			} else if (receivedCommand == (byte) 0x97) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyOnlineProcess(ds);
			} else if (receivedCommand == (byte) 0x93) {
				String ds;
				if ((ds = this.collectMultipartData(receivedMessage)) != null)
					this.controller.notifyBatchData(ds);
			} else if (receivedCommand == (byte) 0x45) {
				// Missing or empty data yields an empty string rather than a failure.
				byte[] b = receivedMessage.getData();
				String result = "";
				if (b != null && b.length > 0)
					result = HexUtil.toHexString(b);
				this.acknowledgeCommand(receivedMessage);
				this.controller.notifyVerifyId(result);
			} else if (receivedCommand == (byte) 0x51) {
				// Version reply: its first two bytes are stored in the static firmwareVersion,
				// then the next step depends on the connection mode, and any other mode takes no
				// further step.
				byte[] data = receivedMessage.getData();
				byte[] fw = new byte[2];
				System.arraycopy(data, 0, fw, 0, fw.length);
				WisePadController.firmwareVersion = fw;
				this.acknowledgeCommand(receivedMessage);
				if (this.controller.getConnectionMode() == ConnectionMode.BLUETOOTH_2)
					this.controller.proceedWithStep(DeviceStep.VERSION_CHECKED);
				else if (this.controller.getConnectionMode() == ConnectionMode.BLUETOOTH_4)
					this.controller.notifyBtv4Connected();
			} else {
				byte[] data;
				// An unrecognised command is only handled when its first two bytes are 0x50 and
				// 0x01: the last byte must equal Checksum.compute of the bytes before it,
				// otherwise CRC_ERROR is reported; this branch sends no acknowledgement.
				if ((data = receivedMessage.getData())[0] == (byte) 0x50 && data[1] == (byte) 0x01) {
					byte[] ba = new byte[data.length - 1];
					System.arraycopy(data, 0, ba, 0, ba.length);
					if (Checksum.compute(ba) != data[ba.length]) {
						this.controller.notifyError(Error.CRC_ERROR);
						return;
					}
					this.controller.resetInternalController();
				}
			}
		} catch (Exception e) {
			// Catches failures from every branch, for example an index past the end of a short
			// data array; these are answered with sendAltCommand for the received command code.
			e.printStackTrace();
			this.controller.sendAltCommand(receivedCommand);
		}
	}

	/**
	 * Clears the recorded command to zero, the same value it holds before any acknowledgement.
	 */
	protected final void resetLastCommand() {
		this.lastCommand = (byte) 0x00;
	}

	/**
	 * Returns the code of the last acknowledged packet, or zero if none since the last reset.
	 */
	protected final byte getLastCommand() {
		return this.lastCommand;
	}

	private void acknowledgeCommand(CommandPacket receivedMessage) {
		// The code is recorded before it is sent back, so getLastCommand already reflects the
		// acknowledgement being sent.
		this.lastCommand = receivedMessage.getCommand();
		receivedMessage.getData();
		this.controller.sendSimpleCommand(this.lastCommand);
	}

	// Gathers the parts of a split payload; returns the whole payload as hex once the last part has arrived.
	private String collectMultipartData(CommandPacket receivedMessage) {
		byte[] data;
		int partUBound, partLBound;
		// Byte 0 is the total number of parts and byte 1 this part's one-based number; the payload
		// starts at byte 2.
		partUBound = (data = receivedMessage.getData())[0] & 0xff;
		partLBound = data[1] & 0xff;
		// Part 1 always starts a new payload, discarding any unfinished one.
		if (partLBound == (byte) 0x01) {
			this.inputBinStream.reset();
			this.currentIndex = 0;
		}
		// A part that does not follow the last accepted one is refused with sendAltCommand and not
		// stored; after part 1 of 3, a repeated part 1 restarts the payload, while part 3 is
		// refused.
		if (this.currentIndex + 1 != partLBound) {
			this.controller.sendAltCommand(receivedMessage.getCommand());
			return null;
		}
		this.inputBinStream.write(data, 2, data.length - 2);
		this.currentIndex++;
		// Each accepted part is acknowledged, the last one included, before the payload is
		// returned.
		this.acknowledgeCommand(receivedMessage);
		// For a two-part payload, part 1 returns null and part 2 returns the hex of both parts'
		// payloads joined in order.
		if (partLBound == partUBound) {
			return HexUtil.toHexString(this.inputBinStream.toByteArray());
		}
		return null;
	}
}
