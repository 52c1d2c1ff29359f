package com.bbpos.bluetooth;

import com.bbpos.task.Checksum;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bluetooth.CardEntryMode;
import com.bbpos.bluetooth.ConnectionType;
import com.bbpos.bluetooth.ErrorCode;
import com.bbpos.bluetooth.DisplayMessage;
import com.bbpos.bluetooth.PinEntryResult;
import com.bbpos.bluetooth.TlvResult;
import com.bbpos.bluetooth.TransactionResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ResponseParser {
	private ByteArrayOutputStream mStream = new ByteArrayOutputStream();
	private int mCmdResponseCnt;
	private int mExtendResponseCnt;
	private ArrayList stringList;
	private byte lastTag;

	protected static final byte[] cipherNameStart = new byte[] {
			(byte) 0x44, (byte) 0x45, (byte) 0x53, (byte) 0x65,
			(byte) 0x64, (byte) 0x65, (byte) 0x2f, (byte) 0x45 };

	private static final double[] batteryVoltageTable = new double[] { 3.402,
			3.561, 3.609, 3.630, 3.653, 3.671, 3.689, 3.700, 3.713, 3.726,
			3.745, 3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963,
			4.002, 4.044 };

	protected static final byte[] signatureBytes = new byte[] {
			(byte) 0xc4, (byte) 0x1d, (byte) 0x45, (byte) 0x71 };

	protected WisePadController callback;

	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	protected ResponseParser(WisePadController wisePadController) {
		mCmdResponseCnt = 0;
		mExtendResponseCnt = 0;
		this.callback = wisePadController;
	}
		
	protected final synchronized void handleMessage(Command cmd) {
		byte command = cmd.getCode();
		try {
			switch (command) {
			case 123:
				String checkCardRespString;
				if ((checkCardRespString = readChunkedString(cmd)) != null) {
					byte[] data = ByteUtil.hexToBytes(checkCardRespString);
					byte b = data[0];
					if (b == 0) {
						this.callback
								.onReturnCheckCardResult(com.bbpos.bluetooth.CardReadResult.NONE);

					} else if (b == 1) {
						this.callback
								.onReturnCheckCardResult(com.bbpos.bluetooth.CardReadResult.ICC);

					} else if (b == 2) {
						this.callback
								.onReturnCheckCardResult(com.bbpos.bluetooth.CardReadResult.NOT_ICC);

					} else if (b == 3) {
						this.callback
								.onReturnCheckCardResult(com.bbpos.bluetooth.CardReadResult.BAD_SWIPE);

					} else if (b == 4) {
						byte[] encTracks = new byte[data.length - 1];
						System.arraycopy(data, 1, encTracks, 0,
								encTracks.length);
						TrackDataParser trackParser = new TrackDataParser(this, encTracks);
						this.callback
								.onReturnCheckCardResultData(
										com.bbpos.bluetooth.CardReadResult.MCR,
										trackParser.getDecodedData());
					} else if (b == 5) {
						this.callback
								.onReturnCheckCardResult(com.bbpos.bluetooth.CardReadResult.MAG_HEAD_FAIL);

					} else if (b == 6) {
						this.callback
								.onReturnCheckCardResult(com.bbpos.bluetooth.CardReadResult.NO_RESPONSE);

					} else if (b == 7) {
						byte[] encTracks = new byte[data.length - 1];
						System.arraycopy(data, 1, encTracks, 0,
								encTracks.length);
						TrackDataParser trackParser = new TrackDataParser(this, encTracks);
						this.callback
								.onReturnCheckCardResultData(
										com.bbpos.bluetooth.CardReadResult.TRACK2_ONLY,
										trackParser.getDecodedData());
					} else if (b == 9) {
						if (data.length > 1) {
							byte[] emvTlvBytes = new byte[data.length - 1];
							System.arraycopy(data, 1, emvTlvBytes, 0,
									emvTlvBytes.length);
							TrackDataParser trackParser = new TrackDataParser(this, emvTlvBytes);
							this.callback
									.onReturnCheckCardResultData(
											com.bbpos.bluetooth.CardReadResult.USE_ICC_CARD,
											trackParser.getDecodedData());
						} else {
							this.callback
									.onReturnCheckCardResultData(
											com.bbpos.bluetooth.CardReadResult.USE_ICC_CARD,
											null);
						}

					} else if (b == 10) {
						this.callback.onReturnCancelCheckCardResult(true);

					} else if (b == 11) {
						this.callback
								.onReturnCheckCardResult(com.bbpos.bluetooth.CardReadResult.KEY_ERROR);

					}
					if(b != 3){
						// reset the amount fields
						WisePadController.resetAmountFields();
					}
				}
				break;

			case 113:
				byte[] data = cmd.getData();
				
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				decodeData.put("epb", "");
				decodeData.put("ksn", "");
				decodeData.put("randomNumber", "");
				decodeData.put("encWorkingKey", "");
				
				if (data[0] == 0) {
					// pin entered
					byte[] epb = new byte[8];
					System.arraycopy(data, 1, epb, 0, epb.length);
					String encPin = ByteUtil.bytesToHex(epb);
					byte[] ksn = new byte[10];
					System.arraycopy(data, 9, ksn, 0, ksn.length);
					String KSN = ByteUtil.bytesToHex(ksn);
					String randomNumber = "";

					if (19 < data.length) {
						int rnLength = data[19] & 0xff;
						byte[] rn = new byte[rnLength];
						System.arraycopy(data, 20, rn, 0, rn.length);
						randomNumber = ByteUtil.bytesToHex(rn);
					}

					acknowledge(cmd);
					decodeData.put("epb", encPin);
					decodeData.put("ksn", KSN);
					decodeData.put("randomNumber", randomNumber);

					this.callback.onReturnPinEntryResult(
							com.bbpos.bluetooth.PinEntryResult.ENTERED,
							decodeData);
				} else if (data[0] == 1) {
					// pin key error
					acknowledge(cmd);
					this.callback.onReturnPinEntryResult(
							com.bbpos.bluetooth.PinEntryResult.KEY_ERROR,
							decodeData);
				} else if (data[0] == 2) {
					// pin has been bypassed
					acknowledge(cmd);
					this.callback.onReturnPinEntryResult(
							com.bbpos.bluetooth.PinEntryResult.NO_PIN,
							decodeData);
				} else if (data[0] == -31) {
					// pin entry timeout
					acknowledge(cmd);
					this.callback.onReturnPinEntryResult(
							com.bbpos.bluetooth.PinEntryResult.TIMEOUT,
							decodeData);
				} else if (data[0] == -30) {
					// wrong pin length
					acknowledge(cmd);
					this.callback.onReturnPinEntryResult(
							com.bbpos.bluetooth.PinEntryResult.WRONG_PIN_LENGTH,
							decodeData);
				} else if (data[0] == -29) {
					// pin entry cancelled
					acknowledge(cmd);
					this.callback.onReturnPinEntryResult(
							com.bbpos.bluetooth.PinEntryResult.CANCEL,
							decodeData);
				} else if (data[0] == -28) {
					// bypass
					acknowledge(cmd);
					this.callback.onReturnPinEntryResult(
							com.bbpos.bluetooth.PinEntryResult.NO_PIN,
							decodeData);
				}
				break;
			case 115:
				byte[] pdata = cmd.getData();
				if (pdata[0] == (byte) 0x00) {
					byte[] phoneNumber = new byte[pdata.length - 1];
					System.arraycopy(pdata, 1, phoneNumber, 0,
							phoneNumber.length);
					// acknowledge to command
					acknowledge(cmd);
					this.callback.onReturnPhoneNumber(
							com.bbpos.bluetooth.AmountEntryResult.ENTERED,
							new String(phoneNumber));
				} else if (pdata[0] == (byte) 0xE1) {
					acknowledge(cmd);
					this.callback.onReturnPhoneNumber(
							com.bbpos.bluetooth.AmountEntryResult.TIMEOUT, "");
				} else if (pdata[0] == (byte) 0xE2) {
					acknowledge(cmd);
					this.callback
							.onReturnPhoneNumber(
									com.bbpos.bluetooth.AmountEntryResult.WRONG_LENGTH,
									"");
				} else if (pdata[0] == (byte) 0xE3) {
					acknowledge(cmd);
					this.callback.onReturnPhoneNumber(
							com.bbpos.bluetooth.AmountEntryResult.CANCEL, "");
				} else if (pdata[0] == (byte) 0xE4) {
					acknowledge(cmd);
					this.callback.onReturnPhoneNumber(
							com.bbpos.bluetooth.AmountEntryResult.BYPASS, "");
				}
				break;

			case -121:
				byte[] EmvRet = cmd.getData();
				if (EmvRet.length == 1) {
					if ((EmvRet[0]) == (byte) 0) {
						acknowledge(cmd);
						this.callback
								.onReturnStartEmvResult(com.bbpos.bluetooth.SimpleResult.SUCCESS);
					} else {
						acknowledge(cmd);
						this.callback
								.onReturnStartEmvResult(com.bbpos.bluetooth.SimpleResult.FAIL);
					}
				} else if (EmvRet.length == 10) {
					acknowledge(cmd);
					String ksn = ByteUtil.bytesToHex(EmvRet);
					this.callback.onReturnStartEmvResultKsn(
							com.bbpos.bluetooth.SimpleResult.SUCCESS, ksn);
				} else {
					this.callback.sendFlaggedCommand(command);
				}
				break;

			case 5:
				acknowledge(cmd);
				if (cmd.getData().length > 0) {
					WisePadController.extraItemsEnabled = true;
				} else {
					WisePadController.extraItemsEnabled = false;
				}
				this.callback.onRequestSetAmount();
				break;

			case 7:
				String appLabelString;
				if ((appLabelString = readChunkedString(cmd)) != null) {
					byte[] appLabel = ByteUtil.hexToBytes(appLabelString);
					int totalIndex = appLabel[0] & 0xff;
					int currentIndex = appLabel[1] & 0xff;
					if (currentIndex == 1) {
						this.stringList = new ArrayList();
						mCmdResponseCnt = 0;
					}
					if ((mCmdResponseCnt + 1) != currentIndex) {
						return;
					}
					ByteArrayOutputStream appLabelStream = new ByteArrayOutputStream();
					for (int i = 2; i < appLabel.length; i++) {
						if (appLabel[i] == 0) {
							break;
						}
						appLabelStream.write(appLabel[i]);
					}
					if (currentIndex != 1) {
						// the first chunk is not added as a label
						this.stringList.add(new String(appLabelStream
								.toByteArray()));
					}
					mCmdResponseCnt++;
					if (currentIndex == totalIndex) {
						this.callback
								.onRequestSelectApplication(this.stringList);
					}
				}
				break;

			case 11:
				acknowledge(cmd);
				this.callback
						.onRequestPinEntry(com.bbpos.bluetooth.InputMethod.KEYPAD);
				break;

			case 9:
				byte[] deviceinfoRaw = cmd.getData();
				Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();

				String productId = "";

				int batteryVoltage;
				String isUsbConnected;
				String isCharging;
				String batteryLevel;
				String batteryPercentage = "";
				String firmwareVersion;
				String bootLoaderVersion;
				String hardwareVersion = "";
				String pinKsn = "";
				String trackKsn = "";
				String emvKsn = "";
				String contactlessKsn = "";
				String vendorID = "";
				String formatID = "";
				String terminalSettingVersion = "";
				String deviceSettingVersion = "";

				String coprocessorVersion = "";
				String uid = "";
				String csn = "";
				String isSupportedNfc = "";
				String isSupportedTrack1 = "";
				String isSupportedTrack2 = "";
				String isSupportedTrack3 = "";
				String mainProcessorVersion = "";
				String serialNo = "";

				if (deviceinfoRaw[1] == (byte) 0x0c) {
					// support track1 and 2
					isSupportedTrack1 = "true";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "false";
				} else if (deviceinfoRaw[1] == (byte) 0x17) {
					// support track2 and 3
					isSupportedTrack1 = "false";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "true";
				} else if (deviceinfoRaw[1] == (byte) 0x7b) {
					// support track123
					isSupportedTrack1 = "true";
					isSupportedTrack2 = "true";
					isSupportedTrack3 = "true";
				}
				int hardwareVersionHigh = deviceinfoRaw[2] & 0xff;
				int hardwareVersionLow = deviceinfoRaw[3] & 0xff;
				if (hardwareVersionHigh != 255 && hardwareVersionLow != 255) {
					hardwareVersion = hardwareVersionHigh + "."
							+ hardwareVersionLow;
				}
				int bootLoaderHigh = deviceinfoRaw[4] & 0xff;
				int bootLoaderLow = deviceinfoRaw[5] & 0xff;
				bootLoaderVersion = bootLoaderHigh + "." + bootLoaderLow;
				int firmwareHigh = deviceinfoRaw[6] & 0xff;
				int firmwareLow = deviceinfoRaw[7] & 0xff;
				firmwareVersion = firmwareHigh + "." + firmwareLow;
				mainProcessorVersion = firmwareVersion;
				isUsbConnected = (deviceinfoRaw[8] == 1) ? "true" : "false";
				isCharging = (deviceinfoRaw[9] == 1) ? "true" : "false";
				byte[] batVol = new byte[2];
				System.arraycopy(deviceinfoRaw, 10, batVol, 0, batVol.length);
				batteryVoltage = Integer.parseInt(ByteUtil.bytesToHex(batVol),
						16);
				batteryLevel = (Math.round((double) batteryVoltage / (double) 47
						* (double) (69) / (double) (5) * (double) (3.3)
						/ (double) (4.096)) / 1000.0)
						+ "";

				// set the battery Percentage only when is not charging
				if (!"true".equalsIgnoreCase(isCharging)) {
					// calibration the battery Percentage according to
					// "Battery level table"
					for (int i = 0; i < batteryVoltageTable.length; i++) {
						if (Double.parseDouble(batteryLevel) <= batteryVoltageTable[i]) {
							break;
						}
						batteryPercentage = "" + (i * 5);
					}
				}
				int nextRead = 12;
				// extended info: product id, shared version and the KSNs
				if (deviceinfoRaw.length >= 18) {
					byte[] productid = new byte[2];
					System.arraycopy(deviceinfoRaw, nextRead, productid, 0,
							productid.length);
					productId += ByteUtil.bytesToHex(productid);
					nextRead += productid.length;

					byte[] emvSharedVersion = new byte[3];
					System.arraycopy(deviceinfoRaw, nextRead, emvSharedVersion,
							0, emvSharedVersion.length);
					firmwareVersion += "."
							+ ByteUtil.bytesToHex(emvSharedVersion);
					coprocessorVersion = ByteUtil.bytesToHex(emvSharedVersion);
					nextRead += emvSharedVersion.length;

					int pinKsnLength = deviceinfoRaw[nextRead++] & 0xff;
					if (pinKsnLength > 0) {
						byte[] pinKsnRaw = new byte[pinKsnLength];
						System.arraycopy(deviceinfoRaw, nextRead, pinKsnRaw, 0,
								pinKsnRaw.length);
						pinKsn = ByteUtil.bytesToHex(pinKsnRaw);
						nextRead += pinKsnRaw.length;
					}

					int emvKsnLength = deviceinfoRaw[nextRead++] & 0xff;
					if (emvKsnLength > 0) {
						byte[] emvKsnRaw = new byte[emvKsnLength];
						System.arraycopy(deviceinfoRaw, nextRead, emvKsnRaw, 0,
								emvKsnRaw.length);
						emvKsn = ByteUtil.bytesToHex(emvKsnRaw);
						nextRead += emvKsnRaw.length;
					}

					int trackKsnLength = deviceinfoRaw[nextRead++] & 0xff;
					if (trackKsnLength > 0) {
						byte[] trackKsnRaw = new byte[trackKsnLength];
						System.arraycopy(deviceinfoRaw, nextRead, trackKsnRaw,
								0, trackKsnRaw.length);
						trackKsn = ByteUtil.bytesToHex(trackKsnRaw);
						nextRead += trackKsnRaw.length;
					}

					int contactlessKsnLength = deviceinfoRaw[nextRead++] & 0xff;
					if (contactlessKsnLength > 0) {
						byte[] contactlessKsnRaw = new byte[contactlessKsnLength];
						System.arraycopy(deviceinfoRaw, nextRead,
								contactlessKsnRaw, 0, contactlessKsnRaw.length);
						contactlessKsn = ByteUtil.bytesToHex(contactlessKsnRaw);
						nextRead += contactlessKsnRaw.length;
					}
				}

				try {
					if (nextRead < deviceinfoRaw.length) {
						int tlvLength = deviceinfoRaw[nextRead++] & 0xff;
						byte[] termSetting = new byte[tlvLength];
						System.arraycopy(deviceinfoRaw, nextRead, termSetting,
								0, termSetting.length);

						String tlvString = ByteUtil.bytesToHex(termSetting);

						List<NamedItem> tags = TransactionParams
								.parseTags(tlvString);
						NamedItem tag_d3 = TransactionParams.findTagValue(tags,
								"D3");
						NamedItem tag_d8 = TransactionParams.findTagValue(tags,
								"D8");
						NamedItem tag_df25 = TransactionParams.findTagValue(
								tags, "DF25");
						NamedItem tag_df5e = TransactionParams.findTagValue(
								tags, "DF5E");
						NamedItem tag_df5d = TransactionParams.findTagValue(
								tags, "DF5D");
						NamedItem tag_d7 = TransactionParams.findTagValue(tags,
								"D7");
						NamedItem tag_df10 = TransactionParams.findTagValue(
								tags, "DF10");
						NamedItem tag_df826e = TransactionParams.findTagValue(
								tags, "DF826E");
						
						productId = (tag_d3 == null) ? productId : tag_d3.description;
						uid = (tag_d8 == null) ? uid : tag_d8.description;
						vendorID = (tag_df25 == null) ? "" : tag_df25.description;
						terminalSettingVersion = (tag_df5e == null) ? "" : new String(
								ByteUtil.hexToBytes(tag_df5e.description));
						deviceSettingVersion = (tag_df5d == null) ? "" : new String(
								ByteUtil.hexToBytes(tag_df5d.description));
						mainProcessorVersion = (tag_d7 == null) ? mainProcessorVersion
								: new String(ByteUtil.hexToBytes(tag_d7.description));
						coprocessorVersion = (tag_df10 == null) ? coprocessorVersion
								: new String(ByteUtil.hexToBytes(tag_df10.description));
						serialNo = (tag_df826e == null) ? serialNo : new String(
								ByteUtil.hexToBytes(tag_df826e.description));
						serialNo = serialNo.replaceAll("\\u0000", "");
						// without a coprocessor version the main processor
						// version is reported as the firmware version
						if (coprocessorVersion.equals("")) {
							firmwareVersion = mainProcessorVersion;
							mainProcessorVersion = "";
						}

					}
				} catch (Exception e) { // keep the values read so far if the
										// TLV block is malformed
				}

				deviceInfoData.put("bootloaderVersion", bootLoaderVersion);
				deviceInfoData.put("firmwareVersion", firmwareVersion);
				deviceInfoData.put("isUsbConnected", isUsbConnected);
				deviceInfoData.put("isCharging", isCharging);
				deviceInfoData.put("batteryLevel", batteryLevel);
				deviceInfoData.put("batteryPercentage", batteryPercentage);
				deviceInfoData.put("hardwareVersion", hardwareVersion);
				deviceInfoData.put("pinKsn", pinKsn);
				deviceInfoData.put("emvKsn", emvKsn);
				deviceInfoData.put("trackKsn", trackKsn);
				deviceInfoData.put("terminalSettingVersion",
						terminalSettingVersion);
				deviceInfoData.put("deviceSettingVersion", deviceSettingVersion);
				deviceInfoData.put("isSupportedTrack1", isSupportedTrack1);
				deviceInfoData.put("isSupportedTrack2", isSupportedTrack2);
				deviceInfoData.put("isSupportedTrack3", isSupportedTrack3);
				deviceInfoData.put("isSupportedNfc", isSupportedNfc);
				deviceInfoData.put("mainProcessorVersion",
						mainProcessorVersion);
				deviceInfoData.put("coprocessorVersion", coprocessorVersion);
				deviceInfoData.put("productID", productId);
				deviceInfoData.put("serialNumber", serialNo);
				deviceInfoData.put("productId", productId);
				deviceInfoData.put("formatID", formatID);
				deviceInfoData.put("csn", csn);
				deviceInfoData.put("uid", uid);
				deviceInfoData.put("vendorID", vendorID);

				acknowledge(cmd);
				this.callback.onReturnDeviceInfo(deviceInfoData);
				break;
			case 13:
				acknowledge(cmd);
				this.callback.onRequestCheckServerConnectivity();
				break;

			case 15:
				String exchangeMkSkRespString;
				if ((exchangeMkSkRespString = readChunkedString(cmd)) != null) {
					this.callback
							.onRequestOnlineProcess(exchangeMkSkRespString);
				}
				break;

			case 21:
				String batchDataRespString;
				if ((batchDataRespString = readChunkedString(cmd)) != null) {
					this.callback.onReturnBatchData(batchDataRespString);
				}
				break;

			case 25:
				String reversalDataString;
				if ((reversalDataString = readChunkedString(cmd)) != null) {
					this.callback.onReturnReversalData(reversalDataString);
				}
				break;

			case 17:
				byte[] transRespData = cmd.getData();
				int result = transRespData[0] & 0xFF;
				TransactionResult tranResult = null;

				if (result == 0) {
					tranResult = TransactionResult.APPROVED;
				} else if (result == 1) {
					tranResult = TransactionResult.TERMINATED;
				} else if (result == 2) {
					tranResult = TransactionResult.DECLINED;
				} else if (result == 3) {
					tranResult = TransactionResult.CANCEL;
				} else if (result == 4) {
					tranResult = TransactionResult.CAPK_FAIL;
				} else if (result == 5) {
					tranResult = TransactionResult.NOT_ICC;
				} else if (result == 6) {
					tranResult = TransactionResult.SELECT_APP_FAIL;
				} else if (result == 7) {
					tranResult = TransactionResult.DEVICE_ERROR;
				} else if (result == (byte) 0x0d) {
					tranResult = TransactionResult.APPLICATION_BLOCKED;
				} else if (result == (byte) 0x14) {
					tranResult = TransactionResult.ICC_CARD_REMOVED;
				} else if (result == (byte) 0x16) {
					tranResult = TransactionResult.CARD_SCHEME_NOT_MATCHED;
				} else {
					this.callback.sendFlaggedCommand(command);
					return;
				}

				Hashtable<String, String> transResultInfo = new Hashtable<String, String>();

				int receiptDataLength;
				if (1 < transRespData.length) {
					receiptDataLength = transRespData[1] & 0xFF;
					byte[] receiptDataRaw = new byte[receiptDataLength];
					System.arraycopy(transRespData, 2, receiptDataRaw, 0,
							receiptDataRaw.length);
					String receiptData = ByteUtil.bytesToHex(receiptDataRaw);
					transResultInfo.put("receiptData", receiptData);
				}

				acknowledge(cmd);
				this.callback.onReturnTransactionResult(tranResult,
						transResultInfo);
				break;
			case 27:
				String adviceDataRespString;
				if ((adviceDataRespString = readChunkedString(cmd)) != null) {
					this.callback.onRequestAdviceProcess(adviceDataRespString);
				}
				break;
			case 29:
				String referRespString = ByteUtil
						.bytesToHex(cmd.getData());
				acknowledge(cmd);
				this.callback.onRequestReferProcess(referRespString);
				break;
			case -127:
				acknowledge(cmd);
				this.callback.onRequestTerminalTime();
				break;
			case 33:
				byte b = cmd.getData()[0];
				DisplayMessage labelResult = null;
				if (b == 1) {
					acknowledge(cmd); 
					//no response
					return;
				} else if (b == 2) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.AMOUNT_OK_OR_NOT;
				} else if (b == 3) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.APPROVED;
				} else if (b == 4) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.CALL_YOUR_BANK;
				} else if (b == 5) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.CANCEL_OR_ENTER;
				} else if (b == 6) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.CARD_ERROR;
				} else if (b == 7) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.DECLINED;
				} else if (b == 8) {
					acknowledge(cmd); 
					//no result for 0x08
					return;
				} else if (b == 9) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.ENTER_PIN;
				} else if (b == 10) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.INCORRECT_PIN;
				} else if (b == 11) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.INSERT_CARD;
				} else if (b == 12) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.NOT_ACCEPTED;
				} else if (b == 13) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.PIN_OK;
				} else if (b == 14) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.PLEASE_WAIT;
				} else if (b == 15) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.PROCESSING_ERROR;
				} else if (b == 16) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.REMOVE_CARD;
				} else if (b == 17) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.USE_CHIP_READER;
				} else if (b == 18) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.USE_MAG_STRIPE;
				} else if (b == 19) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.TRY_AGAIN;
				} else if (b == 20) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (b == 21) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.TRANSACTION_TERMINATED;
				} else if (b == 22) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.TRY_ANOTHER_INTERFACE;
				} else if (b == 23) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.ONLINE_REQUIRED;
				} else if (b == 24) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.PROCESSING;
				} else if (b == 25) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.WELCOME;
				} else if (b == 26) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.PRESENT_ONLY_ONE_CARD;
				} else if (b == 27) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.CAPK_LOADING_FAILED;
				} else if (b == 31) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.LAST_PIN_TRY;
				} else if (b == 33) {
					labelResult = com.bbpos.bluetooth.DisplayMessage.SELECT_ACCOUNT;
				} 
				else{
					// unknown label, nothing to display
					acknowledge(cmd);
					return;
				}

				acknowledge(cmd);
				this.callback.onRequestDisplayText(labelResult);
				break;
			case 35:
				acknowledge(cmd);
				this.callback.onRequestClearDisplay();
				break;
			case 37:
				acknowledge(cmd);
				this.callback.onRequestFinalConfirm();
				break;

			case 48:
				int pinEntryStatus = cmd.getData()[0] & 0xff;
				acknowledge(cmd);
				this.callback
						.onReturnCheckPinResult(pinEntryStatus == 0 ? true
								: false);
				break;
			case 50:
				acknowledge(cmd);
				// no return data
				this.callback
						.onReturnCardEntryMode(CardEntryMode.SWIPE_OR_INSERT);
				break;
			case 53:
				acknowledge(cmd);
				// no return data
				this.callback.onReturnCardEntryMode(CardEntryMode.INSERT);
				break;
			case 67:
				// data format: [1 byte total chunks][1 byte chunk index]
				// [data...][1 byte checksum]
				byte[] respResult = cmd.getData();
				if (respResult.length == 1) {
					acknowledge(cmd);
					this.callback
							.onError(com.bbpos.bluetooth.ErrorCode.COMM_ERROR, "");
					return;
				} else {
					byte[] dataCheck = new byte[respResult.length - 1];
					System.arraycopy(respResult, 0, dataCheck, 0, dataCheck.length);
					int checkSum = Checksum.computeSum(dataCheck);
					if ((respResult[respResult.length - 1] & 0xff) != checkSum) {
						acknowledge(cmd);
						this.callback
								.onError(com.bbpos.bluetooth.ErrorCode.UNKNOWN,
										"");
						return;
					}
				}

				byte[] receivedData = cmd.getData();
				byte[] part = new byte[receivedData.length - 1];
				System.arraycopy(receivedData, 0, part, 0, part.length);
				int totalIndex = part[0] & 0xff;
				int currentIndex = part[1] & 0xff;
				if (currentIndex == 1) {
					// first index
					mStream.reset();
					mExtendResponseCnt = 0;
				}
				String resultStr = null;
				if ((mExtendResponseCnt + 1) != currentIndex) {
					// previous package was not received
					this.callback.sendFlaggedCommand(cmd.getCode());
				} else {
					mStream.write(part, 2, part.length - 2);
					mExtendResponseCnt++;
					acknowledge(cmd);
					if (currentIndex == totalIndex) {
						resultStr = ByteUtil.bytesToHex(mStream.toByteArray());
					}
				}

				if (resultStr != null) {

					String encryptionKeyIdentifier = resultStr.substring(0, 20);
					String encPayload = resultStr.substring(20);
					Hashtable<String, String> encryptResult = new Hashtable<String, String>();
					encryptResult.put("ksn", encryptionKeyIdentifier);
					encryptResult.put("encData", encPayload);
					this.callback.onReturnEncryptDataResult(true, encryptResult);
				} else if (currentIndex == totalIndex) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							ResponseParser.this.callback
									.onError(
											com.bbpos.bluetooth.ErrorCode.UNKNOWN,
											"");
						}
					}).start();
				}
				break;

			case 51:
				String entryResultInfo = null;
				byte resultByte = (byte) cmd.getData()[0];
				if (resultByte == (byte) 0xf8) {
					entryResultInfo = "Pin Entered";
				} else if (resultByte == (byte) 0xff) {
					entryResultInfo = "Pin by-pass";
				} else if (resultByte == (byte) 0xfe) {
					entryResultInfo = "Pin Cancel";
				} else if (resultByte == (byte) 0xfd) {
					entryResultInfo = "Pin entry timeout";
				} else if (resultByte == (byte) 0xfc) {
					entryResultInfo = "Pin incorrect. Please enter again";
				} else {
					this.callback.sendFlaggedCommand(command);
					return;
				}
				PinEntryResult pinResult = PinEntryResult.ENTERED;
				if (entryResultInfo.equals("Pin Entered")) {
					pinResult = PinEntryResult.ENTERED;
				} else if (entryResultInfo.equals("Pin Cancel")) {
					pinResult = PinEntryResult.CANCEL;
				} else if (entryResultInfo.equals("Pin by-pass")) {
					pinResult = PinEntryResult.BYPASS;
				} else if (entryResultInfo.equals("Pin entry timeout")) {
					pinResult = PinEntryResult.TIMEOUT;
				} else if (entryResultInfo
						.equals("Pin incorrect. Please enter again")) {
					pinResult = PinEntryResult.INCORRECT_PIN;
				}

				acknowledge(cmd);
				Hashtable<String, String> pinEntryData = new Hashtable<String, String>();
				this.callback.onReturnPinEntryResult(pinResult, pinEntryData);
				break;

			case 125:
				byte endDataResult = cmd.getData()[0];
				acknowledge(cmd);
				if (endDataResult != 0) {
					this.callback
							.onError(com.bbpos.bluetooth.ErrorCode.COMM_ERROR, "");
				}
				break;

			case -111:
				byte[] dataBuffer = cmd.getData();
				acknowledge(cmd);
				if (dataBuffer != null) {
					final String dataBufferString = ByteUtil
							.bytesToHex(dataBuffer);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ResponseParser.this.callback
									.onReceiveDataFromAudio(dataBufferString);
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ResponseParser.this.callback
									.onReceiveDataFromAudio(null);
						}
					});
				}
				break;

			case -93:
				acknowledge(cmd);
				break;

			case -95:
				acknowledge(cmd);
				List<NamedItem> items = TransactionParams.parseTags(TlvUtils
						.toHexString(cmd.getData()));
				String kernelInfo = TransactionParams.findTag(items,
						"DE").description;
				String dataField = TransactionParams
						.findTag(items, "DF827E").description;

				String errMsgField = TransactionParams.findTag(items,
						"DF827F").description;
				if (kernelInfo == null) {
					this.callback
							.onError(com.bbpos.bluetooth.ErrorCode.UNKNOWN, "");
					return;
				}

				boolean ret;

				try {
					int kernelInt = Integer.parseInt(kernelInfo, 16);
					if (kernelInt == 0) {
						ret = true;
					} else if (kernelInt == 1) {
						ret = false;
					} else {
						this.callback.onError(
								com.bbpos.bluetooth.ErrorCode.UNKNOWN, "");
						return;
					}

					String dataValue = (dataField == null) ? "" : dataField;
					String errMsg = (errMsgField == null) ? "" : new String(
							TlvUtils.fromHexString(errMsgField));
					Hashtable<String, String> ksData = new Hashtable<String, String>();
					if (ret) {// success
						ksData.put("data", dataValue);
					} else {
						ksData.put("errorMessage", errMsg);
					}
					this.callback.onReturnKeyExchangeResult(ret, ksData);
				} catch (Exception e) {
					this.callback.onError(com.bbpos.bluetooth.ErrorCode.UNKNOWN,
							"");
					return;
				}
				break;

			case 87:
				byte[] amountData = cmd.getData();
				byte[] rawCurrencyCode = new byte[2];
				System.arraycopy(amountData, 0, rawCurrencyCode, 0,
						rawCurrencyCode.length);
				String currencyCode = ByteUtil.bytesToHex(rawCurrencyCode);
				byte[] rawAmount = new byte[6];
				System.arraycopy(amountData, 2, rawAmount, 0, rawAmount.length);
				String amount = ByteUtil.bytesToHex(rawAmount);
				String cashbackAmount = "";

				if (amountData.length >= 14) {
					byte[] rawCashbackAmount = new byte[6];
					System.arraycopy(amountData, 8, rawCashbackAmount, 0,
							rawCashbackAmount.length);
					cashbackAmount = ByteUtil.bytesToHex(rawCashbackAmount);
				}

				int fractionDigits = (Integer) WisePadController.commandLengthTable
						.get(currencyCode);
				amount = amount.substring(0, amount.length() - fractionDigits)
						+ "."
						+ amount.substring(amount.length() - fractionDigits);
				while (amount.startsWith("0")) {
					amount = amount.substring(1);
				}
				if (!cashbackAmount.equals("")) {
					cashbackAmount = cashbackAmount.substring(0,
							cashbackAmount.length() - fractionDigits)
							+ "."
							+ cashbackAmount.substring(cashbackAmount.length()
									- fractionDigits);

					while (cashbackAmount.startsWith("0")) {
						cashbackAmount = cashbackAmount.substring(1);
					}
				}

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
					cashbackAmount = cashbackAmount.substring(0,
							cashbackAmount.length() - 1);
				}

				Hashtable<String, String> amountResults = new Hashtable<String, String>();
				amountResults.put("amount", amount);
				amountResults.put("cashbackAmount", cashbackAmount);
				amountResults.put("currencyCode", currencyCode);

				acknowledge(cmd);
				this.callback.onReturnAmount(amountResults);
				break;

			case 95:
				// ignored
				break;

			case 89:
				int indexOfPages = cmd.getData()[0] & 0xff;
				boolean printDataEnd = cmd.getData()[1] == 0x01 ? true : false;

				acknowledge(cmd);
				this.callback.onRequestPrintData(indexOfPages - 1, printDataEnd);
				break;

			case 91:

				acknowledge(cmd);
				this.callback.onPrintDataEnd();
				break;

			case 71:
				byte updateResult = cmd.getData()[0];

				acknowledge(cmd);
				if (updateResult == 0) {
					this.callback
							.onReturnUpdateTerminalSettingResult(TlvResult.SUCCESS);

				} else if (updateResult == 1) {
					this.callback
							.onReturnUpdateTerminalSettingResult(TlvResult.TAG_NOT_FOUND);

				} else if (updateResult == 2) {
					this.callback
							.onReturnUpdateTerminalSettingResult(TlvResult.LENGTH_INCORRECT);

				} else if (updateResult == 3) {
					this.callback
							.onReturnUpdateTerminalSettingResult(TlvResult.TLV_INCORRECT);

				} else if (updateResult == 4) {
					this.callback
							.onReturnUpdateTerminalSettingResult(TlvResult.BOOTLOADER_NOT_SUPPORT);

				} else {
					this.callback
							.onError(com.bbpos.bluetooth.ErrorCode.UNKNOWN, "");
				}
				break;

			case 73:
				byte readTerminalSettingResult = cmd.getData()[0];
				if (readTerminalSettingResult == 0) {
					byte[] tlvData = new byte[cmd.getData().length - 1];
					System.arraycopy(cmd.getData(), 1, tlvData, 0,
							tlvData.length);
					String tlvDataString = ByteUtil.bytesToHex(tlvData);

					acknowledge(cmd);
					this.callback
							.onReturnReadTerminalSettingResult(
									TlvResult.SUCCESS, tlvDataString);

				} else if (readTerminalSettingResult == 1) {
					acknowledge(cmd);
					this.callback
							.onReturnReadTerminalSettingResult(
									TlvResult.TAG_NOT_FOUND, "");

				} else if (readTerminalSettingResult == 2) {
					acknowledge(cmd);
					this.callback
							.onReturnReadTerminalSettingResult(
									TlvResult.TLV_INCORRECT, "");

				} else if (readTerminalSettingResult == 3) {
					acknowledge(cmd);
					this.callback.onReturnReadTerminalSettingResult(
							TlvResult.BOOTLOADER_NOT_SUPPORT, "");

				} else {
					acknowledge(cmd);
					this.callback
							.onError(com.bbpos.bluetooth.ErrorCode.UNKNOWN, "");
				}
				break;

			case 45:
				String getICCTagsRespString;
				byte[] rawEmvCardData = cmd.getData();
				if (rawEmvCardData == null || rawEmvCardData.length == 0) {
					acknowledge(cmd);
					this.callback.onReturnEmvCardDataResult(false, "");
				} else {
					if ((getICCTagsRespString = readChunkedString(cmd)) != null) {
						this.callback.onReturnEmvCardDataResult(true,
								getICCTagsRespString);
					}
				}
				break;
			case 77:
				String batchDataSendRespString;
				if ((batchDataSendRespString = readChunkedString(cmd)) != null) {
					this.callback.onReturnBatchData(batchDataSendRespString);
				}
				break;
			case -107:
				String emvOnlineTransResultString;
				if ((emvOnlineTransResultString = readChunkedString(cmd)) != null) {
					this.callback.onRequestOnlineProcess(emvOnlineTransResultString);
				}
				break;
			case -105:
				String emvOnlineTransAdviceString;
				if ((emvOnlineTransAdviceString = readChunkedString(cmd)) != null) {
					this.callback.onRequestOnlineProcess(emvOnlineTransAdviceString);
				}
				break;
			case -109:
				String emvOnlineTransAdviceResultString;
				if ((emvOnlineTransAdviceResultString = readChunkedString(cmd)) != null) {
					this.callback.onReturnBatchData(emvOnlineTransAdviceResultString);
				}
				break;
			case 111:
				String listCAPKData;
				if ((listCAPKData = readChunkedText(cmd)) != null) {
					List<NamedItem> tags = TransactionParams.parseTags(listCAPKData);
					List<TransactionParams> capks = parseCardInfoList(tags);
					this.callback.onReturnCapkList(capks);
				}
				break;
				
			case 101:
				String CAPKData;
				if ((CAPKData = readChunkedText(cmd)) != null) {
					List<NamedItem> tags = TransactionParams.parseTags(CAPKData);
					List<TransactionParams> capks = parseCardInfoList(tags);
					if (capks.size() > 0) {
						this.callback.onReturnCapkDetail(capks.get(0));
					} else {
						this.callback.onReturnCapkDetail(null);
					}
				}
				break;
				
			case 103:
				String capkLocData;
				if (cmd.getData() == null || cmd.getData().length == 0) {
					acknowledge(cmd);
					this.callback.onReturnCapkLocation("");
				} else {
					capkLocData = ByteUtil.bytesToHex(cmd.getData());
					List<NamedItem> tags = TransactionParams.parseTags(capkLocData);
					String location = TransactionParams.findTag(tags, "DF824A").description;
					if (location == null) {
						acknowledge(cmd);
						this.callback.onReturnCapkLocation("");
					} else {
						acknowledge(cmd);
						this.callback.onReturnCapkLocation(location);
					}
				}
				break;
			case 105:
				acknowledge(cmd);
				byte updateCapkResult = cmd.getData()[0];
				if (updateCapkResult == 0) {
					this.callback.onReturnUpdateCapkResult(true);
				} else {
					this.callback.onReturnUpdateCapkResult(false);
				}
				break;
			case 107:
				String reportList;
				if ((reportList = readChunkedText(cmd)) != null) {
					List<NamedItem> tags = TransactionParams.parseTags(reportList);
					Hashtable<String, String> results = parseTagPairs(tags);
					this.callback.onReturnEmvReportList(results);
				}
				break;
			case 109:
				String report;
				if ((report = readChunkedText(cmd)) != null) {
					this.callback.onReturnEmvReport(report);
				}
				break;
			case 69:
				byte[] idPinRaw = cmd.getData();		
				String idPinBlock = "";
				if(idPinRaw != null && idPinRaw.length > 0){
					idPinBlock = ByteUtil.bytesToHex(idPinRaw);
				}
				acknowledge(cmd);
				this.callback.onRequestVerifyId(idPinBlock);
				break;
			case 39:
				byte[] contactIccOpenData = cmd.getData();
				if (contactIccOpenData == null || contactIccOpenData.length == 0) {
					acknowledge(cmd);
					this.callback.onReturnPowerOnIccResult(false, "", "", 0);
				} else {
					byte[] iccNumDataCheck = new byte[contactIccOpenData.length - 1];
					System.arraycopy(contactIccOpenData, 0, iccNumDataCheck, 0,
							iccNumDataCheck.length);
					int checkSum = Checksum.computeSum(iccNumDataCheck);
					if ((contactIccOpenData[contactIccOpenData.length - 1] & 0xff) == checkSum) {
						byte[] icc = new byte[10];
						System.arraycopy(contactIccOpenData, 0, icc, 0, icc.length);
						int status = (int) (((contactIccOpenData[10] & 0xff) << 8) | (contactIccOpenData[11] & 0xff));
						byte[] apduResp = new byte[contactIccOpenData.length - 13];
						System.arraycopy(contactIccOpenData, 12, apduResp, 0, apduResp.length);
						acknowledge(cmd);
						this.callback.onReturnPowerOnIccResult(true, ByteUtil.bytesToHex(icc), ByteUtil.bytesToHex(apduResp), status);
					} else {
						acknowledge(cmd);
						this.callback.onError(ErrorCode.UNKNOWN, "");
					}
				}
				break;
			case 41:
				byte closeIccResult = cmd.getData()[0];
				acknowledge(cmd);
				if (closeIccResult == 0) {
					this.callback.onReturnPowerOffIccResult(true);
				} else {
					this.callback.onReturnPowerOffIccResult(false);
				}
				break;
			case 121:
				String iccData;
				if (cmd.getData() == null || cmd.getData().length == 0) {
					acknowledge(cmd);
					this.callback.onReturnApduResult(false, "", 0);
				} else if ((iccData = readChunkedString(cmd)) != null) {
					byte[] iccDataRaw = ByteUtil.hexToBytes(iccData);
					byte[] iccDataCheck = new byte[iccDataRaw.length - 1];
					System.arraycopy(iccDataRaw, 0, iccDataCheck, 0, iccDataCheck.length);
					int checkSum = Checksum.computeSum(iccDataCheck);
					if ((iccDataRaw[iccDataRaw.length - 1] & 0xff) == checkSum) {
						int status = (int) (((iccDataRaw[0] & 0xff) << 8) | (iccDataRaw[1] & 0xff));
						byte[] apduResp = new byte[iccDataRaw.length - 3];
						System.arraycopy(iccDataRaw, 2, apduResp, 0, apduResp.length);
						this.callback.onReturnApduResult(true, ByteUtil.bytesToHex(apduResp), status);
					} else {
						this.callback.onError(ErrorCode.UNKNOWN, "");
					}
				}
				break;
				
			case 81:
				byte[] getVersionRawData = cmd.getData();
				byte[] getVersionData = new byte[2];
				if (getVersionRawData.length >= 8) {
					System.arraycopy(getVersionRawData, 6, getVersionData, 0, getVersionData.length);
				} else {
					System.arraycopy(getVersionRawData, 0, getVersionData, 0, getVersionData.length);
				}
				WisePadController.supportedTags = getVersionData;
				acknowledge(cmd);
				
				if(this.callback.getCurrentMode() == ConnectionType.BLUETOOTH_2){
					this.callback.onBtV2Connected(BluetoothConnection.lastDevice);
				}
				else if(this.callback.getCurrentMode() == ConnectionType.BLUETOOTH_4){
					this.callback.onBtV4Connected(BluetoothConnection.lastDevice);
				}
				
				break;

			case 83:
				List<NamedItem> items2 = TransactionParams.parseTags(TlvUtils
						.toHexString(cmd.getData()));
				NamedItem encRandomNumberWithKcv = TransactionParams.findTag(
						items2, "DF826F");
				String encRandomNumber = encRandomNumberWithKcv.description
						.substring(0, encRandomNumberWithKcv.description
								.length() - 6);
				String randomNumber = TripleDesUtil.decryptHexStrings(
						encRandomNumber, TripleDesUtil
								.toDoubleLengthKey(this.callback.getDeviceId()));

				String Kcv = TripleDesUtil.encryptHexStrings("70BB5FCDE822CCD6",
						TripleDesUtil.toDoubleLengthKey(randomNumber));
				
				// the session token is [random number xor vendor key]
				// encrypted with the key derived from the device id
				String sessionTokenVar = "VENDOR_KEY_PLACEHOLDER";
				String maskedRandomNumber = TlvUtils.xorHex(randomNumber, sessionTokenVar);
				
				String sessionToken = TripleDesUtil.encryptHexStrings(
						maskedRandomNumber, TripleDesUtil
								.toDoubleLengthKey(this.callback.getDeviceId()));
				
				acknowledge(cmd);
				
				new StringBuilder("encRandomNumberWithKcv : ").append(encRandomNumberWithKcv.description)
						.append(", decryptedRandom : ").append(randomNumber).append(", calculatedKcv : ")
						.append(Kcv).append(", sessionToken : ").append(sessionToken).toString();
				WisePadController.doNothing();
				
				if (Kcv.substring(0, 6).equalsIgnoreCase(
						encRandomNumberWithKcv.description.substring(16, 22))) {
					this.callback.setSessionKey(sessionToken);
					this.callback.onSessionInitialized();
				} else {
					this.callback.onSessionError(
							com.bbpos.bluetooth.SessionError.SessionError_InvalidVendorToken, "");
				}
				break;

			default:
				byte[] wp50formatId = cmd.getData();
				if (wp50formatId[0] == (byte) 0x50 && wp50formatId[1] == (byte) 0x01) {
					byte[] wp50formatIdCheckSum = new byte[wp50formatId.length - 1];
					System.arraycopy(wp50formatId, 0, wp50formatIdCheckSum, 0,
							wp50formatIdCheckSum.length);
					int checkSum = Checksum
							.compute(wp50formatIdCheckSum);
					if (checkSum == wp50formatId[wp50formatIdCheckSum.length]) {
						this.callback.disposeConnection();
					} else {
						this.callback.onError(
								com.bbpos.bluetooth.ErrorCode.CRC_ERROR, "");
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.callback.sendFlaggedCommand(command);
		}
	}

	private List<TransactionParams> parseCardInfoList(
			List<NamedItem> items) {
		List<TransactionParams> capks = new ArrayList<TransactionParams>();
		for (int i = 0; i < items.size(); i++) {
			NamedItem item = items.get(i);
			if (item.label.equalsIgnoreCase("FF8242")) {
				List<NamedItem> capkDetail = item.items;
				TransactionParams tp = new TransactionParams();

				String rid = "";
				String capkIndex = "";
				String modulus = "";
				String exponent = "";
				String expiryDate = "";

				for (int j = 0; j < capkDetail.size(); j++) {
					NamedItem capk = capkDetail.get(j);
					if (capk.label.equalsIgnoreCase("DF824A")) {
						rid = capk.description;
					} else if (capk.label.equalsIgnoreCase("DF824B")) {
						capkIndex = capk.description;
					} else if (capk.label.equalsIgnoreCase("DF824D")) {
						tp.schemeId = capk.description;
						if (tp.schemeId.length() > 2) {
							tp.schemeId = tp.schemeId.substring(0, 2);
						}
					} else if (capk.label.equalsIgnoreCase("DF824E")) {
						modulus = capk.description;
					} else if (capk.label.equalsIgnoreCase("DF824F")) {
						exponent = capk.description;
					} else if (capk.label.equalsIgnoreCase("DF8250")) {
						expiryDate = capk.description;
					} else if (capk.label.equalsIgnoreCase("9F22")) {
						tp.capkIndex = capk.description;
						if (tp.capkIndex.length() > 2) {
							tp.capkIndex = tp.capkIndex.substring(tp.capkIndex.length() - 2, tp.capkIndex.length());
						}
					}
				}
				capks.add(tp);
			} else if(item.label.equalsIgnoreCase("FF8241")){
				capks.addAll(parseCardInfoList(item.items));
			}
		}
		return capks;
	}

	private static Hashtable<String, String> parseTagPairs(
			List<NamedItem> items) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		for (int i = 0; i < items.size(); i++) {
			NamedItem item = items.get(i);
			if (item.label.equalsIgnoreCase("FF8240")) {
				List<NamedItem> capkDetail = item.items;

				String tag = "";
				String tagValue = "";

				for (int j = 0; j < capkDetail.size(); j++) {
					NamedItem tagpair = capkDetail.get(j);
					if (tagpair.label.equalsIgnoreCase("DF24")) {
						tag = tagpair.description;
					} else if (tagpair.label.equalsIgnoreCase("9F06")) {
						tagValue = tagpair.description;
					}
				}
				result.put(tag, tagValue);

			}
		}
		return result;
	}

	protected final void resetLastTag() {
		this.lastTag = 0;
	}

	protected final byte getLastTag() {
		return this.lastTag;
	}

	private void acknowledge(Command cmd) {
		this.lastTag = cmd.getCode();
		cmd.getData();
		this.callback.sendSimpleCommand(this.lastTag);
	}

	private String readChunkedString(Command cmd) {
		byte[] dataRaw = cmd.getData();
		int existed = dataRaw[0] & 0xff;
		int idx = dataRaw[1] & 0xff;
		if (idx == 1) {
			// first index
			mStream.reset();
			mExtendResponseCnt = 0;
		}

		if ((mExtendResponseCnt + 1) != idx) {
			// previous package was not received
			this.callback.sendFlaggedCommand(cmd.getCode());
			return null;
		} else {
			int dataLen = dataRaw.length - 2;
			mStream.write(dataRaw, 2, dataLen);
			mExtendResponseCnt++;
			acknowledge(cmd);

			if (idx == existed) {
				return ByteUtil.bytesToHex(mStream.toByteArray());
			}
			return null;
		}
	}

	private String readChunkedText(Command cmd) {
		byte[] dataRaw = cmd.getData();
		int existed = dataRaw[0] & 0xff;
		int idx = dataRaw[1] & 0xff;
		if (idx == 1) {
			// first index
			mStream.reset();
			mExtendResponseCnt = 0;
		}

		if ((mExtendResponseCnt + 1) != idx) {
			// previous package was not received
			this.callback.sendFlaggedCommand(cmd.getCode());
			return null;
		} else {
			int dataLen = dataRaw.length - 2;
			mStream.write(dataRaw, 2, dataLen);
			mExtendResponseCnt++;
			acknowledge(cmd);

			if (idx == existed) {
				return ByteUtil.bytesToHex(mStream.toByteArray());
			}
			return null;
		}
	}
}
