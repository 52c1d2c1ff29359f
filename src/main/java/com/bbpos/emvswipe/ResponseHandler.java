/*
 * Decodes replies from the card reader, each a DeviceCommand, into callbacks on an EmvSwipeDriver.
 * dispatch switches on the command code, parses that code's payload layout (fixed offsets,
 * big-endian lengths, trailing sum checksums or TLV trees) and calls the matching notify method.
 * Most branches acknowledge through saveLastCommand, which records the code and payload and has
 * the driver send a control byte. Malformed or out-of-sequence input, or input that throws while
 * parsing, makes the driver send the alternate control byte instead. Multi-part replies build up
 * in chunkBuffer and chunkIndex across dispatch calls until the last part arrives, and clear drops
 * that state.
 */
package com.bbpos.emvswipe;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

final class ResponseHandler {
	protected static final byte[] headerBytes = new byte[] { (byte) 0xEB, (byte) 0xB1, (byte) 0x1F, (byte) 0x91 };
	protected static final byte[] transformBytes = new byte[] { 0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2F, 0x45 };

	/**
	 * Gets every parsed result through its notify and on... methods, and sends the control byte
	 * that answers each reply.
	 */
	EmvSwipeDriver listener;

	/**
	 * Code and payload of the last acknowledged reply, set only in saveLastCommand; dispatch
	 * compares a flagged incoming command with them to spot a repeat.
	 */
	private byte lastCommand;
	private byte[] lastPayload;
	/**
	 * Raw bytes of the multi-part reply collected so far. assembleChunks and the 0x43 branch both
	 * use it, so a new part 1 of either kind discards whatever the other had gathered.
	 */
	private ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream();
	/**
	 * Number of parts accepted in the current multi-part reply; the next part is accepted only if
	 * its sequence byte equals chunkIndex + 1. The 0x07 application list uses this counter too.
	 */
	private int chunkIndex = 0;
	/**
	 * Application names gathered from 0x07 replies. A new list replaces it when part 1 arrives,
	 * and it is handed to the driver after the last part.
	 */
	private ArrayList pendingStrings;

	protected ResponseHandler(EmvSwipeDriver listener) {
		this.listener = listener;
	}

	/**
	 * Synchronized, so two replies never run through the branches at the same time on this
	 * handler. Each branch reads payload bytes by fixed position, and a payload shorter than a
	 * branch expects throws inside the try and ends in the catch at the bottom.
	 */
	protected synchronized final void dispatch(DeviceCommand command) {

		byte cmd = command.getCommandCode();

		// a repeated command with the same payload is only acknowledged again
		if (command.getFlags() != 0) {
			// Commands with zero flags are always processed. A flagged one is dropped only when
			// its code and its payload both match the last acknowledged reply (byte by byte, two
			// nulls counting as equal). It still goes through saveLastCommand, which sends the
			// control byte again.
			if (cmd == lastCommand && byteEqual(command.getPayload(), lastPayload)) {
				saveLastCommand(command);
				return;
			}
		}

		try {
			// Card check result: the first payload byte is the outcome, and codes 0x04, 0x07, 0x08
			// and 0x09 may carry track data after it.
			if (cmd == (byte) 0x7B) {
				byte r = command.getPayload()[0];
				if (r == 0x00) { // no card present
					saveLastCommand(command);
					listener.notifyCheckCardResult(CheckCardResult.NONE);
				} else if (r == 0x01) { // ICC card present
					saveLastCommand(command);
					listener.notifyCheckCardResult(CheckCardResult.ICC);
				} else if (r == 0x02) { // not ICC card present
					saveLastCommand(command);
					listener.notifyCheckCardResult(CheckCardResult.NOT_ICC);
				} else if (r == 0x03) { // bad swipe
					saveLastCommand(command);
					listener.notifyCheckCardResult(CheckCardResult.BAD_SWIPE);
				} else if (r == 0x04) { // magstripe card swiped
					// Track data is everything after the result byte, e.g. a 40-byte payload gives
					// 39 bytes to TrackDataParser, whose string goes to the driver along with the
					// result.
					byte[] trackBytes = new byte[command.getPayload().length - 1];
					System.arraycopy(command.getPayload(), 1, trackBytes, 0, trackBytes.length);
					TrackDataParser parser = new TrackDataParser(trackBytes);
					saveLastCommand(command);
					listener.notifyCheckCardResultWithData(CheckCardResult.MCR, parser.getTrackDataString());
				} else if (r == 0x05) { // magnetic head error
					saveLastCommand(command);
					listener.notifyCheckCardResult(CheckCardResult.MAG_HEAD_FAIL);
				} else if (r == 0x06) { // no response
					saveLastCommand(command);
					listener.notifyCheckCardResult(CheckCardResult.NO_RESPONSE);
				} else if (r == 0x07) { // track 2 only
					byte[] trackBytes = new byte[command.getPayload().length - 1];
					System.arraycopy(command.getPayload(), 1, trackBytes, 0, trackBytes.length);
					TrackDataParser parser = new TrackDataParser(trackBytes);
					saveLastCommand(command);
					listener.notifyCheckCardResultWithData(CheckCardResult.TRACK2_ONLY, parser.getTrackDataString());
				} else if (r == 0x08) { // NFC track 2
					byte[] trackBytes = new byte[command.getPayload().length - 1];
					System.arraycopy(command.getPayload(), 1, trackBytes, 0, trackBytes.length);
					TrackDataParser parser = new TrackDataParser(trackBytes);
					saveLastCommand(command);
					listener.notifyCheckCardResultWithData(CheckCardResult.NFC_TRACK2, parser.getTrackDataString());
				} else if (r == 0x09) { // use ICC card
					// 0x09 carries track data only when the payload is longer than the result
					// byte; a one-byte payload gives the plain USE_ICC_CARD callback.
					if (command.getPayload().length > 1) {
						byte[] trackBytes = new byte[command.getPayload().length - 1];
						System.arraycopy(command.getPayload(), 1, trackBytes, 0, trackBytes.length);
						TrackDataParser parser = new TrackDataParser(trackBytes);
						saveLastCommand(command);
						listener.notifyCheckCardResultWithData(CheckCardResult.USE_ICC_CARD, parser.getTrackDataString());
					} else {
						saveLastCommand(command);
						listener.notifyCheckCardResult(CheckCardResult.USE_ICC_CARD);
					}
				} else if (r == 0x0A) {
					// Any result byte not listed in this chain matches no branch, so it gets
					// neither a control byte nor a callback.
					saveLastCommand(command);
					listener.notifyError(Error.INPUT_INVALID, "");
				}
			} else if (cmd == (byte) 0x87) {
				// Start-EMV reply: the payload length chooses the form, 1 byte for a plain status
				// and 10 bytes for a KSN that is reported as success.
				if (command.getPayload().length == 1) {
					byte r = command.getPayload()[0];
					if (r == 0x00) {
						saveLastCommand(command);
						listener.notifyStartEmvResult(StartEmvResult.SUCCESS);
					} else {
						saveLastCommand(command);
						listener.notifyStartEmvResult(StartEmvResult.FAIL);
					}
				} else if (command.getPayload().length == 10) {
					saveLastCommand(command);
					byte[] ksnBytes = command.getPayload();
					// The ten KSN bytes become a 20-character hex string.
					listener.notifyStartEmvResultWithKsn(StartEmvResult.SUCCESS, HexUtil.toHexString(ksnBytes));
				} else {
					// Any other length is not recorded and is answered with the alternate control
					// byte.
					listener.sendControlByteAlt(command.getCommandCode());
				}
			} else if (cmd == (byte) 0x05) {
				saveLastCommand(command);
				listener.notifySetAmountRequest();
			} else if (cmd == (byte) 0x07) {
				// Application list, sent in parts: byte 0 is the part count and byte 1 the 1-based
				// part number. With total 3, parts 1, 2 and 3 are expected, and the callback
				// follows part 3.
				int total = command.getPayload()[0] & 0xFF;
				int sequence = command.getPayload()[1] & 0xFF;
				if (sequence == 1) {
					pendingStrings = new ArrayList<String>();
					chunkIndex = 0;
				}
				// A part out of order returns here without any control byte. chunkIndex is left as
				// it was, so the part that was expected can still be accepted next.
				if (chunkIndex + 1 != sequence) { // out of sequence
					return;
				}
				ByteArrayOutputStream innerChunkBuffer = new ByteArrayOutputStream();
				// The name is the bytes from offset 2 up to the first zero byte, or to the end if
				// there is none.
				for (int i = 2; i < command.getPayload().length; i++) {
					if (command.getPayload()[i] != 0x00)
						innerChunkBuffer.write(command.getPayload()[i]);
					else
						break;
				}
				// The text in part 1 is read but not added, so the list holds only names from
				// parts 2 onward; with total 1 the driver gets an empty list.
				if (sequence != 1) {
					// Bytes become a String in the platform default charset.
					pendingStrings.add(new String(innerChunkBuffer.toByteArray()));
				}
				chunkIndex++;
				saveLastCommand(command);
				if (sequence == total) {
					listener.notifySelectApplication(pendingStrings);
				}
			} else if (cmd == (byte) 0x0B) {
				saveLastCommand(command);
				listener.notifyPinEntryRequest();
			} else if (cmd == (byte) 0x09) {
				// Device information reply, read at fixed offsets: 1 track-support code, 2-3
				// hardware version, 4-5 bootloader, 6-7 firmware, 8 USB, 9 charging, 10-11
				// battery, and optional fields from 12 on when the payload is long enough.
				byte[] payload = command.getPayload();
				Hashtable<String, String> dataHash = new Hashtable<String, String>();
				String hardwareVersionString = "";
				String pinKsnString = "";
				String trackKsnString = "";
				String emvKsnString = "";
				String uidString = "";
				String formatID = "";

				// Initial track flags come from the code in byte 1. A payload of 14 or more bytes
				// replaces all three with the bitmask in byte 13, and any code other than 0x0C,
				// 0x17 or 0x7B leaves them unset until then.
				if (payload[1] == 0x0C) {
					dataHash.put("isSupportedTrack1", "true");
					dataHash.put("isSupportedTrack2", "true");
					dataHash.put("isSupportedTrack3", "false");
				} else if (payload[1] == 0x17) {
					dataHash.put("isSupportedTrack1", "false");
					dataHash.put("isSupportedTrack2", "true");
					dataHash.put("isSupportedTrack3", "true");
				} else if (payload[1] == 0x7B) {
					dataHash.put("isSupportedTrack1", "true");
					dataHash.put("isSupportedTrack2", "true");
					dataHash.put("isSupportedTrack3", "true");
				}
				// 0xFF marks a missing hardware version
				if (payload[2] != (byte) 0xFF && payload[3] != (byte) 0xFF)
					hardwareVersionString = (payload[2]&0xFF) + "." + (payload[3]&0xFF);

				// Each version is its two bytes as unsigned decimals, e.g. 0x01 0x0A gives "1.10".
				String bootloaderVersionString = (payload[4]&0xFF) + "." + (payload[5]&0xFF);
				String firmwareVersionString = (payload[6]&0xFF) + "." + (payload[7]&0xFF);
				boolean isUsbConnected = payload[8] == 0x01 ? true : false;
				boolean isCharging = payload[9] == 0x01 ? true : false;
				byte[] batteryBytes = new byte[2];
				System.arraycopy(payload, 10, batteryBytes, 0, batteryBytes.length);
				// The two bytes are read as a big-endian unsigned number, scaled, rounded to an
				// integer and divided by 1000, so the string has at most three decimals. Example:
				// 0x4335 = 17205, then 17205 / 47 * 69 / 5 * 3 / 4.096 = 3699.96, rounded to 3700,
				// giving "3.7".
				String batteryStrength = (""+Math.round(((double)Integer.parseInt(HexUtil.toHexString(batteryBytes),16) / 47 * 69 / 5 * 3 / 4.096))/1000d);
				// Byte 12 is one character added to the firmware version, with a dot in front only
				// when the version is above 8.2. With 'a', version 9.1 gives "9.1.a" and 8.3 gives
				// "8.3.a", while 8.2 and 7.5 give "8.2a" and "7.5a".
				if (payload.length >= 13) {
					if ((payload[6]&0xFF) > 8) {
						firmwareVersionString += "." + new String(new byte[] { payload[12] });
					} else if ((payload[6]&0xFF) < 8) {
						firmwareVersionString += new String(new byte[] { payload[12] });
					} else if ((payload[7]&0xFF) > 2) {
						firmwareVersionString += "." + new String(new byte[] { payload[12] });
					} else { // (payload[7]&0xFF) <= 2
						firmwareVersionString += new String(new byte[] { payload[12] });
					}
				}

				// isSupportedNfc stays an empty string unless byte 13 exists.
				dataHash.put("isSupportedNfc", "");
				// Byte 13 is a bitmask: 0x10 NFC, 0x04 track 3, 0x02 track 2, 0x01 track 1. For
				// example 0x13 sets NFC, track 1 and track 2 to true and track 3 to false.
				if (payload.length >= 14) {
					if ((byte)(payload[13] & 0x10) != 0x00) {
						dataHash.put("isSupportedNfc", "true");
					} else {
						dataHash.put("isSupportedNfc", "false");
					}
					if ((byte)(payload[13] & 0x04) != 0x00) {
						dataHash.put("isSupportedTrack3", "true");
					} else {
						dataHash.put("isSupportedTrack3", "false");
					}
					if ((byte)(payload[13] & 0x02) != 0x00) {
						dataHash.put("isSupportedTrack2", "true");
					} else {
						dataHash.put("isSupportedTrack2", "false");
					}
					if ((byte)(payload[13] & 0x01) != 0x00) {
						dataHash.put("isSupportedTrack1", "true");
					} else {
						dataHash.put("isSupportedTrack1", "false");
					}
				}

				// With 56 or more bytes, the PIN, track and EMV KSNs sit at offsets 14, 24 and 34
				// (10 bytes each) and the UID at 44 (12 bytes), all kept as hex.
				if (payload.length >= 56) {
					byte[] bytes = new byte[10];
					System.arraycopy(payload, 14, bytes, 0, bytes.length);
					pinKsnString = HexUtil.toHexString(bytes);
					bytes = new byte[10];
					System.arraycopy(payload, 24, bytes, 0, bytes.length);
					trackKsnString = HexUtil.toHexString(bytes);
					bytes = new byte[10];
					System.arraycopy(payload, 34, bytes, 0, bytes.length);
					emvKsnString = HexUtil.toHexString(bytes);
					bytes = new byte[12];
					System.arraycopy(payload, 44, bytes, 0, bytes.length);
					uidString = HexUtil.toHexString(bytes);

					// When the PIN KSN starts with 888888 and the track KSN starts with 8001 to
					// 8008, the PIN KSN's first six hex digits are replaced by the track KSN's
					// first four plus "01". Track "8003..." and PIN "888888AB..." give
					// "800301AB...".
					if (pinKsnString.startsWith("888888")
							&& (trackKsnString.startsWith("8001") || trackKsnString.startsWith("8002") || trackKsnString.startsWith("8003") || trackKsnString.startsWith("8004")
									|| trackKsnString.startsWith("8005") || trackKsnString.startsWith("8006") || trackKsnString.startsWith("8007") || trackKsnString.startsWith("8008"))){
						pinKsnString = trackKsnString.substring(0, 4) + "01" + pinKsnString.substring(6);
					}
				}
				// set battery %
				if (!hardwareVersionString.equals("")){
					// Battery percentage is the index of the last table entry below the voltage,
					// computed only when a hardware version was read. The table rises, so 3.7
					// passes entries 0 to 42 (3.698) but not 43 (3.702), giving 42. Anything at or
					// below 3.397 gives 0, and the top value is 100.
					double voltage = Double.parseDouble(batteryStrength);
					int batt = 0;
					for (int i = 0; i < batteryVoltageTable.length; i++) {
						if (voltage > batteryVoltageTable[i]) {
							batt = i;
						}
					}
					dataHash.put("batteryPercentage", String.valueOf(batt));
				}
				// parse CSN
				String csnString = "";
				// A payload of 74 or more bytes has a 10-byte CSN at offset 64.
				if (payload.length >= 74) {
					byte[] csnBytes = new byte[10];
					System.arraycopy(payload, 64, csnBytes, 0, csnBytes.length);
					csnString = HexUtil.toHexString(csnBytes);
				}
				int formatIndex = 74;
				// From 75 bytes on, byte 74 is a length, and a positive value replaces that CSN
				// with the next nLength bytes.
				if (payload.length >= 75) {
					byte nLength = payload[74];
					if (nLength > 0) {
						// If the payload cannot hold the announced CSN, nothing is recorded or
						// reported and only the alternate control byte is sent.
						if (payload.length < 75+nLength) {
							listener.sendControlByteAlt(command.getCommandCode());
							return;
						} else {
							byte[] csnBytes = new byte[nLength];
							System.arraycopy(payload, 75, csnBytes, 0, csnBytes.length);
							csnString = HexUtil.toHexString(csnBytes);
						}
					}
					// The format ID follows the length byte and the CSN: length 8 puts the CSN at
					// 75-82 and the format ID at 83, and length 0 puts it at 75.
					formatIndex = 74 + (nLength + 1);
				}

				// format ID
				if (payload.length >= formatIndex+1) {
					// The format ID byte is reported as two hex digits and also added to the
					// firmware version, e.g. "1.10" becomes "1.10.01" for 0x01.
					formatID = HexUtil.toHexString(payload[formatIndex]);
					firmwareVersionString += "."+HexUtil.toHexString(payload[formatIndex]);
				}
				dataHash.put("bootloaderVersion", bootloaderVersionString);
				dataHash.put("firmwareVersion", firmwareVersionString);
				dataHash.put("isUsbConnected", String.valueOf(isUsbConnected));
				dataHash.put("isCharging", String.valueOf(isCharging));
				dataHash.put("batteryLevel", batteryStrength);
				dataHash.put("hardwareVersion", hardwareVersionString);
				dataHash.put("pinKsn", pinKsnString);
				dataHash.put("trackKsn", trackKsnString);
				dataHash.put("emvKsn", emvKsnString);
				dataHash.put("uid", uidString);
				dataHash.put("csn", csnString);
				dataHash.put("formatID", formatID);
				// These four keys are present but empty in this reply.
				dataHash.put("terminalSettingVersion", "");
				dataHash.put("deviceSettingVersion", "");
				dataHash.put("productID", "");
				dataHash.put("vendorID", "");

				// The reply is acknowledged only after parsing, so a parse failure above goes to
				// the catch instead.
				saveLastCommand(command);
				listener.notifyDeviceInfo(dataHash);
			} else if (cmd == (byte) 0x0D) {
				saveLastCommand(command);
				listener.notifyCheckServerConnectivity();
			} else if (cmd == (byte) 0x0F) {
				// Online request, in parts: assembleChunks returns null until the last part, then
				// the hex of all parts joined.
				String data = assembleChunks(command);
				if (data != null) {
					// A payload starting with FF61 is framed, and its message is taken from the
					// "finalMessage" entry that FinalMessageParser builds. Any other payload is
					// passed on as hex unchanged.
					if (data.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						byte[] framedReply = HexUtil.hexToBytes(data);
						byte[] checkedBytes = new byte[framedReply.length-2]; // without the first and the CRC byte
						System.arraycopy(framedReply,1,checkedBytes,0,checkedBytes.length);
						// The checksum must equal the frame's last byte. A mismatch reports
						// CRC_ERROR, although assembleChunks has already acknowledged the parts.
						if (Checksum.compute(checkedBytes) == framedReply[framedReply.length-1]) {
							Hashtable<String, String> hash = new FinalMessageParser(HexUtil.hexToBytes(data)).getTlvDataList();
							listener.notifyOnlineProcessRequest(hash.get("finalMessage"));
						} else {
							listener.notifyError(Error.CRC_ERROR, "");
						}
					} else {
						listener.notifyOnlineProcessRequest(data);
					}
				}
			} else if (cmd == (byte) 0x15) {
				// Batch data is handled exactly like the online request above but delivered
				// through notifyBatchData.
				String data = assembleChunks(command);
				if (data != null) {
					if (data.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						byte[] framedReply = HexUtil.hexToBytes(data);
						byte[] checkedBytes = new byte[framedReply.length-2]; // without the first and the CRC byte
						System.arraycopy(framedReply,1,checkedBytes,0,checkedBytes.length);
						if (Checksum.compute(checkedBytes) == framedReply[framedReply.length-1]) {
							Hashtable<String, String> hash = new FinalMessageParser(HexUtil.hexToBytes(data)).getTlvDataList();
							listener.notifyBatchData(hash.get("finalMessage"));
						} else {
							listener.notifyError(Error.CRC_ERROR, "");
						}
					} else {
						listener.notifyBatchData(data);
					}
				}
			} else if (cmd == (byte) 0x17) {
				// The transaction log is passed on as the joined hex with no frame check.
				String data = assembleChunks(command);
				if (data != null) {
					listener.notifyTransactionLog(data);
				}
			} else if (cmd == (byte) 0x19) {
				String data = assembleChunks(command);
				if (data != null) {
					if (data.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
						byte[] framedReply = HexUtil.hexToBytes(data);
						byte[] checkedBytes = new byte[framedReply.length-2]; // without the first and the CRC byte
						System.arraycopy(framedReply,1,checkedBytes,0,checkedBytes.length);
						if (Checksum.compute(checkedBytes) == framedReply[framedReply.length-1]) {
							// A checked frame is cut down to its message: bytes 2-3 are a
							// big-endian byte count and the message starts after byte 3, at hex
							// offset 8. Example: a count of 0x0005 keeps hex characters 8 to 17.
							data = data.substring(4*2,4*2+(((framedReply[2]&0xFF)<<8)|(framedReply[3]&0xFF))*2);
						} else {
							listener.notifyError(Error.CRC_ERROR, "");
							return;
						}
					}
					listener.notifyReversalData(data);
				}
			} else if (cmd == (byte) 0x11) {
				// Transaction result: byte 0 maps to a TransactionResult, while codes 0x0F-0x13,
				// values above 0x14 and negative byte values fall to the final else.
				byte r = command.getPayload()[0];
				com.bbpos.emvswipe.EmvSwipeController.TransactionResult result;
				if (r == 0x00) { // approved
					result = TransactionResult.APPROVED;
				} else if (r == 0x01) { // termintated
					result = TransactionResult.TERMINATED;
				} else if (r == 0x02) { // declined
					result = TransactionResult.DECLINED;
				} else if (r == 0x03) { // cancel
					result = TransactionResult.CANCEL;
				} else if (r == 0x04) { // CAPK fail
					result = TransactionResult.CAPK_FAIL;
				} else if (r == 0x05) { // not ICC
					result = TransactionResult.NOT_ICC;
				} else if (r == 0x06) { // card block
					result = TransactionResult.CARD_BLOCKED;
				} else if (r == 0x07) { // device error
					result = TransactionResult.DEVICE_ERROR;
				} else if (r == 0x08) { // card not supported
					result = TransactionResult.CARD_NOT_SUPPORTED;
				} else if (r == 0x09) { // mandatory data missing
					result = TransactionResult.MISSING_MANDATORY_DATA;
				} else if (r == 0x0A) { // no EMV apps
					result = TransactionResult.NO_EMV_APPS;
				} else if (r == 0x0B) { // invalid ICC data
					result = TransactionResult.INVALID_ICC_DATA;
				} else if (r == 0x0C) { // condition not satisfied
					result = TransactionResult.CONDITION_NOT_SATISFIED;
				} else if (r == 0x0D) { // application blocked
					result = TransactionResult.APPLICATION_BLOCKED;
				} else if (r == 0x0E) { // input invalid
					// 0x0E is reported as an error rather than a transaction result.
					saveLastCommand(command);
					listener.notifyError(Error.INPUT_INVALID, "");
					return;
				} else if (r == 0x14) { // ICC card removed
					result = TransactionResult.ICC_CARD_REMOVED;
				} else {
					// An unlisted code is neither recorded nor reported; only the alternate
					// control byte is sent.
					listener.sendControlByteAlt(command.getCommandCode());
					return;
				}
				// This reply carries no extra data, so the driver gets an empty table.
				Hashtable<String, String> dataHash = new Hashtable<String, String>();
				saveLastCommand(command);
				listener.notifyTransactionResult(result, dataHash);
			} else if (cmd == (byte) 0x1B) {
				String data = assembleChunks(command);
				if (data != null) {
					listener.notifyAdviceProcess(data);
				}
			} else if (cmd == (byte) 0x1D) {
				// The whole payload is passed on as hex for the referral.
				String pan = HexUtil.toHexString(command.getPayload());
				saveLastCommand(command);
				listener.notifyReferProcess(pan);
			} else if (cmd == (byte) 0x81) {
				saveLastCommand(command);
				listener.notifyTerminalTimeRequest();
			} else if (cmd == (byte) 0x21) {
				// Display prompt: byte 0 maps to a DisplayText, and 0x1C-0x1E and values above
				// 0x1F are unlisted.
				byte r = command.getPayload()[0];
				com.bbpos.emvswipe.EmvSwipeController.DisplayText result;
				if (r == 0x01) { // 01 AMOUNT
					result = DisplayText.AMOUNT;
				} else if (r == 0x02) { // 02 AMOUNT OK?
					result = DisplayText.AMOUNT_OK_OR_NOT;
				} else if (r == 0x03) { // 03 APPROVED
					result = DisplayText.APPROVED;
				} else if (r == 0x04) { // 04 CALL YOUR BANK
					result = DisplayText.CALL_YOUR_BANK;
				} else if (r == 0x05) { // 05 CANCEL OR ENTER
					result = DisplayText.CANCEL_OR_ENTER;
				} else if (r == 0x06) { // 06 CARD ERROR
					result = DisplayText.CARD_ERROR;
				} else if (r == 0x07) { // 07 DECLINED
					result = DisplayText.DECLINED;
				} else if (r == 0x08) { // 08 ENTER AMOUNT
					result = DisplayText.ENTER_AMOUNT;
				} else if (r == 0x09) { // 09 ENTER PIN
					result = DisplayText.ENTER_PIN;
				} else if (r == 0x0A) { // 0A INCORRECT PIN
					result = DisplayText.INCORRECT_PIN;
				} else if (r == 0x0B) { // 0B INSERT CARD
					result = DisplayText.INSERT_CARD;
				} else if (r == 0x0C) { // 0C NOT ACCEPTED
					result = DisplayText.NOT_ACCEPTED;
				} else if (r == 0x0D) { // 0D PIN OK?
					result = DisplayText.PIN_OK;
				} else if (r == 0x0E) { // 0E PLEASE WAIT
					result = DisplayText.PLEASE_WAIT;
				} else if (r == 0x0F) { // 0F PROCESSING ERROR
					result = DisplayText.PROCESSING_ERROR;
				} else if (r == 0x10) { // 10 REMOVE CARD
					result = DisplayText.REMOVE_CARD;
				} else if (r == 0x11) { // 11 USE CHIP READER
					result = DisplayText.USE_CHIP_READER;
				} else if (r == 0x12) { // 12 USE MAG STRIPE
					result = DisplayText.USE_MAG_STRIPE;
				} else if (r == 0x13) { // 13 TRY AGAIN
					result = DisplayText.TRY_AGAIN;
				} else if (r == 0x14) { // 14 REFER TO YOUR PAYMENT DEVICE
					result = DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (r == 0x15) { // 15 TRANSACTION TERMINATED
					result = DisplayText.TRANSACTION_TERMINATED;
				} else if (r == 0x16) { // 16 TRY ANOTHER INTERFACE
					result = DisplayText.TRY_ANOTHER_INTERFACE;
				} else if (r == 0x17) { // 17 ONLINE REQUIRED
					result = DisplayText.ONLINE_REQUIRED;
				} else if (r == 0x18) { // 18 PROCESSING
					result = DisplayText.PROCESSING;
				} else if (r == 0x19) { // 19 WELCOME
					result = DisplayText.WELCOME;
				} else if (r == 0x1A) { // 1A PRESENT ONLY ONE CARD
					result = DisplayText.PRESENT_ONLY_ONE_CARD;
				} else if (r == 0x1B) { // 1B CAPK LOADING FAILED
					result = DisplayText.CAPK_LOADING_FAILED;
				} else if (r == 0x1F) { // 1F LAST PIN TRY
					result = DisplayText.LAST_PIN_TRY;
				} else { // unknown display text, ready for next cmd
					// Acknowledged like a known prompt, but the driver is not told.
					saveLastCommand(command);
					return;
				}
				saveLastCommand(command);
				listener.notifyDisplayText(result);
			} else if (cmd == (byte) 0x23) {
				saveLastCommand(command);
				listener.notifyClearDisplay();
			}  else if (cmd == (byte) 0x25) {
				saveLastCommand(command);
				listener.notifyFinalConfirm();
			} else if (cmd == (byte) 0x27) {
				// ICC power-on: an empty payload means the card did not power on.
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0) {
					saveLastCommand(command);
					listener.notifyPowerOnIccResult(false, "", "", 0);
					return;
				}
				// The last byte must equal Checksum.computeSum of all bytes before it; a mismatch
				// is acknowledged and reported as UNKNOWN.
				byte[] payloadTmp = new byte[payload.length-1];
				System.arraycopy(payload,0,payloadTmp,0,payloadTmp.length);
				if ((payload[payload.length-1]&0xFF) != Checksum.computeSum(payloadTmp)) { // CRC
					saveLastCommand(command);
					listener.notifyError(Error.UNKNOWN, "");
					return;
				}
				// Layout: ATR in bytes 0-9, a big-endian length in 10-11, and the APDU from 12 up
				// to the checksum. A 20-byte payload gives a 7-byte APDU (bytes 12-18), since 20 -
				// 3 - 10 = 7.
				byte[] atrBytes = new byte[10];
				System.arraycopy(payload, 0, atrBytes, 0, atrBytes.length);
				int nLength = ((payload[10]&0xff)<<8) | (payload[11]&0xff);
				byte[] apduBytes = new byte[payload.length-3-10];
				System.arraycopy(payload, 12, apduBytes, 0, apduBytes.length);
				saveLastCommand(command);
				listener.notifyPowerOnIccResult(true, HexUtil.toHexString(atrBytes), HexUtil.toHexString(apduBytes), nLength);
			} else if (cmd == (byte) 0x29) {
				// ICC power-off: a byte 0 of 0x00 is success and anything else is failure.
				byte r = command.getPayload()[0];
				saveLastCommand(command);
				if (r == 0x00) {
					listener.notifyPowerOffIccResult(true);
				} else {
					listener.notifyPowerOffIccResult(false);
				}
			} else if (cmd == (byte) 0x77) {
				// Tag or load response: after the checksum test, byte 0 selects the callback, byte
				// 1 is the data length and the data starts at byte 2.
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0) {
					saveLastCommand(command);
					listener.notifyViposApduResult("");
					return;
				}
				byte[] payloadTmp = new byte[payload.length-1];
				System.arraycopy(payload,0,payloadTmp,0,payloadTmp.length);
				if ((payload[payload.length-1]&0xFF) != Checksum.computeSum(payloadTmp)) { // CRC
					saveLastCommand(command);
					listener.notifyError(Error.UNKNOWN, "");
					return;
				}
				int length = (payload[1]&0xFF);
				byte[] apduBytes = new byte[length];
				System.arraycopy(payload, 2, apduBytes, 0, apduBytes.length);
				saveLastCommand(command);
				// 0x21 goes to onTagResponse and 0x1b to onLoadResponse. Any other selector is
				// reported as UNKNOWN after the reply was already acknowledged.
				if (payload[0] == 0x21) {
					listener.onTagResponse(HexUtil.toHexString(apduBytes));
				} else if (payload[0] == 0x1b) {
					listener.onLoadResponse(HexUtil.toHexString(apduBytes));
				} else {
					listener.notifyError(Error.UNKNOWN, "");
				}
			} else if (cmd == (byte) 0x79) {
				// APDU reply; an empty payload is a failure and is acknowledged at once.
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0) {
					saveLastCommand(command);
					// apduWithoutLength, set by the APDU tasks, decides which of the two APDU
					// callbacks receives the result.
					if (EmvSwipeDriver.apduWithoutLength) {
						listener.notifyApduResultWithPadding(false, "");
					} else {
						listener.notifyApduResult(false, "", 0);
					}
					return;
				}
				// A non-empty reply may come in parts, so the checksum and layout below apply to
				// the joined bytes, not to each part.
				String reassembled = assembleChunks(command);
				if (reassembled != null) {
					byte[] allPayload = HexUtil.hexToBytes(reassembled);
					byte[] payloadTmp = new byte[allPayload.length-1];
					System.arraycopy(allPayload,0,payloadTmp,0,payloadTmp.length);
					if ((allPayload[allPayload.length-1]&0xFF) != Checksum.computeSum(payloadTmp)) { // CRC
						listener.notifyError(Error.UNKNOWN, "");
						return;
					}
					// Joined layout: a big-endian length in bytes 0-1, then the APDU from byte 2
					// up to the final checksum byte, e.g. 9 joined bytes give a 6-byte APDU.
					int nLength = ((allPayload[0]&0xff)<<8) | (allPayload[1]&0xff);
					byte[] apduBytes = new byte[allPayload.length-3];
					System.arraycopy(allPayload, 2, apduBytes, 0, apduBytes.length);
					if (EmvSwipeDriver.apduWithoutLength) {
						listener.notifyApduResultWithPadding(true, HexUtil.toHexString(apduBytes));
					} else {
						listener.notifyApduResult(true, HexUtil.toHexString(apduBytes), nLength);
					}
				}

			} else if (cmd == (byte) 0x2D) {
				// EMV card data: an empty payload means none; otherwise the TLV arrives in parts
				// and is passed on as joined hex.
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0) {
					saveLastCommand(command);
					listener.notifyEmvCardData(false, "");
					return;
				}
				String tlv = assembleChunks(command);
				if (tlv != null) {
					listener.notifyEmvCardData(true, tlv);
				}
			} else if (cmd == (byte) 0x37) {
				// NFC power-on: bytes 0-1 are a big-endian length, and the rest is the ATR, passed
				// on as hex.
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0) {
					saveLastCommand(command);
					listener.notifyPowerOnNfcResult(false, "", 0);
					return;
				}
				int nLength = ((payload[0]&0xff)<<8) | (payload[1]&0xff);
				byte[] atrBytes = new byte[payload.length-2];
				System.arraycopy(payload, 2, atrBytes, 0, atrBytes.length);
				saveLastCommand(command);
				listener.notifyPowerOnNfcResult(true, HexUtil.toHexString(atrBytes), nLength);
			} else if (cmd == (byte) 0x39) {
				// NFC power-off: 0x00 is success and anything else is failure.
				byte r = command.getPayload()[0];
				if (r == 0x00) {
					saveLastCommand(command);
					listener.notifyPowerOffNfcResult(true);
				} else {
					saveLastCommand(command);
					listener.notifyPowerOffNfcResult(false);
				}
			} else if (cmd == (byte) 0x41) {
				// PIN encryption result: the KSN is the 10 bytes at offset 0, and the 8 bytes at
				// offset 10 are stored under "epb", each as hex.
				byte[] payload = command.getPayload();

				byte[] ksnBytes = new byte[10];
				System.arraycopy(payload, 0, ksnBytes, 0, ksnBytes.length);
				byte[] pinBytes = new byte[8];
				System.arraycopy(payload, 10, pinBytes, 0, pinBytes.length);
				saveLastCommand(command);
				Hashtable<String, String> dataHash = new Hashtable<String, String>();
				dataHash.put("epb", HexUtil.toHexString(pinBytes));
				dataHash.put("ksn", HexUtil.toHexString(ksnBytes));
				listener.notifyEncryptPinResult(dataHash);
			} else if (cmd == (byte) 0x43) {
				// Data encryption result: a one-byte payload is reported as COMM_ERROR. Longer
				// payloads are parts whose last byte is a sum checksum of that part alone.
				byte[] payload = command.getPayload();
				if (payload.length == 1) {
					saveLastCommand(command);
					listener.notifyError(Error.COMM_ERROR, "");
					return;
				}
				byte[] payloadTmp = new byte[payload.length-1];
				System.arraycopy(payload,0,payloadTmp,0,payloadTmp.length);
				if ((payload[payload.length-1]&0xFF) != Checksum.computeSum(payloadTmp)) { // CRC
					saveLastCommand(command);
					listener.notifyError(Error.UNKNOWN, "");
					return;
				}
				// reassemble the chunks without the trailing CRC byte
				int total = payloadTmp[0] & 0xFF;
				int sequence = payloadTmp[1] & 0xFF;
				if (sequence == 1) {
					// This shares chunkBuffer and chunkIndex with assembleChunks, so part 1 here
					// discards any partial reply collected there.
					chunkBuffer.reset();
					chunkIndex = 0;
				}
				String ksnAndEncData = null;
				if (chunkIndex + 1 != sequence) { // out of sequence
					// An out-of-order part is not stored; the alternate control byte is sent, and
					// the retry task below still starts.
					listener.sendControlByteAlt(command.getCommandCode());
				} else {
					chunkBuffer.write(payloadTmp, 2, payloadTmp.length - 2);
					chunkIndex++;
					saveLastCommand(command);
					if (sequence == total) {
						ksnAndEncData = HexUtil.toHexString(chunkBuffer.toByteArray());
					}
				}
				if (ksnAndEncData != null) {
					// The joined bytes start with a 10-byte KSN (20 hex digits), and the rest is
					// the encrypted data.
					String ksnString = ksnAndEncData.substring(0, 10*2);
					String encDataString = ksnAndEncData.substring(10*2);
					Hashtable<String, String> dataHash = new Hashtable<String, String>();
					dataHash.put("ksn", ksnString);
					dataHash.put("encData", encDataString);
					listener.notifyEncryptDataResult(true, dataHash);
					return;
				}
				// Reached only while the reply is not complete yet; a ReadRetryTask is started on
				// its own thread with this handler.
				new Thread(new ReadRetryTask(this)).start();
			} else if (cmd == (byte) 0x45) {
				// ID verification request: the payload is passed on as hex if it has any bytes,
				// else as an empty string.
				byte[] payload = command.getPayload();
				String numberString = "";
				if (payload != null && payload.length > 0) {
					numberString = HexUtil.toHexString(payload);
				}
				saveLastCommand(command);
				listener.notifyVerifyIdRequest(numberString);
			} else if (cmd == (byte) 0x47) {
				// Terminal setting update: the reply is acknowledged before its status byte is
				// read, so an unknown status still gets the normal control byte, followed by an
				// UNKNOWN error.
				byte r = command.getPayload()[0];
				com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus status;
				saveLastCommand(command);
				if (r == 0x00) {
					status = TerminalSettingStatus.SUCCESS;
					listener.notifyUpdateTerminalSettingResult(status);
				} else if (r == 0x01) {
					status = TerminalSettingStatus.TAG_NOT_FOUND;
					listener.notifyUpdateTerminalSettingResult(status);
				} else if (r == 0x02) {
					status = TerminalSettingStatus.LENGTH_INCORRECT;
					listener.notifyUpdateTerminalSettingResult(status);
				} else if (r == 0x03) {
					status = TerminalSettingStatus.TLV_INCORRECT;
					listener.notifyUpdateTerminalSettingResult(status);
				} else {
					listener.notifyError(Error.UNKNOWN, "");
					return;
				}
			} else if (cmd == (byte) 0x49) {
				// Terminal setting read: on 0x00 the bytes after the status are the TLV, passed on
				// as hex, and other known statuses send an empty string.
				byte r = command.getPayload()[0];
				com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus status;
				if (r == 0x00) {
					status = TerminalSettingStatus.SUCCESS;
					byte[] tlvBytes = new byte[command.getPayload().length-1];
					System.arraycopy(command.getPayload(), 1, tlvBytes, 0, tlvBytes.length);
					String tlvString = HexUtil.toHexString(tlvBytes);
					saveLastCommand(command);
					listener.notifyReadTerminalSettingResult(status, tlvString);
				} else if (r == 0x01) {
					status = TerminalSettingStatus.TAG_NOT_FOUND;
					saveLastCommand(command);
					listener.notifyReadTerminalSettingResult(status, "");
				} else if (r == 0x02) {
					status = TerminalSettingStatus.TLV_INCORRECT;
					saveLastCommand(command);
					listener.notifyReadTerminalSettingResult(status, "");
				} else {
					saveLastCommand(command);
					listener.notifyError(Error.UNKNOWN, "");
					return;
				}
			} else if (cmd == (byte) 0x4B) {
				byte[] payload = command.getPayload();
				// Only sets the shared flag in Constants from a byte-by-byte comparison with
				// Constants.expectedPayload; no callback is made.
				if (byteEqual(payload, Constants.expectedPayload)) {
					Constants.setPayloadMatched(true);
				} else {
					Constants.setPayloadMatched(false);
				}
			} else if (cmd == (byte) 0x51) {
				byte[] payloadBytes = command.getPayload();
				byte[] versionBytes = new byte[3];
				// Without flag bit 0x80 the 3 version bytes start at offset 0. With it they start at
				// offset 2, so at least 5 bytes are needed.
				if ((command.getFlags() & 0x80) == (byte)0x00) {
					if (payloadBytes.length >= versionBytes.length) {
						System.arraycopy(payloadBytes, 0, versionBytes, 0, versionBytes.length);
						listener.onFirmwareVersion(versionBytes);
					} else {
						listener.sendControlByteAlt(command.getCommandCode());
					}
				} else {
					if (payloadBytes.length >= 5) {
						System.arraycopy(payloadBytes, 2, versionBytes, 0, versionBytes.length);
						listener.onFirmwareVersion(versionBytes);
					} else {
						listener.sendControlByteAlt(command.getCommandCode());
					}
				}
			} else if (cmd == (byte) 0x3B) {
				// NFC data exchange: a payload with fewer than two bytes means no response.
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0 || payload.length == 1) {
					saveLastCommand(command);
					listener.notifyNfcDataResult(NfcDataExchangeStatus.NO_RESPONSE, "", 0);
					return;
				}
				int nLength = ((payload[0]&0xff)<<8) | (payload[1]&0xff);
				byte[] rxData = new byte[payload.length-2];
				System.arraycopy(payload, 2, rxData, 0, rxData.length);
				saveLastCommand(command);
				String rxString = HexUtil.toHexString(rxData);
				// A one-byte reply of 01 or 02 with declared length 1 is a status, not data: 01 is
				// no response and 02 is not powered on. Anything else is returned as data with its
				// declared length.
				if (rxString.equals("01") && nLength == 1) { // no response
					listener.notifyNfcDataResult(NfcDataExchangeStatus.NO_RESPONSE, "", 0);
				} else if (rxString.equals("02") && nLength == 1) { // not turned on
					listener.notifyNfcDataResult(NfcDataExchangeStatus.NOT_YET_POWER_ON, "", 0);
				} else {
					listener.notifyNfcDataResult(NfcDataExchangeStatus.SUCCESS, HexUtil.toHexString(rxData), nLength);
				}
			} else if (cmd == (byte) 0x3D) {
				// Felica data follows the same status rule as the NFC exchange above, but its
				// payload ends in a sum checksum that is checked first.
				com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus r = NfcDataExchangeStatus.SUCCESS;
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0 || payload.length == 1) {
					listener.notifyFelicaCardDataResult(NfcDataExchangeStatus.NO_RESPONSE, "");
					return;
				}

				byte[] payloadTmp = new byte[payload.length-1];
				System.arraycopy(payload,0,payloadTmp,0,payloadTmp.length);
				if ((payload[payload.length-1]&0xFF) != Checksum.computeSum(payloadTmp)) { // CRC
					listener.notifyError(Error.UNKNOWN, "");
					return;
				}

				int nLength = ((payloadTmp[0]&0xff)<<8) | (payloadTmp[1]&0xff);
				byte[] rxData = new byte[payloadTmp.length-2];
				System.arraycopy(payloadTmp, 2, rxData, 0, rxData.length);
				String rxString = HexUtil.toHexString(rxData);
				if (rxString.equals("01") && nLength == 1) { // no response
					r = NfcDataExchangeStatus.NO_RESPONSE;
					listener.notifyFelicaCardDataResult(r, "");
				} else if (rxString.equals("02") && nLength == 1) { // not turned on
					r = NfcDataExchangeStatus.NOT_YET_POWER_ON;
					listener.notifyFelicaCardDataResult(r, "");
				} else {
					r = NfcDataExchangeStatus.SUCCESS;
					// On success the hex passed on includes the two length bytes and the data,
					// without the checksum.
					listener.notifyFelicaCardDataResult(r, HexUtil.toHexString(payloadTmp));
				}
			} else if (cmd == (byte) 0x2B) {
				// KSN reply: an empty payload gives a null table.
				byte[] payload = command.getPayload();
				if (payload == null || payload.length == 0) {
					saveLastCommand(command);
					listener.notifyKsn(null);
					return;
				}

				// startIdx walks the payload: PIN KSN at 0, track KSN at 10, EMV KSN at 20 (10
				// bytes each) and UID at 30 (12 bytes), so 42 bytes are read before the optional
				// CSN.
				Hashtable<String, String> dataHash = new Hashtable<String, String>();
				int startIdx = 0;
				byte[] bytes = new byte[0x0A];
				System.arraycopy(payload, startIdx, bytes, 0, bytes.length); startIdx += bytes.length;
				String pinKsnString = HexUtil.toHexString(bytes);
				bytes = new byte[0x0A];
				System.arraycopy(payload, startIdx, bytes, 0, bytes.length); startIdx += bytes.length;
				String trackKsnString = HexUtil.toHexString(bytes);
				bytes = new byte[0x0A];
				System.arraycopy(payload, startIdx, bytes, 0, bytes.length); startIdx += bytes.length;
				String emvKsnString = HexUtil.toHexString(bytes);
				bytes = new byte[0x0C];
				System.arraycopy(payload, startIdx, bytes, 0, bytes.length);	startIdx += bytes.length;
				String uidString = HexUtil.toHexString(bytes);

				if (pinKsnString.startsWith("888888")
						&& (trackKsnString.startsWith("8001") || trackKsnString.startsWith("8002") || trackKsnString.startsWith("8003") || trackKsnString.startsWith("8004")
								|| trackKsnString.startsWith("8005") || trackKsnString.startsWith("8006") || trackKsnString.startsWith("8007") || trackKsnString.startsWith("8008"))){
					pinKsnString = trackKsnString.substring(0, 4) + "01" + pinKsnString.substring(6);
				}
				String csnString = "";
				// A payload of 52 or more bytes adds a 10-byte CSN at offset 42.
				if (payload.length >= 52) {
					bytes = new byte[0x0A];
					System.arraycopy(payload, startIdx, bytes, 0, bytes.length); startIdx += bytes.length;
					csnString = HexUtil.toHexString(bytes);
				}
				// With 53 or more bytes, byte 52 is a length, and the bytes after it replace the
				// CSN when they fit. Length 8 needs at least 61 bytes and takes bytes 53-60.
				if (payload.length >= 53) {
					byte nLength = payload[startIdx++];
					if (payload.length >= 53+nLength) {
						bytes = new byte[nLength];
						System.arraycopy(payload, startIdx, bytes, 0, bytes.length); startIdx += bytes.length;
						csnString = HexUtil.toHexString(bytes);
					}
				}
				dataHash.put("pinKsn", pinKsnString);
				dataHash.put("trackKsn", trackKsnString);
				dataHash.put("emvKsn", emvKsnString);
				dataHash.put("uid", uidString);
				dataHash.put("csn", csnString);

				saveLastCommand(command);
				listener.notifyKsn(dataHash);
			} else if (cmd == (byte) 0x4D) {
				// Batch data in parts is passed on as joined hex with no frame check. 0x93 below
				// works the same way, and 0x95 and 0x97 do so for online requests.
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				listener.notifyBatchData(data);
			} else if (cmd == (byte) 0x95) {
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				listener.notifyOnlineProcessRequest(data);
			} else if (cmd == (byte) 0x97) {
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				listener.notifyOnlineProcessRequest(data);
			} else if (cmd == (byte) 0x93) {
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				listener.notifyBatchData(data);
			} else if (cmd == (byte) 0x61) {
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				// CAPK list: the joined hex is parsed as TLV, and every CAPK that parseCapks
				// finds, nested or not, is reported.
				java.util.List aList = com.bbpos.emvswipe.LengthEncoder.parseTlv(data);
				List capkList = parseCapks(aList);
				listener.notifyCapkList(capkList);

			} else if (cmd == (byte) 0x65) {
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				java.util.List aList = com.bbpos.emvswipe.LengthEncoder.parseTlv(data);
				List capkList = parseCapks(aList);
				// CAPK detail: only the first CAPK parsed is reported, or null when none was
				// found.
				if (capkList.size() > 0)
					listener.notifyCapkDetail((com.bbpos.emvswipe.CAPK)capkList.get(0));
				else
					listener.notifyCapkDetail(null);

			} else if (cmd == (byte) 0x67) {
				// CAPK location: the value of tag DF824A in the payload's TLV, or an empty string
				// when the payload is empty.
				String data = null;
				if (command.getPayload() != null && command.getPayload().length != 0) {
					data = HexUtil.toHexString(command.getPayload());
					TlvNode node = com.bbpos.emvswipe.LengthEncoder.findTag(com.bbpos.emvswipe.LengthEncoder.parseTlv(data), "DF824A");
					data = node.value;
				}
				saveLastCommand(command);
				listener.notifyCapkLocation(data == null ? "" : data);

			} else if (cmd == (byte) 0x69) {
				saveLastCommand(command);
				if (command.getPayload()[0] == 0x00) {
					listener.notifyUpdateCapkResult(true);
				} else {
					listener.notifyUpdateCapkResult(false);
				}
			} else if (cmd == (byte) 0x6B) {
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				// EMV report list: the TLV is turned into a key-value table by parseTagMap.
				Hashtable<String, String> result = parseTagMap(com.bbpos.emvswipe.LengthEncoder.parseTlv(data));
				listener.notifyEmvReportList(result);
			} else if (cmd == (byte) 0x6D) {
				String data = assembleChunks(command);
				if (data == null) {
					return;
				}
				listener.notifyEmvReport(data);
			} else if (cmd == (byte) 0x4E) {
				// The power-down notice is passed on without being recorded or acknowledged.
				listener.notifyPowerDown();
			} else if (cmd == (byte) 0x31) { // terminal key loaded [00], or not
				byte[] payload = command.getPayload();
				saveLastCommand(command);
				// Master key result: success only when the first byte is 0; an empty or null
				// payload counts as failure.
				listener.notifyInjectMasterKeyResult(payload != null && payload.length > 0 && payload[0] == 0, new Hashtable<String, String>());
			} else if (cmd == (byte) 0x33) { // serial number
				Hashtable<String, String> dataHash = new Hashtable<String, String>();
				// Serial number only: the driver gets a device-info table with this single key,
				// holding the payload in hex.
				dataHash.put("serialNumber", command.getPayload() == null ? "" : HexUtil.toHexString(command.getPayload()));
				saveLastCommand(command);
				listener.notifyDeviceInfo(dataHash);
			} else {
				// Unlisted codes are not recorded here; the raw payload goes to a ResponseRunnable
				// together with this handler.
				byte[] payload = command.getPayload();

				// any other command is handled on a separate thread
				new Thread(new ResponseRunnable(this, payload)).start();
			}
		} catch (Exception ex) {
			// Any exception from a branch, such as an index past the end of a short payload, is
			// printed and answered with the alternate control byte for this code; nothing is
			// recorded.
			ex.printStackTrace();
			listener.sendControlByteAlt(cmd);
		}
	}

	/**
	 * Builds CAPK objects from parsed TLV nodes. Each FF8242 node becomes one CAPK filled from its
	 * children's tags, each FF8241 node is searched the same way recursively, and other nodes are
	 * skipped. The list keeps the order in which the nodes appear.
	 */
	private java.util.List parseCapks (java.util.List tlvList) {
		java.util.List capkList = new java.util.ArrayList();
		for (int i=0; i<tlvList.size(); i++) {
			com.bbpos.emvswipe.TlvNode node = (com.bbpos.emvswipe.TlvNode) tlvList.get(i);
			if (node.tag.equalsIgnoreCase("FF8242")) {
				java.util.List list = node.children;
				com.bbpos.emvswipe.CAPK capk = new com.bbpos.emvswipe.CAPK();
				for (int j=0; j<list.size(); j++) {
					com.bbpos.emvswipe.TlvNode tn = (com.bbpos.emvswipe.TlvNode) list.get(j);
					if (tn.tag.equalsIgnoreCase("DF824A")) {
						capk.location = tn.value;
					} else if (tn.tag.equalsIgnoreCase("DF824B")) {
						capk.rid = tn.value;
					} else if (tn.tag.equalsIgnoreCase("DF824D")) {
						capk.exponent = tn.value;
						// Only the first byte of the exponent is kept, e.g. "010001" becomes "01".
						if (capk.exponent.length() > 2) {
							capk.exponent = capk.exponent.substring(0, 2);
						}
					} else if (tn.tag.equalsIgnoreCase("DF824E")) {
						capk.modulus = tn.value;
					} else if (tn.tag.equalsIgnoreCase("DF824F")) {
						capk.checksum = tn.value;
					} else if (tn.tag.equalsIgnoreCase("DF8250")) {
						capk.size = tn.value;
					} else if (tn.tag.equalsIgnoreCase("9F22")) {
						capk.index = tn.value;
						// Only the last byte of the index is kept, e.g. "0092" becomes "92".
						if (capk.index.length() > 2) {
							capk.index = capk.index.substring(capk.index.length()-2, capk.index.length());
						}
					}
				}
				capkList.add(capk);
			} else if (node.tag.equalsIgnoreCase("FF8241")) {
				capkList.addAll(parseCapks(node.children));
			}
		}
		return capkList;
	}

	/**
	 * Turns each FF8240 node into one entry, keyed by its DF24 child's value and holding its 9F06
	 * child's value. A missing child leaves an empty string, and a later node with the same key
	 * overwrites the earlier one.
	 */
	private static Hashtable parseTagMap (java.util.List dataList) {
		Hashtable<String, String> dataHash = new Hashtable<String, String>();
		for (int i=0; i<dataList.size(); i++) {
			com.bbpos.emvswipe.TlvNode node = (com.bbpos.emvswipe.TlvNode) dataList.get(i);
			if (node.tag.equalsIgnoreCase("FF8240")) {
				java.util.List list = node.children;
				String tagString = "";
				String valueString = "";
				for (int j=0; j<list.size(); j++) {
					com.bbpos.emvswipe.TlvNode tn = (com.bbpos.emvswipe.TlvNode) list.get(j);
					if (tn.tag.equalsIgnoreCase("DF24")) {
						tagString = tn.value;
					} else if (tn.tag.equalsIgnoreCase("9F06")) {
						valueString = tn.value;
					}
				}
				dataHash.put(tagString, valueString);
			}
		}
		return dataHash;
	}


	/**
	 * Reset ResponseHandler variables.
	 */
	protected final void reset() {
		// Forgets the last acknowledged reply, so the repeat check then compares with code 0x00
		// and a null payload; the multi-part state is kept.
		lastCommand = (byte) 0x00;
		lastPayload = null;
	}

	/**
	 * Also drops a partly received multi-part reply.
	 */
	protected final void clear() {
		reset();
		// Also resets the part counter, so the next multi-part reply must start with part 1.
		chunkBuffer.reset();
		chunkIndex = 0;
	}

	/**
	 * Get last received command
	 * 
	 * @return ResponseHandler's record of the last command
	 */
	protected final byte getLastCommand() {
		return lastCommand;
	}

	/**
	 * Acknowledges a reply: stores its code and payload for the repeat check, then has the driver
	 * send the control byte for that code.
	 */
	private void saveLastCommand(DeviceCommand command) {
		lastCommand = command.getCommandCode();
		lastPayload = command.getPayload();
		listener.sendControlByte(lastCommand);
	}

	// collects chunked payloads; returns the hex string once the last chunk arrived
	private String assembleChunks(DeviceCommand command) {
		// Each part has a part count in byte 0 and a 1-based part number in byte 1, with data from
		// byte 2 on. Part 1 always starts over. With total 3, parts 1, 2 and 3 raise chunkIndex to
		// 3, and the third call returns the hex of all the data bytes.
		int total = command.getPayload()[0] & 0xFF;
		int sequence = command.getPayload()[1] & 0xFF;
		if (sequence == 1) {
			chunkBuffer.reset();
			chunkIndex = 0;
		}
		// A wrong part is refused with the alternate control byte and the collected data is kept,
		// so the expected part can still arrive.
		if (chunkIndex + 1 != sequence) { // out of sequence
			listener.sendControlByteAlt(command.getCommandCode());
			return null;
		}
		chunkBuffer.write(command.getPayload(), 2, command.getPayload().length - 2);
		chunkIndex++;
		// Every accepted part is acknowledged, not only the last.
		saveLastCommand(command);
		if (sequence == total) {
			return HexUtil.toHexString(chunkBuffer.toByteArray());
		}
		return null;
	}

	/**
	 * Null-aware byte array comparison: two nulls are equal and a single null is not; otherwise
	 * the lengths and every byte must match.
	 */
	private static boolean byteEqual(byte[] a, byte[] b) {
		if (a == null && b == null) {
			return true;
		} else if (a == null && b != null) {
			return false;
		} else if (a != null && b == null) {
			return false;
		} else if (a.length != b.length) {
			return false;
		}

		for (int i=0; i<a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Battery voltage thresholds in ascending order, 101 entries. The index of the last entry
	 * below the measured voltage becomes the percentage, 0 to 100.
	 */
	private static final double[] batteryVoltageTable = new double[] {3.397, 3.442, 3.475, 3.500, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579, 3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637, 3.641, 3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684, 3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717, 3.721, 3.726, 3.730, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.830, 3.837, 3.843, 3.850, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932, 3.940, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.110};
}
