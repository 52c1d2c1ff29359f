/*
 * Drives a card reader over one of three links (the audio jack, classic Bluetooth or Bluetooth low
 * energy) through one controller whose state is kept almost entirely in static fields. Each public
 * method first checks newProtocol. When it is set, the request goes to bbDeviceController.
 * Otherwise the method builds a raw CommandPacket, usually starting with commandPrefix, and
 * sendRequest routes it by currentMode to audioChannel or bluetoothController. Short frames are
 * handled in onCommandReceived, full packets pass through sendPacket to responseHandler, and every
 * result reaches the host as a notifier object posted to the shared Handler. A link must be
 * started first with startAudio, startBTv2 or connectBTv4, because every mode-dependent branch
 * tests currentMode.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.app.controller.BBDeviceController;
import com.bbpos.app.controller.BBDeviceController.CheckCardMode;
import com.bbpos.app.controller.BBDeviceController.EmvOption;
import com.bbpos.app.controller.BBDeviceController.EncryptionKeySource;
import com.bbpos.app.controller.BBDeviceController.EncryptionKeyUsage;
import com.bbpos.app.controller.BBDeviceController.EncryptionMethod;
import com.bbpos.app.controller.BBDeviceController.EncryptionPaddingMethod;
import com.bbpos.app.controller.BBDeviceController.TransactionType;
import com.bbpos.controller.DeviceConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Only one instance is ever made, by getInstance. Nearly every field is static, so the link
 * objects, the mode, the pending transaction values and the listener are shared by all callers.
 * The instance mostly serves as the owner handed to the helper objects and notifiers.
 */
public class WisePadController {
	/**
	 * an instance of WisePadController
	 */
	protected static WisePadController instance;

	/**
	 * Runs once, from getInstance. It fills the static context, listener, responseHandler and
	 * bluetoothController and gives HexUtil a back reference. The audio objects are made later, in
	 * startAudio. The mode starts at NONE, so any command sent before a link starts makes
	 * sendRequest report COMM_LINK_UNINITIALIZED.
	 */
	private WisePadController(Context paramContext, WisePadController.WisePadControllerListener paramWisePadControllerListener) {
		context = paramContext;
		listener = paramWisePadControllerListener;
		LogUtil.init();
		HexUtil.controller = this;
		responseHandler = new ResponseHandler(this);
		bluetoothController = new BluetoothLink(paramContext, this);
		currentMode = WisePadController.ConnectionMode.NONE;
	}

	/**
	 * Clears bbDeviceController and, on a classic link, marks bluetoothController as not ready. It
	 * then posts ConnectionStarter to the handler instead of running it inline, so that work runs
	 * only after the current call has returned.
	 */
	protected final void resetInternalController() {
		bbDeviceController = null;
		if (getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_2) {
			bluetoothController.ready = false;
		}
		handler.post(new ConnectionStarter(this));
	}

	/**
	 * Lets other classes of the package set the mode directly. This skips the mode checks that
	 * startAudio, startBTv2 and connectBTv4 make before changing it.
	 */
	protected static void setCurrentMode(WisePadController.ConnectionMode paramConnectionMode) {
		currentMode = paramConnectionMode;
	}

	protected static WisePadController.ConnectionMode getCurrentMode() {
		return currentMode;
	}

	/**
	 * Returns the link's own answer. Callers treat false as busy and report DEVICE_BUSY. With no
	 * link (NONE or SERIAL) it reports COMM_LINK_UNINITIALIZED and returns true, so a caller never
	 * adds a second DEVICE_BUSY error on top of it.
	 */
	protected final boolean sendRequest(Frame paramFrame) {
		// Sending a full command packet ends a reset begun by resetWisePadController and clears
		// ackPending. Short frames leave both flags as they are.
		if ((paramFrame instanceof CommandPacket)) {
			resetting = false;
			ackPending = false;
		}
		if (currentMode == WisePadController.ConnectionMode.AUDIO)
			return audioChannel.send(paramFrame);
		if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4))
			return bluetoothController.sendRequest(paramFrame);
		notifyError(WisePadController.Error.COMM_LINK_UNINITIALIZED);
		return true;
	}

	/**
	 * Sends a short frame carrying the given code with value 0, which onCommandReceived would
	 * count as a success.
	 */
	protected final void sendSimpleCommand(byte paramByte) {
		sendRequest(new ShortFrame(paramByte, (byte) 0));
	}

	/**
	 * Like sendSimpleCommand, but with value -14, one of the two values that onCommandReceived
	 * treats as a ready signal.
	 */
	protected final void sendAltCommand(byte paramByte) {
		sendRequest(new ShortFrame(paramByte, (byte) -14));
	}

	/**
	 * Dispatches a short frame by its value byte. -16 and -14 mark the link ready. -15 is a
	 * failure for the command the link is waiting on. -13 is a timeout, -12 is dropped, and -11
	 * and -10 carry battery warnings; any other value is a success. Code 126 is the
	 * cancelCheckCard command and 92 the amount-input command, so both get their own result
	 * callbacks. Apart from ready frames, -12 frames and unmatched failures, every frame is also
	 * passed to the active link's handleCommand.
	 */
	protected final void onCommandReceived(ShortFrame paramShortFrame) {
		ackPending = false;

		// While a reset is in progress every frame is dropped. ackPending has already been cleared
		// above, so a dropped frame still ends any pending acknowledgement.
		if (resetting) {
			return;
		}

		if ((paramShortFrame.getValue() == -16) || (paramShortFrame.getValue() == -14)) {
			// ackPending stays true until the next frame arrives or a CommandPacket goes out
			// through sendRequest.
			ackPending = true;

			if (currentMode == WisePadController.ConnectionMode.AUDIO) {
				paramShortFrame.getCode();
				audioChannel.onReady();
				return;
			} else if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4)) {
				bluetoothController.onReady();
				return;
			}
		} else if (paramShortFrame.getValue() == -15) {
			// A failure counts only when its code equals the command the audio channel last sent.
			// A failure for any other code falls through with no callback and is not passed to
			// handleCommand.
			if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (audioChannel.getLastCommand() == paramShortFrame.getCode())) {
				if (paramShortFrame.getCode() == 126) {
					notifyCancelCheckCardResult(false);
				} else if (paramShortFrame.getCode() == 92) {
					// Both amount-input calls use command 92, so amountInputEnabled tells which
					// one was made last. enableInputAmount sets it to true and disableInputAmount
					// sets it to false before sending, and that picks the callback.
					if (amountInputEnabled) {
						notifyEnableInputAmountResult(false);
					} else {
						notifyDisableInputAmountResult(false);
					}
				} else {
					notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
				}

				audioChannel.handleCommand(paramShortFrame);
				return;
			} else if (((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4)) && (bluetoothController.getPendingCommand() == paramShortFrame.getCode())) {
				if (paramShortFrame.getCode() == 126) {
					notifyCancelCheckCardResult(false);
				} else if (paramShortFrame.getCode() == 92) {
					if (amountInputEnabled) {
						notifyEnableInputAmountResult(false);
					} else {
						notifyDisableInputAmountResult(false);
					}
				} else if (paramShortFrame.getCode() == BluetoothLink.CONNECTED) {
					if (getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_2) {
						notifyError(BluetoothLink.pendingError);
					} else if (getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_4) {
						notifyBtv4Connected();
					}
				} else {
					notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
				}
				bluetoothController.handleCommand(paramShortFrame);
				return;
			}
		} else if (paramShortFrame.getValue() == -13) {
			// TIMEOUT is reported whatever the frame's code is, and the link still receives the
			// frame afterwards.
			notifyError(WisePadController.Error.TIMEOUT);
			if (currentMode == WisePadController.ConnectionMode.AUDIO) {
				audioChannel.handleCommand(paramShortFrame);
				return;
			} else if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4)) {
				bluetoothController.handleCommand(paramShortFrame);
				return;
			}
		} else if (paramShortFrame.getValue() != -12) {
			if (paramShortFrame.getValue() == -11) {
				// A -11 frame first reports success for a cancel-check-card or amount-input code,
				// exactly as the plain success branch below does, and then posts a LOW battery
				// warning.
				if (paramShortFrame.getCode() == 126) {
					notifyCancelCheckCardResult(true);
				} else if (paramShortFrame.getCode() == 92) {
					if (amountInputEnabled) {
						notifyEnableInputAmountResult(true);
					} else {
						notifyDisableInputAmountResult(true);
					}
				}
				notifyBatteryStatus(WisePadController.BatteryStatus.LOW);
				if (currentMode == WisePadController.ConnectionMode.AUDIO) {
					audioChannel.handleCommand(paramShortFrame);
					return;
				} else if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4)) {
					bluetoothController.handleCommand(paramShortFrame);
					return;
				}
			} else if (paramShortFrame.getValue() == -10) {
				// -10 posts only CRITICALLY_LOW. Unlike -11, it sends no success result for code
				// 126 or 92.
				notifyBatteryStatus(WisePadController.BatteryStatus.CRITICALLY_LOW);
				if (currentMode == WisePadController.ConnectionMode.AUDIO) {
					audioChannel.handleCommand(paramShortFrame);
					return;
				} else if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4)) {
					bluetoothController.handleCommand(paramShortFrame);
					return;
				}
			} else {
				// Any other value, 0 included, is a success for the frame's code. Codes other than
				// 126 and 92 reach only the link.
				if (paramShortFrame.getCode() == 126) {
					notifyCancelCheckCardResult(true);
				} else if (paramShortFrame.getCode() == 92) {
					if (amountInputEnabled) {
						notifyEnableInputAmountResult(true);
					} else {
						notifyDisableInputAmountResult(true);
					}
				}
				if (currentMode == WisePadController.ConnectionMode.AUDIO) {
					audioChannel.handleCommand(paramShortFrame);
					return;
				} else if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4))
					bluetoothController.handleCommand(paramShortFrame);
			}
		}
	}

	/**
	 * Clears the values stored by setAmount, so a later requestSetAmount has to ask the host
	 * again. currencyCharacters and setAmountPending are left as they are.
	 */
	protected static void resetTransactionState() {
		amountText = "0";
		cashbackText = "0";
		transactionType = null;
		currencyCode = "";
	}

	/**
	 * Builds the old-protocol set-amount payload from the static fields that setAmount stored,
	 * then clears them. Each amount becomes 12 decimal digits, split as 12-decimalPlaces integer digits and decimalPlaces
	 * fraction digits, and hexToBytes packs that into 6 bytes. For example, with decimalPlaces = 2 the amount
	 * "12.5" becomes "0000000012" + "50" = "000000001250", which is 6 bytes. After the two amounts
	 * come the 2 currency bytes and one transaction-type code byte.
	 */
	private void sendSetAmountCommand() {
		String amount = amountText;
		String cashback = cashbackText;
		String currency = currencyCode;
		WisePadController.TransactionType type = transactionType;

		// setAmount stores a currency only if decimalPlacesByCurrency holds it, and
		// transactionType is set and cleared together with currencyCode. On every path that
		// reaches here the lookup therefore hits, and the default of 2 is not used.
		int decimalPlaces = 2;

		if (decimalPlacesByCurrency.containsKey(currency)) {
			decimalPlaces = decimalPlacesByCurrency.get(currency).intValue();
		}

		String amountInteger;
		// Splits on the first dot. With no dot, the whole string is the integer part and the
		// fraction is empty, so "7" with decimalPlaces = 2 becomes "0000000007" + "00".
		int amountDot = amount.indexOf(".");

		if (amountDot != -1) {
			amountInteger = amount.substring(0, amountDot);
			amount = amount.substring(amountDot + 1);
		} else {
			amountInteger = amount;
			amount = "";
		}

		// Pads on the left only. The regex in setAmount caps the integer part at 12-decimalPlaces digits, so
		// this loop never has to shorten it.
		while (amountInteger.length() < 12 - decimalPlaces) {
			amountInteger = "0" + amountInteger;
		}

		// Pads the fraction on the right, so "1.5" with decimalPlaces = 2 gives fraction "50", which is 150
		// minor units and not 105.
		while (amount.length() < decimalPlaces) {
			amount = amount + "0";
		}

		byte[] amountBytes = HexUtil.hexToBytes(amountInteger + amount);
		String cashbackInteger;

		// Cashback goes through the same split and padding. With decimalPlaces = 2, "0" becomes
		// ten zeros plus "00", which packs into 6 zero bytes.
		int cashbackDot = cashback.indexOf(".");

		if (cashbackDot != -1) {
			cashbackInteger = cashback.substring(0, cashbackDot);
			cashback = cashback.substring(cashbackDot + 1);
		} else {
			cashbackInteger = cashback;
			cashback = "";
		}

		while (cashbackInteger.length() < 12 - decimalPlaces) {
			cashbackInteger = "0" + cashbackInteger;
		}

		while (cashback.length() < decimalPlaces) {
			cashback = cashback + "0";
		}

		byte[] cashbackBytes = HexUtil.hexToBytes(cashbackInteger + cashback);
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		// setAmount has already padded the currency to four hex digits and checked it, so this
		// gives exactly 2 bytes.
		byte[] currencyBytes = HexUtil.hexToBytes(currency);

		// Every type writes 6 amount bytes, 6 cashback bytes, the 2 currency bytes and one type
		// code, 15 bytes in all. The codes are GOODS 4, SERVICES 8, CASHBACK 2, INQUIRY 6,
		// TRANSFER 16, PAYMENT 18 and REFUND 20.
		if (type == WisePadController.TransactionType.GOODS) {
			localByteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
			localByteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(4);
		} else if (type == WisePadController.TransactionType.SERVICES) {
			localByteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
			localByteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(8);
		} else if (type == WisePadController.TransactionType.CASHBACK) {
			localByteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
			localByteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(2);
		} else if (type == WisePadController.TransactionType.INQUIRY) {
			// An inquiry sends zeros for both amounts, whatever setAmount stored. setAmount also
			// puts no amount rule on INQUIRY.
			localByteArrayOutputStream.write(new byte[6], 0, 6);
			localByteArrayOutputStream.write(new byte[6], 0, 6);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(6);
		} else if (type == WisePadController.TransactionType.TRANSFER) {
			localByteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
			localByteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(16);
		} else if (type == WisePadController.TransactionType.PAYMENT) {
			localByteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
			localByteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(18);
		} else if (type == WisePadController.TransactionType.REFUND) {
			localByteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
			localByteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(20);
		}

		// The display block follows only when sendCurrencyCharacters is true and setAmount was
		// given characters. It holds the decimal places, the glyph count (1 to 3, checked in
		// setAmount) and then each glyph's bitmap from GlyphTable.
		if ((sendCurrencyCharacters) && (currencyCharacters != null)) {
			localByteArrayOutputStream.write((byte) decimalPlaces);
			localByteArrayOutputStream.write((byte) currencyCharacters.length);
			for (int m = 0; m < currencyCharacters.length; m++) {
				byte[] glyph = GlyphTable.glyphs.get(currencyCharacters[m]);
				localByteArrayOutputStream.write(glyph, 0, glyph.length);
			}

		}

		// Command 4 is also the one cancelSetAmount sends, with a single byte in place of this
		// payload. The pending flag and the stored values are cleared whatever sendRequest
		// returned.
		sendRequest(new CommandPacket((byte) 4, localByteArrayOutputStream.toByteArray()));
		setAmountPending = false;
		resetTransactionState();
	}

	/**
	 * Each call sends one slice of printerData of at most 250 bytes. For 600 bytes,
	 * printerBlockCount is 3 and the slices are 250, 250 and 100 bytes. They carry indexes 1, 2
	 * and 3, because the index is advanced before it is written. This method does not loop, so
	 * each later slice needs another call.
	 */
	protected final void sendNextPrinterBlock() {
		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		if (printerData == null) {
			notifyError(WisePadController.Error.UNKNOWN);
			return;
		}

		// A call past the last block reports UNKNOWN. So does a call before sendPrinterData:
		// printerData starts as null, and that test comes first.
		if (printerBlockIndex >= printerBlockCount) {
			notifyError(WisePadController.Error.UNKNOWN);
			return;
		}

		byte[] block = new byte[Math.min(250, printerData.length - printerBlockIndex * 250)];
		System.arraycopy(printerData, printerBlockIndex * 250, block, 0, block.length);
		printerBlockIndex = (1 + printerBlockIndex);
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		// The header is commandPrefix, the block count and the 1-based block index, each written
		// as one byte. ByteArrayOutputStream.write(int) keeps only the low 8 bits of each.
		localByteArrayOutputStream.write(commandPrefix);
		localByteArrayOutputStream.write(printerBlockCount);
		localByteArrayOutputStream.write(printerBlockIndex);
		localByteArrayOutputStream.write(block, 0, block.length);
		responseHandler.resetLastCommand();
		// The block is written on a new thread, so this method returns before it goes out.
		// resetLastCommand runs before that thread starts.
		new Thread(new SendTask(this, localByteArrayOutputStream)).start();
	}

	/**
	 * Sends one slice of dataToEncrypt: 80 bytes on a low-energy link and 240 on other links, with
	 * the last slice holding whatever remains. With 100 bytes on BLUETOOTH_4, index 0 sends 80
	 * bytes, index 1 sends 20, and index 2 computes -60 and returns without sending.
	 * encryptBlockIndex is not advanced here, and the slice goes out on a new thread through
	 * PacketSender.
	 */
	protected final void sendNextEncryptBlock() {
		int sliceSize;

		if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			sliceSize = 80;
		} else {
			sliceSize = 240;
		}

		int sliceLength;
		if (encryptBlockIndex * sliceSize + sliceSize > dataToEncrypt.length)
			sliceLength = dataToEncrypt.length - encryptBlockIndex * sliceSize;
		else {
			sliceLength = sliceSize;
		}
		if (sliceLength <= 0) {
			return;
		}
		byte[] slice = new byte[sliceLength];
		System.arraycopy(dataToEncrypt, encryptBlockIndex * sliceSize, slice, 0, slice.length);
		responseHandler.resetLastCommand();
		new Thread(new PacketSender(this, sliceSize, slice, sliceLength)).start();
	}

	/**
	 * Passes a packet to responseHandler. If the packet's command differs from responseHandler's
	 * last command, or the packet has no payload, the audio channel is reset or the Bluetooth link
	 * cancelled first. A repeat of the last command that carries data passes straight through.
	 * Nothing is dispatched while resetting is set.
	 */
	protected static void sendPacket(CommandPacket paramCommandPacket) {
		if (resetting) {
			return;
		}

		if ((responseHandler.getLastCommand() != paramCommandPacket.getCommand()) || (paramCommandPacket.getLength() == 0)) {
			if (currentMode == WisePadController.ConnectionMode.AUDIO) {
				audioChannel.reset();
			} else if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4))
				bluetoothController.cancel();
		}
		responseHandler.dispatch(paramCommandPacket);
	}

	/**
	 * Compares the two arrays byte by byte as unsigned values and returns 1 or -1 at the first
	 * difference, or 0 if none is found. A null first array gives -1, so an unknown firmware
	 * counts as older. Only the first array's length is walked, so the second must be at least as
	 * long. For {3, 40} against {3, 33} the first bytes tie and 40 > 33 gives 1. For {3, -1}, the
	 * -1 reads as 255 and is also greater.
	 */
	private static int compareBytes(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
		if (paramArrayOfByte1 == null) {
			return -1;
		}
		for (int i = 0; i < paramArrayOfByte1.length; i++) {
			if ((paramArrayOfByte1[i] & 0xFF) > (paramArrayOfByte2[i] & 0xFF))
				return 1;
			if ((paramArrayOfByte1[i] & 0xFF) < (paramArrayOfByte2[i] & 0xFF)) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Every notify method posts a notifier to the static handler instead of calling the listener
	 * directly. Host callbacks therefore run on the Looper of the thread that loaded this class,
	 * in the order they were posted.
	 */
	protected final void notifyBtv2Detected() {
		handler.post(new BTv2DetectedNotifier(this));
	}

	protected final void notifyBtv2DeviceList(List<BluetoothDevice> paramList) {
		handler.post(new BTv2DeviceListNotifier(this, paramList));
	}

	/**
	 * The connected device is passed to the notifier as given.
	 */
	protected final void notifyBtv2Connected(BluetoothDevice paramBluetoothDevice) {
		handler.post(new BTv2ConnectedNotifier(this, paramBluetoothDevice));
	}

	/**
	 * A classic-link disconnect resets the session. It calls the OTA controller's
	 * internalFunction1 and swallows any Throwable, so the notice is still posted. newProtocol
	 * returns to false, so public methods go back to raw packets. The mode returns to NONE and the
	 * stored set-amount values are cleared.
	 */
	protected final void notifyBtv2Disconnected() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable localThrowable) {

		}
		newProtocol = false;
		currentMode = WisePadController.ConnectionMode.NONE;
		resetTransactionState();
		handler.post(new BTv2DisconnectedNotifier(this));
	}

	protected final void notifyBtv2ScanTimeout() {
		handler.post(new BTv2ScanTimeoutNotifier(this));
	}

	protected final void notifyBtv4DeviceList(List<BluetoothDevice> paramList) {
		handler.post(new BTv4DeviceListNotifier(this, paramList));
	}

	/**
	 * The low-energy connected notice carries no device, unlike the classic one.
	 */
	protected final void notifyBtv4Connected() {
		handler.post(new BTv4ConnectedNotifier(this));
	}

	/**
	 * Performs the same session reset as notifyBtv2Disconnected, for a low-energy link.
	 */
	protected final void notifyBtv4Disconnected() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable localThrowable) {

		}
		newProtocol = false;
		currentMode = WisePadController.ConnectionMode.NONE;
		resetTransactionState();
		handler.post(new BTv4DisconnectedNotifier(this));
	}

	protected final void notifyBtv4ScanTimeout() {
		handler.post(new BTv4ScanTimeoutNotifier(this));
	}

	protected final void notifyDeviceReady() {
		handler.post(new DeviceReadyNotifier(this));
	}

	protected final void notifyDeviceDisconnected() {
		handler.post(new DeviceDisconnectedNotifier(this));
	}

	protected final void notifyCheckCardResult(WisePadController.CheckCardResult param) {
		// No decoded data is sent: the table handed to CheckCardResultNotifier is null.
		notifyCheckCardResultData(param, null);
	}

	protected final void notifyCheckCardResultData(WisePadController.CheckCardResult paramCheckCardResult, Hashtable<String, String> paramHashtable) {
		handler.post(new CheckCardResultNotifier(this, paramCheckCardResult, paramHashtable));
	}

	protected final void notifyCancelCheckCardResult(boolean paramBoolean) {
		handler.post(new CancelCheckCardNotifier(this, paramBoolean));
	}

	protected final void notifyStartEmvResult(WisePadController.StartEmvResult paramStartEmvResult) {
		// The text defaults to an empty string, not null.
		notifyStartEmvResultText(paramStartEmvResult, "");
	}

	protected final void notifyStartEmvResultText(WisePadController.StartEmvResult paramStartEmvResult, String paramString) {
		handler.post(new StartEmvResultNotifier(this, paramStartEmvResult, paramString));
	}

	protected final void notifyDeviceInfo(Hashtable<String, String> paramHashtable) {
		// useBbDeviceOta decides where the device information goes. After internalFunction4 it
		// goes to the OTA controller, with an isNewProtocol entry of "true" or "false" put into
		// the caller's own table. After getDeviceInfo it goes to the host. Any failure on the OTA
		// path becomes an UNKNOWN error, and nothing reaches the host.
		if (useBbDeviceOta) {
			try {
				paramHashtable.put("isNewProtocol", "" + newProtocol);
				BBDeviceOTAController.getInstance(null, null).internalFunction2(paramHashtable);
			} catch (Throwable localThrowable) {
				notifyError(WisePadController.Error.UNKNOWN);
			}
			return;
		}
		handler.post(new DeviceInfoNotifier(this, paramHashtable));
	}

	protected final void notifyEmvTransactionLog(String[] paramArrayOfString) {
		handler.post(new EmvTransactionLogNotifier(this, paramArrayOfString));
	}

	protected final void notifyEmvLoadLog(String[] paramArrayOfString) {
		handler.post(new EmvLoadLogNotifier(this, paramArrayOfString));
	}

	protected final void notifyTransactionResult(WisePadController.TransactionResult paramTransactionResult, Hashtable<String, String> paramHashtable) {
		handler.post(new TransactionResultNotifier(this, paramTransactionResult, paramHashtable));
	}

	protected final void notifyBatchData(String paramString) {
		// The batch text is passed to LogUtil.log as well as posted.
		LogUtil.log("onReturnBatchData: " + paramString);
		handler.post(new BatchDataNotifier(this, paramString));
	}

	protected final void notifyReversalData(String paramString) {
		LogUtil.log("onReturnReversalData: " + paramString);
		handler.post(new ReversalDataNotifier(this, paramString));
	}

	protected final void notifyAmountConfirmResult(boolean paramBoolean) {
		handler.post(new AmountConfirmNotifier(this, paramBoolean));
	}

	protected final void notifyPinEntryResult(WisePadController.PinEntryResult paramPinEntryResult, Hashtable<String, String> paramHashtable) {
		handler.post(new PinEntryResultNotifier(this, paramPinEntryResult, paramHashtable));
	}

	protected final void notifyPhoneEntryResult(WisePadController.PhoneEntryResult paramPhoneEntryResult, String paramString) {
		handler.post(new PhoneNumberNotifier(this, paramPhoneEntryResult, paramString));
	}

	protected final void notifyEmvCardBalance(boolean paramBoolean, String paramString) {
		handler.post(new EmvCardBalanceNotifier(this, paramBoolean, paramString));
	}

	protected final void notifyEmvCardData(boolean paramBoolean, String paramString) {
		// emvCardNumberMode keeps its last value. After one successful getEmvCardNumber, every
		// later card-data reply goes to MaskedCardNumberNotifier until a getEmvCardData send
		// succeeds.
		if (!emvCardNumberMode) {
			handler.post(new EmvCardDataNotifier(this, paramBoolean, paramString));
			return;
		}
		handler.post(new MaskedCardNumberNotifier(this, paramBoolean, paramString));
	}

	protected final void notifyEmvCardNumber(String paramString) {
		handler.post(new CardNumberNotifier(this, paramString));
	}

	protected final void notifyMagStripeCardNumber(WisePadController.CheckCardResult paramCheckCardResult, String paramString) {
		handler.post(new MagStripeCardNumberNotifier(this, paramCheckCardResult, paramString));
	}

	protected final void notifyEncryptDataResult(boolean paramBoolean, Hashtable<String, String> paramHashtable) {
		handler.post(new EncryptDataNotifier(this, paramBoolean, paramHashtable));
	}

	protected final void notifyInjectSessionKeyResult(boolean paramBoolean) {
		handler.post(new InjectSessionKeyNotifier(this, paramBoolean));
	}

	protected final void notifyViposBatchExchangeApduResult(Hashtable<Integer, String> paramHashtable) {
		handler.post(new ViposBatchExchangeApduNotifier(this, paramHashtable));
	}

	protected final void notifyViposExchangeApduResult(String paramString) {
		handler.post(new ViposExchangeApduNotifier(this, paramString));
	}

	protected final void notifyPrinterResult(WisePadController.PrinterResult paramPrinterResult) {
		handler.post(new PrinterResultNotifier(this, paramPrinterResult));
	}

	protected final void notifyAmount(Hashtable<String, String> paramHashtable) {
		handler.post(new AmountNotifier(this, paramHashtable));
	}

	protected final void notifyTerminalSetting(WisePadController.TerminalSettingStatus paramTerminalSettingStatus) {
		handler.post(new UpdateTerminalSettingNotifier(this, paramTerminalSettingStatus));
	}

	protected final void notifyTerminalSettingText(WisePadController.TerminalSettingStatus paramTerminalSettingStatus, String paramString) {
		handler.post(new ReadTerminalSettingNotifier(this, paramTerminalSettingStatus, paramString));
	}

	protected final void notifyEnableInputAmountResult(boolean paramBoolean) {
		handler.post(new EnableInputAmountNotifier(this, paramBoolean));
	}

	protected final void notifyDisableInputAmountResult(boolean paramBoolean) {
		handler.post(new DisableInputAmountNotifier(this, paramBoolean));
	}

	protected final void notifyPrinterOperationEnd() {
		handler.post(new PrinterOperationEndNotifier(this));
	}

	protected final void requestSetAmount() {
		// If setAmount has already stored a transaction, the payload is sent at once. Otherwise
		// setAmountPending is raised and the host is asked through RequestSetAmountNotifier, and
		// setAmount, seeing the flag, then sends the payload itself instead of command 124.
		if (transactionType != null) {
			sendSetAmountCommand();
		} else {
			setAmountPending = true;
			handler.post(new RequestSetAmountNotifier(this));
		}
	}

	protected final void notifyAppList(ArrayList<String> paramArrayList) {
		// Records the list size, so selectApplication can reject any index outside 0 to size-1.
		applicationCount = paramArrayList.size();
		handler.post(new SelectApplicationNotifier(this, paramArrayList));
	}

	protected final void notifyPinEntrySource(WisePadController.PinEntrySource param) {
		handler.post(new PinEntryNotifier(this, param));
	}

	protected final void notifyCheckServerConnectivity() {
		handler.post(new CheckServerConnectivityNotifier(this));
	}

	protected final void notifyOnlineProcess(String paramString) {
		LogUtil.log("onRequestOnlineProcess: " + paramString);
		handler.post(new OnlineProcessNotifier(this, paramString));
	}

	protected final void notifyTerminalTime() {
		handler.post(new TerminalTimeNotifier(this));
	}

	protected final void notifyDisplayText(WisePadController.DisplayText param) {
		handler.post(new DisplayTextNotifier(this, param));
	}

	protected final void notifyDeviceError(int paramInt) {
		handler.post(new DeviceErrorNotifier(this, paramInt));
	}

	protected final void notifyClearDisplay() {
		handler.post(new ClearDisplayNotifier(this));
	}

	protected final void notifyReferProcess(String paramString) {
		handler.post(new ReferProcessNotifier(this, paramString));
	}

	protected final void notifyAdviceProcess(String paramString) {
		handler.post(new AdviceProcessNotifier(this, paramString));
	}

	protected final void notifyFinalConfirm() {
		handler.post(new FinalConfirmNotifier(this));
	}

	protected final void notifyVerifyId(String paramString) {
		handler.post(new VerifyIdNotifier(this, paramString));
	}

	protected final void notifyWaitingForCard(WisePadController.CheckCardMode paramCheckCardMode) {
		handler.post(new WaitingForCardNotifier(this, paramCheckCardMode));
	}

	protected final void notifyPrinterData(int paramInt, boolean paramBoolean) {
		handler.post(new PrinterDataNotifier(this, paramInt, paramBoolean));
	}

	protected final void notifyBatteryStatus(WisePadController.BatteryStatus paramBatteryStatus) {
		handler.post(new BatteryLowNotifier(this, paramBatteryStatus));
	}

	protected final void notifyBtv2DeviceNotFound() {
		handler.post(new BTv2DeviceNotFoundNotifier(this));
	}

	private void notifyAudioDeviceNotFound() {
		handler.post(new AudioDeviceNotFoundNotifier(this));
	}

	protected final void notifyDevicePlugged() {
		handler.post(new DevicePluggedNotifier(this));
	}

	/**
	 * Unlike the Bluetooth disconnect notices, this leaves currentMode at AUDIO and keeps the
	 * stored amount. It only clears newProtocol and resets audioChannel.
	 */
	protected final void resetAudioState() {
		newProtocol = false;
		audioChannel.reset();
		handler.post(new DeviceUnpluggedNotifier(this));
	}

	protected final void notifyError(WisePadController.Error paramError) {
		// For these seven errors the OTA controller's internalFunction1 is called first, with any
		// Throwable swallowed so the error is still posted. Errors such as INPUT_INVALID_FORMAT or
		// INPUT_OUT_OF_RANGE skip that call.
		if ((paramError == WisePadController.Error.CMD_NOT_AVAILABLE) || (paramError == WisePadController.Error.COMM_ERROR) || (paramError == WisePadController.Error.CRC_ERROR) || (paramError == WisePadController.Error.DEVICE_BUSY) || (paramError == WisePadController.Error.INPUT_INVALID) || (paramError == WisePadController.Error.TIMEOUT) || (paramError == WisePadController.Error.UNKNOWN)) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable localThrowable) {
			}
		}
		handler.post(new ErrorNotifier(this, paramError));
	}

	protected final void notifyFinished() {
		handler.post(new NoOpNotifier(this));
	}

	/**
	 * returns an instance of WisePadController
	 * 
	 * @param paramContext
	 *            the context of the application
	 * @param paramWisePadControllerListener
	 *            the listener for WisePadController
	 * @return an instance of WisePadController
	 */
	public static WisePadController getInstance(Context paramContext, WisePadController.WisePadControllerListener paramWisePadControllerListener) {
		// The listener is checked on every call, the context only when the instance is first made.
		// A later call swaps in its listener for all callbacks but keeps the first context, since
		// context is static and only the constructor sets it.
		if (paramWisePadControllerListener == null) {
			throw new IllegalArgumentException("WisePadControllerListener cannot be null");
		}

		if (instance == null) {
			if (paramContext == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			instance = new WisePadController(paramContext, paramWisePadControllerListener);
		} else {
			listener = paramWisePadControllerListener;
		}

		return instance;
	}

	/**
	 * start getting device information
	 */
	public void getDeviceInfo() {
		// The old protocol sends command 8 carrying only commandPrefix. useBbDeviceOta is cleared
		// first, so notifyDeviceInfo delivers the answer to the host. The result of sendRequest is
		// not checked here, so a busy link raises no DEVICE_BUSY error.
		if (newProtocol) {
			bbDeviceController.getDeviceInfo();
			return;
		}

		// In AUDIO mode the reader counts as present only while HeadsetPlugReceiver reports a
		// plug. Without one, onAudioDeviceNotFound is posted and nothing is sent. Most
		// old-protocol methods below open with this same check.
		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		responseHandler.resetLastCommand();
		useBbDeviceOta = false;
		sendRequest(new CommandPacket((byte) 8, new byte[] { commandPrefix }));
	}

	/**
	 * sets the amount
	 * 
	 * @param amount
	 *            the transaction amount in decimal representation
	 * @param cashbackAmount
	 *            the cash back amount in decimal representation
	 * @param currency
	 *            the currency code of 1 or 2 bytes, in hex string
	 * @param paramTransactionType
	 *            the transaction type
	 * @param paramArrayOfCurrencyCharacter
	 *            a list of CurrencyCharacter to be shown on the display
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currency, WisePadController.TransactionType paramTransactionType, WisePadController.CurrencyCharacter[] paramArrayOfCurrencyCharacter) {
		// The new protocol takes the strings as given, with no format, range or currency check.
		// amount, cashbackAmount and currency must not be null here, because Hashtable.put rejects
		// null values. Only the transaction type has to convert, and currencyCharacters are added
		// only when given.
		if (newProtocol) {
			Hashtable localHashtable1 = new Hashtable();
			localHashtable1.put("amount", amount);
			localHashtable1.put("cashbackAmount", cashbackAmount);
			localHashtable1.put("currencyCode", currency);

			BBDeviceController.TransactionType localTransactionType = TlvParser.convertTransactionType(paramTransactionType);
			if (localTransactionType == null) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return false;
			}

			localHashtable1.put("transactionType", localTransactionType);
			if (paramArrayOfCurrencyCharacter != null) {
				localHashtable1.put("currencyCharacters", TlvParser.convertCurrencyCharacters(paramArrayOfCurrencyCharacter));
			}
			return bbDeviceController.setAmount(localHashtable1);
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			// This returns true even though nothing was sent; the missing reader is reported
			// through onAudioDeviceNotFound.
			return true;
		}
		String amountInput;
		String cashbackInput;
		// Null or empty amounts count as "0", and commas become dots, so "12,5" is read as 12.5.
		if ((amount == null) || (amount.equals(""))) {
			amountInput = "0";
		} else {
			amountInput = amount;
		}
		if ((cashbackAmount == null) || (cashbackAmount.equals(""))) {
			cashbackInput = "0";
		} else {
			cashbackInput = cashbackAmount;
		}
		String amountDecimal = amountInput.replaceAll(",", ".");
		String cashbackDecimal = cashbackInput.replaceAll(",", ".");

		// Pads the currency on the left to four hex digits, so "12" becomes "0012", and it must
		// then decode to exactly 2 bytes. A longer string or a decode failure gives INPUT_INVALID.
		// The padded form is also the key looked up in decimalPlacesByCurrency.
		while (currency.length() < 4) {
			currency = "0" + currency;
		}
		try {
			byte[] currencyBytes = HexUtil.hexToBytes(currency);
			if (currencyBytes.length != 2) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return false;
			}
		} catch (Exception localException) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return false;
		}

		if (paramTransactionType == null) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return false;
		}

		// A currency that decimalPlacesByCurrency lacks skips this block and ends with the
		// INPUT_INVALID at the bottom of the method.
		if (decimalPlacesByCurrency.containsKey(currency)) {
			int decimalPlaces = decimalPlacesByCurrency.get(currency).intValue();

			// When characters are given there must be 1 to 3 of them. null is allowed and means no
			// display block is sent.
			if ((paramArrayOfCurrencyCharacter != null) && ((paramArrayOfCurrencyCharacter.length <= 0) || (paramArrayOfCurrencyCharacter.length > 3))) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return false;
			}

			// With decimalPlaces = 3 the pattern becomes \d{1,9}(\.\d{1,3})?, so "1.2345" fails
			// with INPUT_INVALID_FORMAT and "123456789.5" passes.
			String pattern;
			// The integer digits plus decimalPlaces fraction digits must fit in 12, the width used in
			// sendSetAmountCommand. For decimalPlaces = 2 the pattern is \d{1,10}(\.\d{1,2})?. For decimalPlaces = 0, no
			// dot is allowed. Signs, exponents and a leading dot never match.
			if (decimalPlaces > 0)
				pattern = "\\d{1," + (12 - decimalPlaces) + "}(\\.\\d{1," + decimalPlaces + "})?";
			else {
				pattern = "\\d{1,12}";
			}
			if (!Pattern.matches(pattern, amountDecimal)) {
				notifyError(WisePadController.Error.INPUT_INVALID_FORMAT);
				return false;
			}
			// parseDouble is reached only after the pattern matched plain digits, so it cannot
			// fail on format here.
			double amountValue = Double.parseDouble(amountDecimal);

			if (!Pattern.matches(pattern, cashbackDecimal)) {
				notifyError(WisePadController.Error.INPUT_INVALID_FORMAT);
				return false;
			}
			double cashbackValue = Double.parseDouble(cashbackDecimal);

			// GOODS, SERVICES, TRANSFER, PAYMENT and REFUND need an amount above 0 and no
			// cashback. CASHBACK needs cashback above 0, and INQUIRY has no amount rule. For
			// GOODS, "0.00" fails with INPUT_INVALID, and "5" with cashback "1" fails with
			// CASHBACK_NOT_SUPPORTED.
			if ((paramTransactionType == WisePadController.TransactionType.GOODS) || (paramTransactionType == WisePadController.TransactionType.SERVICES) || (paramTransactionType == WisePadController.TransactionType.TRANSFER) || (paramTransactionType == WisePadController.TransactionType.PAYMENT) || (paramTransactionType == WisePadController.TransactionType.REFUND)) {
				if (amountValue <= 0) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return false;
				}

				if (cashbackValue > 0) {
					notifyError(WisePadController.Error.CASHBACK_NOT_SUPPORTED);
					return false;
				}
			} else if ((paramTransactionType == WisePadController.TransactionType.CASHBACK) && (cashbackValue <= 0)) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return false;
			}

			// Zero amounts are stored as "0", so "0.00" and "000" are normalised. Other values
			// keep the caller's digits: "012.5" is stored as it stands, and its integer part "012"
			// later pads to "0000000012".
			if (amountValue == 0) {
				amountText = "0";
			} else {
				amountText = amountDecimal;
			}
			if (cashbackValue == 0) {
				cashbackText = "0";
			} else {
				cashbackText = cashbackDecimal;
			}
			currencyCode = currency;
			transactionType = paramTransactionType;
			currencyCharacters = paramArrayOfCurrencyCharacter;
			// If requestSetAmount has already raised setAmountPending, the payload goes out now.
			// Otherwise command 124 is sent and the values wait for a later requestSetAmount. Once
			// the input has passed, the method returns true in both cases, even when DEVICE_BUSY
			// is reported.
			if (setAmountPending) {
				sendSetAmountCommand();
			} else {
				responseHandler.resetLastCommand();
				boolean bool = sendRequest(new CommandPacket((byte) 124, new byte[] { commandPrefix }));
				if (!bool) {
					notifyError(WisePadController.Error.DEVICE_BUSY);
				}
			}

			return true;
		}
		notifyError(WisePadController.Error.INPUT_INVALID);
		return false;
	}

	/**
	 * cancels setting amount
	 */
	public void cancelSetAmount() {
		// The pending flag and the stored values (but not currencyCharacters) are cleared before
		// sending, so even a failed send leaves nothing for requestSetAmount to pick up. The
		// cancel goes out on command 4, the set-amount command, with a single byte instead of the
		// 15-byte payload.
		if (newProtocol) {
			bbDeviceController.cancelSetAmount();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		setAmountPending = false;
		amountText = "0";
		cashbackText = "0";
		currencyCode = "";
		transactionType = null;
		boolean bool = sendRequest(new CommandPacket((byte) 4, new byte[] { -12 }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * start checking and reading the data from the card
	 */
	public void checkCard() {
		// The old protocol sends command 122 with only commandPrefix. checkCard(Hashtable) sends
		// the same bytes for SWIPE_OR_INSERT and TAP.
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();
			localHashtable.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
			bbDeviceController.startCheckCard(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 122, new byte[] { commandPrefix }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * start checking and reading the data based on the mode given
	 * 
	 * @param paramHashtable
	 *            Hashtable<String, Object> containing "checkCardMode",
	 *            "checkCardTimeout", "orderID", "randomNumber", "encPinKey",
	 *            "encDataKey", "encMacKey", "amount"
	 */
	public void checkCard(Hashtable<String, Object> paramHashtable) {
		// Only the listed keys are copied into a fresh table. checkCardMode is converted with
		// TlvParser and defaults to SWIPE_OR_INSERT. A value of another type fails the cast and
		// gives INPUT_INVALID before anything is sent.
		if (newProtocol) {
			Hashtable localHashtable1 = new Hashtable();
			if (paramHashtable.containsKey("checkCardMode")) {
				WisePadController.CheckCardMode checkCardMode;
				try {
					checkCardMode = (WisePadController.CheckCardMode) paramHashtable.get("checkCardMode");
				} catch (Exception localException) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
				BBDeviceController.CheckCardMode bbDeviceCheckCardMode = TlvParser.convertCheckCardMode(checkCardMode);
				if (bbDeviceCheckCardMode == null) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
				localHashtable1.put("checkCardMode", bbDeviceCheckCardMode);
			} else {
				localHashtable1.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
			}
			if (paramHashtable.containsKey("checkCardTimeout")) {
				localHashtable1.put("checkCardTimeout", paramHashtable.get("checkCardTimeout"));
			}
			if (paramHashtable.containsKey("orderID")) {
				localHashtable1.put("orderID", paramHashtable.get("orderID"));
			}
			if (paramHashtable.containsKey("randomNumber")) {
				localHashtable1.put("randomNumber", paramHashtable.get("randomNumber"));
			}
			if (paramHashtable.containsKey("encPinKey")) {
				localHashtable1.put("encPinKey", paramHashtable.get("encPinKey"));
			}
			if (paramHashtable.containsKey("encDataKey")) {
				localHashtable1.put("encDataKey", paramHashtable.get("encDataKey"));
			}
			if (paramHashtable.containsKey("encMacKey")) {
				localHashtable1.put("encMacKey", paramHashtable.get("encMacKey"));
			}
			if (paramHashtable.containsKey("amount")) {
				localHashtable1.put("amount", paramHashtable.get("amount"));
			}
			bbDeviceController.startCheckCard(localHashtable1);
			return;
		}

		WisePadController.CheckCardMode checkCardMode;
		try {
			// The old protocol reads only checkCardMode and ignores every other key. The cast runs
			// before the audio check, so a wrong type is reported as INPUT_INVALID even when no
			// reader is plugged in.
			checkCardMode = (WisePadController.CheckCardMode) paramHashtable.get("checkCardMode");
		} catch (Exception localException1) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(commandPrefix);

		if (checkCardMode == null) {
			checkCardMode = WisePadController.CheckCardMode.SWIPE_OR_INSERT;
		}
		// The ordinal table maps SWIPE to 2 and INSERT to 3, which append a mode byte of 2 and 1
		// after the prefix. SWIPE_OR_INSERT and TAP map to 1 and 4 and append nothing, so those
		// requests go out identical to checkCard().
		switch (getCheckCardModeMap()[checkCardMode.ordinal()]) {
		case 2:
			payload.write(2);
			break;
		case 3:
			payload.write(1);
		}

		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 122, payload.toByteArray()));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * start checking on swiping the magnetic stripe card
	 */
	public void startSwipe() {
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();
			localHashtable.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
			bbDeviceController.startCheckCard(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		responseHandler.resetLastCommand();
		// Command -6 carries only commandPrefix. The new protocol asks for SWIPE mode instead.
		boolean bool = sendRequest(new CommandPacket((byte) -6, new byte[] { commandPrefix }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * cancels check card operation
	 */
	public void cancelCheckCard() {
		// The packet has no payload, not even commandPrefix. onCommandReceived matches the reply
		// by its code, 126, and posts CancelCheckCardNotifier with true or false.
		if (newProtocol) {
			bbDeviceController.cancelCheckCard();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 126, null));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * start PIN entry
	 * 
	 * @param paramHashtable
	 *            Hashtable<String, Object> containing "randomNumber" and
	 *            "pinEntryTimeout".
	 */
	public void startPinEntry(Hashtable<String, Object> paramHashtable) {
		// The new protocol copies only randomNumber and pinEntryTimeout. The old protocol ignores
		// the table and sends command 112 with commandPrefix.
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();
			if (paramHashtable.containsKey("randomNumber")) {
				localHashtable.put("randomNumber", paramHashtable.get("randomNumber"));
			}
			if (paramHashtable.containsKey("pinEntryTimeout")) {
				localHashtable.put("pinEntryTimeout", paramHashtable.get("pinEntryTimeout"));
			}
			bbDeviceController.startPinEntry(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 112, new byte[] { commandPrefix }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * cancels PIN entry
	 */
	public void cancelPinEntry() {
		if (newProtocol) {
			bbDeviceController.getSerialNumber();
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
		return;
	}

	/**
	 * bypasses PIN entry
	 */
	public void bypassPinEntry() {
		if (newProtocol) {
			bbDeviceController.checkCard();
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
		return;
	}

	/**
	 * sends PIN entry result
	 * 
	 * @param paramString
	 *            the PIN block data in TLV string
	 */
	public void sendPinEntryResult(String paramString) {
		if (newProtocol) {
			bbDeviceController.sendCommandString(paramString);
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
		return;
	}

	/**
	 * start getting phone number from the customer via device
	 */
	public void startGetPhoneNumber() {
		if (newProtocol) {
			bbDeviceController.startGetPhoneNumber();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		// The old protocol sends command 114, and cancelGetPhoneNumber uses 116, both with only
		// commandPrefix.
		boolean bool = sendRequest(new CommandPacket((byte) 114, new byte[] { commandPrefix }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * cancel getting phone number from the customer via device
	 */
	public void cancelGetPhoneNumber() {
		if (newProtocol) {
			bbDeviceController.cancelGetPhoneNumber();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 116, new byte[] { commandPrefix }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * starts EMV transaction processing
	 * 
	 * @param paramEmvOption
	 *            EmvOption
	 */
	public void startEmv(WisePadController.EmvOption paramEmvOption) {
		// The new protocol always asks for INSERT as the card mode. The old protocol sends command
		// -122 with commandPrefix, followed by 0 for START or 1 for START_WITH_FORCE_ONLINE.
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();

			switch (getEmvOptionMap()[paramEmvOption.ordinal()]) {
			case 1:
				localHashtable.put("emvOption", BBDeviceController.EmvOption.START);
				break;
			case 2:
				localHashtable.put("emvOption", BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				notifyError(WisePadController.Error.INPUT_INVALID);
			}
			localHashtable.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
			bbDeviceController.startEmv(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		boolean bool;
		if (paramEmvOption == WisePadController.EmvOption.START) {
			bool = sendRequest(new CommandPacket((byte) -122, new byte[] { commandPrefix, 0 }));
		} else if (paramEmvOption == WisePadController.EmvOption.START_WITH_FORCE_ONLINE) {
			bool = sendRequest(new CommandPacket((byte) -122, new byte[] { commandPrefix, 1 }));
		} else {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * starts EMV transaction processing based on the settings given
	 * 
	 * @param paramHashtable
	 *            the "emvOption" value can be an EmvOption, "START" or
	 *            "START_WITH_FORCE_ONLINE".
	 */
	public void startEmv(Hashtable<String, Object> paramHashtable) {
		// emvOption may be absent or null (meaning START), an EmvOption, or one of the strings "",
		// "START" and "START_WITH_FORCE_ONLINE". Any other value gives INPUT_INVALID before
		// anything is sent, and the old-protocol branch below parses it the same way.
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();
			WisePadController.EmvOption localEmvOption;

			if (paramHashtable.get("emvOption") == null) {
				localEmvOption = WisePadController.EmvOption.START;
			} else if ((paramHashtable.get("emvOption") instanceof WisePadController.EmvOption)) {
				localEmvOption = (WisePadController.EmvOption) paramHashtable.get("emvOption");
			} else if ((paramHashtable.get("emvOption") instanceof String)) {
				if ((paramHashtable.get("emvOption").equals("")) || (paramHashtable.get("emvOption").equals("START"))) {
					localEmvOption = WisePadController.EmvOption.START;
				} else if (paramHashtable.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					localEmvOption = WisePadController.EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
			} else {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
			switch (getEmvOptionMap()[localEmvOption.ordinal()]) {
			case 1:
				localHashtable.put("emvOption", BBDeviceController.EmvOption.START);
				break;
			case 2:
				localHashtable.put("emvOption", BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
			// Only these keys are passed on, and any other key is dropped. currencyCharacters must
			// be a CurrencyCharacter array, and transactionType and checkCardMode must convert, or
			// INPUT_INVALID is reported. checkCardMode defaults to INSERT.
			if (paramHashtable.containsKey("orderID")) {
				localHashtable.put("orderID", paramHashtable.get("orderID"));
			}
			if (paramHashtable.containsKey("randomNumber")) {
				localHashtable.put("randomNumber", paramHashtable.get("randomNumber"));
			}
			if (paramHashtable.containsKey("checkCardTimeout")) {
				localHashtable.put("checkCardTimeout", paramHashtable.get("checkCardTimeout"));
			}
			if (paramHashtable.containsKey("pinEntryTimeout")) {
				localHashtable.put("pinEntryTimeout", paramHashtable.get("pinEntryTimeout"));
			}
			if (paramHashtable.containsKey("selectApplicationTimeout")) {
				localHashtable.put("selectApplicationTimeout", paramHashtable.get("selectApplicationTimeout"));
			}
			if (paramHashtable.containsKey("setAmountTimeout")) {
				localHashtable.put("setAmountTimeout", paramHashtable.get("setAmountTimeout"));
			}
			if (paramHashtable.containsKey("onlineProcessTimeout")) {
				localHashtable.put("onlineProcessTimeout", paramHashtable.get("onlineProcessTimeout"));
			}
			if (paramHashtable.containsKey("finalConfirmTimeout")) {
				localHashtable.put("finalConfirmTimeout", paramHashtable.get("finalConfirmTimeout"));
			}
			if (paramHashtable.containsKey("amount")) {
				localHashtable.put("amount", paramHashtable.get("amount"));
			}
			if (paramHashtable.containsKey("cashbackAmount")) {
				localHashtable.put("cashbackAmount", paramHashtable.get("cashbackAmount"));
			}
			if (paramHashtable.containsKey("currencyCode")) {
				localHashtable.put("currencyCode", paramHashtable.get("currencyCode"));
			}
			if (paramHashtable.containsKey("currencyCharacters")) {
				Object characters = paramHashtable.get("currencyCharacters");
				if (!(characters instanceof WisePadController.CurrencyCharacter[])) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
				localHashtable.put("currencyCharacters", TlvParser.convertCurrencyCharacters((WisePadController.CurrencyCharacter[]) characters));
			}
			if (paramHashtable.containsKey("encPinKey")) {
				localHashtable.put("encPinKey", paramHashtable.get("encPinKey"));
			}
			if (paramHashtable.containsKey("encDataKey")) {
				localHashtable.put("encDataKey", paramHashtable.get("encDataKey"));
			}
			if (paramHashtable.containsKey("encMacKey")) {
				localHashtable.put("encMacKey", paramHashtable.get("encMacKey"));
			}
			if (paramHashtable.containsKey("transactionType")) {
				WisePadController.TransactionType type;
				try {
					type = (WisePadController.TransactionType) paramHashtable.get("transactionType");
				} catch (Exception localException) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
				BBDeviceController.TransactionType bbDeviceType = TlvParser.convertTransactionType(type);
				if (bbDeviceType == null) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
				localHashtable.put("transactionType", bbDeviceType);
			}
			if (paramHashtable.containsKey("terminalTime")) {
				localHashtable.put("terminalTime", paramHashtable.get("terminalTime"));
			}
			if (paramHashtable.containsKey("checkCardMode")) {
				WisePadController.CheckCardMode checkCardMode;
				try {
					checkCardMode = (WisePadController.CheckCardMode) paramHashtable.get("checkCardMode");
				} catch (Exception localException1) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
				BBDeviceController.CheckCardMode bbDeviceCheckCardMode = TlvParser.convertCheckCardMode(checkCardMode);
				if (bbDeviceCheckCardMode == null) {
					notifyError(WisePadController.Error.INPUT_INVALID);
					return;
				}
				localHashtable.put("checkCardMode", bbDeviceCheckCardMode);
			} else {
				localHashtable.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
			}
			bbDeviceController.startEmv(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		// The old protocol uses emvOption alone and ignores every other key, timeouts and amounts
		// included.
		responseHandler.resetLastCommand();
		WisePadController.EmvOption emvOption;
		if (paramHashtable.get("emvOption") == null) {
			emvOption = WisePadController.EmvOption.START;
		} else if ((paramHashtable.get("emvOption") instanceof WisePadController.EmvOption)) {
			emvOption = (WisePadController.EmvOption) paramHashtable.get("emvOption");
		} else if ((paramHashtable.get("emvOption") instanceof String)) {
			if ((paramHashtable.get("emvOption").equals("")) || (paramHashtable.get("emvOption").equals("START"))) {
				emvOption = WisePadController.EmvOption.START;
			} else if (paramHashtable.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				emvOption = WisePadController.EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
		} else {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		boolean bool;
		if (emvOption == WisePadController.EmvOption.START) {
			bool = sendRequest(new CommandPacket((byte) -122, new byte[] { commandPrefix, 0 }));
		} else if (emvOption == WisePadController.EmvOption.START_WITH_FORCE_ONLINE) {
			bool = sendRequest(new CommandPacket((byte) -122, new byte[] { commandPrefix, 1 }));
		} else {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}

		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * Select application for EMV processing.
	 * 
	 * @param paramInt
	 *            select application (starts from 0)
	 */
	public void selectApplication(int paramInt) {
		if (newProtocol) {
			bbDeviceController.selectApplication(paramInt);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		// Valid indexes run from 0 to one less than the size of the last list from notifyAppList.
		// applicationCount starts at -1, so every index fails before a list has arrived. A bad
		// index is reported and the selection is cancelled as well.
		if ((paramInt < 0) || (paramInt >= applicationCount)) {
			notifyError(WisePadController.Error.INPUT_OUT_OF_RANGE);
			cancelSelectApplication();
			return;
		}
		byte[] arrayOfByte = new byte[1];
		// The reader counts applications from 1, so index 0 goes out as 1. A 0 byte on the same
		// command 6 is what cancelSelectApplication sends.
		arrayOfByte[0] = ((byte) (paramInt + 1));
		boolean bool = sendRequest(new CommandPacket((byte) 6, arrayOfByte));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * cancels select application
	 */
	public void cancelSelectApplication() {
		if (newProtocol) {
			bbDeviceController.cancelSelectApplication();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		boolean bool = sendRequest(new CommandPacket((byte) 6, new byte[1]));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends server connectivity information
	 * 
	 * @param paramBoolean
	 *            whether connected to server
	 */
	public void sendServerConnectivity(boolean paramBoolean) {
		// The new protocol ignores this call and reports nothing.
		if (newProtocol) {
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		// Connected is sent as 0 and not connected as 1, on command 12.
		byte b = 1;
		if (paramBoolean)
			b = 0;
		boolean bool = sendRequest(new CommandPacket((byte) 12, new byte[] { (byte) b }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends online process data
	 * 
	 * @param paramString
	 *            the online process data
	 */
	public void sendOnlineProcessResult(String paramString) {
		if (newProtocol) {
			bbDeviceController.sendOnlineProcessResult(paramString);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		boolean bool;
		// The hex text is decoded and sent as it stands, with no commandPrefix in front. A null
		// string sends command 18 with no payload.
		if (paramString != null)
			bool = sendRequest(new CommandPacket((byte) 18, HexUtil.hexToBytes(paramString)));
		else {
			bool = sendRequest(new CommandPacket((byte) 18, null));
		}
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends refer process result
	 * 
	 * @param paramReferralResult
	 *            APPROVED or DECLINED.
	 */
	@Deprecated
	public void sendReferProcessResult(WisePadController.ReferralResult paramReferralResult) {
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		// APPROVED sends 0 and DECLINED sends 1, both on command 28. A null result also sends 0,
		// and cancelReferProcess uses the same command with 2.
		byte b = 0;
		if (paramReferralResult == WisePadController.ReferralResult.APPROVED)
			b = 0;
		else if (paramReferralResult == WisePadController.ReferralResult.DECLINED) {
			b = 1;
		}
		boolean bool = sendRequest(new CommandPacket((byte) 28, new byte[] { (byte) b }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * cancels the refer process
	 */
	@Deprecated
	public void cancelReferProcess() {
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		boolean bool = sendRequest(new CommandPacket((byte) 28, new byte[] { 2 }));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends the terminal time to the POS device
	 * 
	 * @param paramString
	 *            the time string of 12 digits
	 */
	public void sendTerminalTime(String paramString) {
		if (newProtocol) {
			bbDeviceController.sendTerminalTime(paramString);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		// The time must be exactly 12 characters, read as six pairs of decimal digits, each pair
		// becoming one byte of that value. "123456789012" gives 12, 34, 56, 78, 90 and 12. A pair
		// that is not a number gives INPUT_INVALID_FORMAT.
		if (paramString.length() != 12) {
			notifyError(WisePadController.Error.INPUT_INVALID_FORMAT);
			return;
		}
		byte[] arrayOfByte;
		try {
			arrayOfByte = new byte[paramString.length() / 2];

			for (int i = 0; i < paramString.length() - 1; i += 2) {
				arrayOfByte[(i / 2)] = ((byte) Integer.parseInt(paramString.substring(i, i + 2)));
			}
		} catch (Exception localException) {
			notifyError(WisePadController.Error.INPUT_INVALID_FORMAT);
			return;
		}

		boolean bool = sendRequest(new CommandPacket((byte) -128, arrayOfByte));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends final confirm result
	 * 
	 * @param paramBoolean
	 *            confirm final amount if "true", cancel transaction if "false"
	 */
	public void sendFinalConfirmResult(boolean paramBoolean) {
		if (newProtocol) {
			bbDeviceController.sendFinalConfirmResult(paramBoolean);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		boolean bool;
		// Confirm is sent as 0 and cancel as 1, on command 36.
		if (paramBoolean)
			bool = sendRequest(new CommandPacket((byte) 36, new byte[1]));
		else {
			bool = sendRequest(new CommandPacket((byte) 36, new byte[] { 1 }));
		}
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends verify ID result
	 * 
	 * @param paramBoolean
	 *            true if ID is valid, false if ID is invalid
	 */
	public void sendVerifyIDResult(boolean paramBoolean) {
		if (newProtocol) {
			bbDeviceController.sendVerifyIDResult(paramBoolean);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		boolean bool;
		// A valid ID is sent as 0 and an invalid one as 1, on command 68.
		if (paramBoolean)
			bool = sendRequest(new CommandPacket((byte) 68, new byte[1]));
		else {
			bool = sendRequest(new CommandPacket((byte) 68, new byte[] { 1 }));
		}
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * starts the printing process
	 * 
	 * @param paramPrintFormat
	 *            the print format
	 * @param paramBlockCount
	 *            block count (max 65535, min 0)
	 * @param paramBlockSize
	 *            block size (max 65535, min 0)
	 */
	public void startPrinting(int paramPrintFormat, int paramBlockCount, int paramBlockSize) {
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		// Counts and sizes must fit in 16 bits. After the prefix and the low byte of the print
		// format they go out big-endian, so a block count of 300 becomes 0x01 0x2C.
		if ((paramBlockCount < 0) || (paramBlockCount > 65535) || (paramBlockSize < 0) || (paramBlockSize > 65535)) {
			notifyError(WisePadController.Error.INPUT_OUT_OF_RANGE);
			return;
		}

		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		localByteArrayOutputStream.write(commandPrefix);
		localByteArrayOutputStream.write(paramPrintFormat & 0xFF);
		localByteArrayOutputStream.write(paramBlockCount >> 8 & 0xFF);
		localByteArrayOutputStream.write(paramBlockCount & 0xFF);
		localByteArrayOutputStream.write(paramBlockSize >> 8 & 0xFF);
		localByteArrayOutputStream.write(paramBlockSize & 0xFF);
		boolean bool = sendRequest(new CommandPacket((byte) 82, localByteArrayOutputStream.toByteArray()));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends the printer data
	 * 
	 * @param paramArrayOfByte
	 *            the array of printer data
	 */
	public void sendPrinterData(byte[] paramArrayOfByte) {
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		// The array is kept by reference, not copied, so it must stay unchanged until every block
		// has gone out. The block count rounds up: 501 bytes make 3 blocks.
		if ((paramArrayOfByte == null) || (paramArrayOfByte.length == 0)) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}

		printerData = paramArrayOfByte;
		printerBlockIndex = 0;
		printerBlockCount = ((int) Math.ceil(printerData.length / 250.0D));
		sendNextPrinterBlock();
	}

	/**
	 * enables amount input on the device
	 * 
	 * @param currency
	 *            the currency code
	 * @param paramArrayOfCurrencyCharacter
	 *            the glyph array of the currency symbol (array length between 1
	 *            and 3)
	 */
	public void enableInputAmount(String currency, WisePadController.CurrencyCharacter[] paramArrayOfCurrencyCharacter) {
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();
			localHashtable.put("currencyCode", currency);
			localHashtable.put("currencyCharacters", TlvParser.convertCurrencyCharacters(paramArrayOfCurrencyCharacter));
			bbDeviceController.enableInputAmount(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		// The currency follows the same rules as in setAmount. It is padded to four hex digits,
		// must decode to 2 bytes and must be in decimalPlacesByCurrency; otherwise INPUT_INVALID
		// is reported.
		while (currency.length() < 4) {
			currency = "0" + currency;
		}
		byte[] currencyBytes;
		try {
			currencyBytes = HexUtil.hexToBytes(currency);
			if (currencyBytes.length != 2) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
		} catch (Exception localException) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}

		if (decimalPlacesByCurrency.containsKey(currency)) {
			int decimalPlaces = decimalPlacesByCurrency.get(currency).intValue();

			if ((paramArrayOfCurrencyCharacter != null) && ((paramArrayOfCurrencyCharacter.length <= 0) || (paramArrayOfCurrencyCharacter.length > 3))) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}

			// With no characters given, a single DOLLAR glyph is sent.
			if (paramArrayOfCurrencyCharacter == null) {
				paramArrayOfCurrencyCharacter = new WisePadController.CurrencyCharacter[1];
				paramArrayOfCurrencyCharacter[0] = WisePadController.CurrencyCharacter.DOLLAR;
			}
			// This is set before sending so that onCommandReceived reports the command-92 reply
			// through the enable callback. It stays true even if sendRequest fails.
			amountInputEnabled = true;
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			// The payload is commandPrefix, 0 for enable, the 2 currency bytes, the decimal
			// places, the glyph count and then each glyph's bitmap.
			localByteArrayOutputStream.write(commandPrefix);
			localByteArrayOutputStream.write(0);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(decimalPlaces);
			localByteArrayOutputStream.write(paramArrayOfCurrencyCharacter.length);
			for (int j = 0; j < paramArrayOfCurrencyCharacter.length; j++) {
				byte[] glyph = GlyphTable.glyphs.get(paramArrayOfCurrencyCharacter[j]);
				localByteArrayOutputStream.write(glyph, 0, glyph.length);
			}

			boolean bool = sendRequest(new CommandPacket((byte) 92, localByteArrayOutputStream.toByteArray()));
			if (!bool)
				notifyError(WisePadController.Error.DEVICE_BUSY);
			return;
		}
		notifyError(WisePadController.Error.INPUT_INVALID);
	}

	/**
	 * enables amount input with input amount type on the device
	 * 
	 * @param paramHashtable
	 *            Hashtable<String, Object> containing "currencyCode",
	 *            "currencyCharacters", optional "amountInputType"
	 */
	public void enableInputAmount(Hashtable<String, Object> paramHashtable) {
		String currency;
		WisePadController.CurrencyCharacter[] characters;
		WisePadController.AmountInputType localAmountInputType;
		// All three values are cast before the protocol check, so a wrong type gives INPUT_INVALID
		// on both paths. An absent amountInputType just stays null.
		try {
			currency = (String) paramHashtable.get("currencyCode");
			characters = (WisePadController.CurrencyCharacter[]) paramHashtable.get("currencyCharacters");
			localAmountInputType = (WisePadController.AmountInputType) paramHashtable.get("amountInputType");
		} catch (Exception localException) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}

		// The new protocol receives only the currency and characters; amountInputType is not
		// passed on.
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();
			localHashtable.put("currencyCode", currency);
			localHashtable.put("currencyCharacters", TlvParser.convertCurrencyCharacters(characters));
			bbDeviceController.enableInputAmount(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		while (currency.length() < 4) {
			currency = "0" + currency;
		}
		byte[] currencyBytes;
		try {
			currencyBytes = HexUtil.hexToBytes(currency);
			if (currencyBytes.length != 2) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
		} catch (Exception localException1) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}

		if (decimalPlacesByCurrency.containsKey(currency)) {
			int decimalPlaces = decimalPlacesByCurrency.get(currency).intValue();

			if ((characters != null) && ((characters.length <= 0) || (characters.length > 3))) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}

			if (characters == null) {
				characters = new WisePadController.CurrencyCharacter[1];
				characters[0] = WisePadController.CurrencyCharacter.DOLLAR;
			}
			amountInputEnabled = true;
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			localByteArrayOutputStream.write(commandPrefix);
			localByteArrayOutputStream.write(0);
			localByteArrayOutputStream.write(currencyBytes, 0, currencyBytes.length);
			localByteArrayOutputStream.write(decimalPlaces);
			localByteArrayOutputStream.write(characters.length);
			for (int j = 0; j < characters.length; j++) {
				byte[] glyph = GlyphTable.glyphs.get(characters[j]);
				localByteArrayOutputStream.write(glyph, 0, glyph.length);
			}
			// the amount input type is only sent to firmware 03 21 or later
			if ((compareBytes(firmwareVersion, new byte[] { 3, 33 }) >= 0) && (localAmountInputType != null)) {
				// The type byte goes last: AMOUNT_ONLY is 0, AMOUNT_AND_CASHBACK 1 and
				// CASHBACK_ONLY 2. While firmwareVersion is still null, compareBytes returns -1,
				// so no byte is added.
				if (localAmountInputType == WisePadController.AmountInputType.AMOUNT_ONLY)
					localByteArrayOutputStream.write(0);
				else if (localAmountInputType == WisePadController.AmountInputType.AMOUNT_AND_CASHBACK)
					localByteArrayOutputStream.write(1);
				else if (localAmountInputType == WisePadController.AmountInputType.CASHBACK_ONLY) {
					localByteArrayOutputStream.write(2);
				}
			}
			boolean bool = sendRequest(new CommandPacket((byte) 92, localByteArrayOutputStream.toByteArray()));
			if (!bool)
				notifyError(WisePadController.Error.DEVICE_BUSY);
			return;
		}
		notifyError(WisePadController.Error.INPUT_INVALID);
	}

	/**
	 * disables amount input
	 */
	public void disableInputAmount() {
		if (newProtocol) {
			bbDeviceController.disableInputAmount();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		// This is cleared before sending so that the command-92 reply maps to the disable
		// callback. The payload is commandPrefix followed by 1.
		amountInputEnabled = false;
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		localByteArrayOutputStream.write(commandPrefix);
		localByteArrayOutputStream.write(1);
		boolean bool = sendRequest(new CommandPacket((byte) 92, localByteArrayOutputStream.toByteArray()));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends command to update the terminal setting
	 * 
	 * @param paramString
	 *            hex data of terminal setting (240 bytes or less)
	 */
	public void updateTerminalSetting(String paramString) {
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		// 480 hex characters is 240 bytes. Odd lengths give INPUT_INVALID_FORMAT, while an empty
		// string passes and sends the prefix alone on command 70.
		if (paramString.length() > 480) {
			notifyError(WisePadController.Error.INPUT_OUT_OF_RANGE);
			return;
		}

		if (paramString.length() % 2 != 0) {
			notifyError(WisePadController.Error.INPUT_INVALID_FORMAT);
			return;
		}

		byte[] arrayOfByte = HexUtil.hexToBytes(paramString);
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		localByteArrayOutputStream.write(commandPrefix);
		localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 70, localByteArrayOutputStream.toByteArray()));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends command to read the terminal setting
	 * 
	 * @param paramString
	 *            hex data indicating the required terminal setting items
	 */
	public void readTerminalSetting(String paramString) {
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		// At least one whole byte of hex is required. The bytes follow commandPrefix on command
		// 72.
		if ((paramString.length() == 0) || (paramString.length() % 2 != 0)) {
			notifyError(WisePadController.Error.INPUT_INVALID_FORMAT);
			return;
		}

		byte[] arrayOfByte = HexUtil.hexToBytes(paramString);
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		localByteArrayOutputStream.write(commandPrefix);
		localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 72, localByteArrayOutputStream.toByteArray()));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	/**
	 * sends command to get the EMV transaction log
	 * 
	 * @param paramHashtable
	 *            Hashtable<String, Object> of request settings
	 */
	public void getEmvTransactionLog(Hashtable<String, Object> paramHashtable) {
		if (newProtocol) {
			bbDeviceController.setDeviceParam(paramHashtable);
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
	}

	/**
	 * sends command to get the EMV card load log
	 * 
	 * @param paramHashtable
	 *            Hashtable<String, Object> of request settings
	 */
	public void getEmvLoadLog(Hashtable<String, Object> paramHashtable) {
		if (newProtocol) {
			bbDeviceController.setDeviceOption(paramHashtable);
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
	}

	/**
	 * start getting EMV card balance
	 * 
	 * @param paramHashtable
	 *            Hashtable<String, Object> of request settings
	 */
	public void getEmvCardBalance(Hashtable<String, Object> paramHashtable) {
		if (newProtocol) {
			bbDeviceController.updateDeviceSettings(paramHashtable);
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
	}

	/**
	 * sends command to get EMV card data
	 */
	public void getEmvCardData() {
		if (newProtocol) {
			bbDeviceController.getEmvCardData();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 44, new byte[] { commandPrefix }));
		if (!bool) {
			notifyError(WisePadController.Error.DEVICE_BUSY);
			return;
		}
		// Set only after a successful send. notifyEmvCardData uses it to choose between the
		// card-data callback and the masked-number callback for the shared command 44.
		emvCardNumberMode = false;
	}

	/**
	 * sends command to get EMV card number
	 */
	public void getEmvCardNumber() {
		if (newProtocol) {
			bbDeviceController.getEmvCardNumber();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		boolean bool = sendRequest(new CommandPacket((byte) 44, new byte[] { commandPrefix }));
		if (!bool) {
			notifyError(WisePadController.Error.DEVICE_BUSY);
			return;
		}
		// This is set only after a successful send, so a busy link leaves the earlier routing in
		// place.
		emvCardNumberMode = true;
	}

	/**
	 * sends command to get magnetic stripe card number
	 */
	public void getMagStripeCardNumber() {
		if (newProtocol) {
			bbDeviceController.cancelOperation();
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
		return;
	}

	/**
	 * encrypts data
	 * 
	 * @param paramString
	 *            the data to be encrypted (multiple of 8 bytes)
	 */
	public void encryptData(String paramString) {
		if (newProtocol) {
			Hashtable localHashtable = new Hashtable();
			localHashtable.put("data", paramString);
			bbDeviceController.encryptData(localHashtable);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		// The hex length must be a multiple of 16 characters, meaning whole 8-byte blocks: 32
		// characters give 16 bytes, while 24 characters fail. resetLastCommand has already run
		// even when this check fails.
		if (paramString.length() % 16 != 0) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		// The whole input is kept in dataToEncrypt and the index restarts at 0, so a new call
		// replaces any earlier data, even partway through a run.
		dataToEncrypt = HexUtil.hexToBytes(paramString);
		encryptBlockIndex = 0;
		sendNextEncryptBlock();
	}

	/**
	 * encrypts data with settings
	 * 
	 * @param paramHashtable
	 *            Hashtable<String, Object> containing "data",
	 *            "encryptionMethod", "encryptionKeySource",
	 *            "encryptionPaddingMethod", "keyUsage"
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> paramHashtable) {
		if (newProtocol) {
			try {
				// Each setting in the caller's own table is replaced by its BBDeviceController
				// equivalent, chosen through TlvParser's ordinal tables. A null value or an
				// unmatched case leads to a put of null, which Hashtable rejects with
				// NullPointerException. A value of the wrong type throws ClassCastException. The
				// catch below reports both as INPUT_INVALID.
				if (paramHashtable.containsKey("encryptionMethod")) {
					WisePadController.EncryptionMethod localObject = (WisePadController.EncryptionMethod) paramHashtable.get("encryptionMethod");
					BBDeviceController.EncryptionMethod localEncryptionMethod;
					if (localObject == null) {
						localEncryptionMethod = null;
					} else {
						switch (TlvParser.getEncryptionMethodMap()[localObject.ordinal()]) {
						case 1:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.TDES_ECB;
							break;
						case 2:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.TDES_CBC;
							break;
						case 3:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.AES_ECB;
							break;
						case 4:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.AES_CBC;
							break;
						case 5:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.MAC_ANSI_X9_9;
							break;
						case 6:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.MAC_ANSI_X9_19;
							break;
						case 7:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.MAC_METHOD_1;
							break;
						case 8:
							localEncryptionMethod = BBDeviceController.EncryptionMethod.MAC_METHOD_2;
							break;
						default:
							localEncryptionMethod = null;
						}
					}
					paramHashtable.put("encryptionMethod", localEncryptionMethod);
				}
				if (paramHashtable.containsKey("encryptionKeySource")) {
					WisePadController.EncryptionKeySource localObject = (WisePadController.EncryptionKeySource) paramHashtable.get("encryptionKeySource");
					BBDeviceController.EncryptionKeySource localEncryptionKeySource;
					if (localObject == null) {
						localEncryptionKeySource = null;
					} else {
						switch (TlvParser.getEncryptionKeySourceMap()[localObject.ordinal()]) {
						case 1:
							localEncryptionKeySource = BBDeviceController.EncryptionKeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
							break;
						case 2:
							localEncryptionKeySource = BBDeviceController.EncryptionKeySource.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
							break;
						case 3:
							localEncryptionKeySource = BBDeviceController.EncryptionKeySource.BOTH;
							break;
						case 4:
							localEncryptionKeySource = BBDeviceController.EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY;
							break;
						case 5:
							localEncryptionKeySource = BBDeviceController.EncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY;
							break;
						case 6:
							localEncryptionKeySource = BBDeviceController.EncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY;
							break;
						default:
							localEncryptionKeySource = null;
						}
					}
					paramHashtable.put("encryptionKeySource", localEncryptionKeySource);
				}
				if (paramHashtable.containsKey("encryptionPaddingMethod")) {
					WisePadController.EncryptionPaddingMethod localObject = (WisePadController.EncryptionPaddingMethod) paramHashtable.get("encryptionPaddingMethod");
					BBDeviceController.EncryptionPaddingMethod localPaddingMethod;
					if (localObject == null) {
						localPaddingMethod = null;
					} else {
						switch (TlvParser.getEncryptionPaddingMethodMap()[localObject.ordinal()]) {
						case 1:
							localPaddingMethod = BBDeviceController.EncryptionPaddingMethod.ZERO_PADDING;
							break;
						case 2:
							localPaddingMethod = BBDeviceController.EncryptionPaddingMethod.PKCS7;
							break;
						default:
							localPaddingMethod = null;
						}
					}
					paramHashtable.put("encryptionPaddingMethod", localPaddingMethod);
				}
				if (paramHashtable.containsKey("keyUsage")) {
					WisePadController.EncryptionKeyUsage localObject = (WisePadController.EncryptionKeyUsage) paramHashtable.get("keyUsage");
					BBDeviceController.EncryptionKeyUsage localKeyUsage;
					if (localObject == null) {
						localKeyUsage = null;
					} else {
						switch (TlvParser.getKeyUsageMap()[localObject.ordinal()]) {
						case 1:
							localKeyUsage = BBDeviceController.EncryptionKeyUsage.TEK;
							break;
						case 2:
							localKeyUsage = BBDeviceController.EncryptionKeyUsage.TAK;
							break;
						case 3:
							localKeyUsage = BBDeviceController.EncryptionKeyUsage.TPK;
							break;
						default:
							localKeyUsage = null;
						}
					}
					paramHashtable.put("keyUsage", localKeyUsage);
				}

				bbDeviceController.encryptData(paramHashtable);
				return;
			} catch (Exception localException) {
				localException.printStackTrace();
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}
		responseHandler.resetLastCommand();
		// The old protocol reads only data and ignores the encryption settings. The hex is then
		// checked and sliced as in encryptData.
		if (!paramHashtable.containsKey("data")) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		String data;
		try {
			data = (String) paramHashtable.get("data");
		} catch (Exception localException1) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		if (data.length() % 16 != 0) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		dataToEncrypt = HexUtil.hexToBytes(data);
		encryptBlockIndex = 0;
		sendNextEncryptBlock();
	}

	/**
	 * injects session key
	 * 
	 * @param paramHashtable
	 *            paramHashtable containing "index", "encSK" and "kcv"
	 */
	public void injectSessionKey(Hashtable<String, String> paramHashtable) {
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		// All three entries are required and must be non-empty. The index must be 0 to 4, encSK
		// must decode to 8 or 16 bytes and kcv to exactly 3 bytes; any failure gives
		// INPUT_INVALID.
		String indexText = paramHashtable.get("index");
		String encryptedKeyHex = paramHashtable.get("encSK");
		String checkValueHex = paramHashtable.get("kcv");

		if ((indexText == null) || (encryptedKeyHex == null) || (checkValueHex == null) || (indexText.equals("")) || (encryptedKeyHex.equals("")) || (checkValueHex.equals(""))) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		int keyIndex;
		try {
			keyIndex = Integer.parseInt(indexText);
			if ((keyIndex < 0) || (keyIndex > 4)) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
		} catch (Exception localException1) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		byte[] encryptedKey;
		try {
			encryptedKey = HexUtil.hexToBytes(encryptedKeyHex);
			if ((encryptedKey.length != 16) && (encryptedKey.length != 8)) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
		} catch (Exception localException2) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		byte[] checkValue;
		try {
			checkValue = HexUtil.hexToBytes(checkValueHex);
			if (checkValue.length != 3) {
				notifyError(WisePadController.Error.INPUT_INVALID);
				return;
			}
		} catch (Exception localException3) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}
		responseHandler.resetLastCommand();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// A fixed header string is followed by one length byte that covers the index, key and
		// check value. That byte is 1 + 16 + 3 = 20 for a 16-byte key and 12 for an 8-byte key.
		String header = "A8000101" + HexUtil.byteToHex((byte) (1 + encryptedKey.length + checkValue.length));
		byte[] headerBytes = HexUtil.hexToBytes(header);
		payload.write(commandPrefix);
		payload.write(headerBytes, 0, headerBytes.length);
		payload.write(keyIndex);
		payload.write(encryptedKey, 0, encryptedKey.length);
		payload.write(checkValue, 0, checkValue.length);
		boolean bool = sendRequest(new CommandPacket((byte) -112, payload.toByteArray()));
		if (!bool) {
			notifyError(WisePadController.Error.DEVICE_BUSY);
			return;
		}
		// This flag is set as soon as the send succeeds, without waiting for the reader's result.
		sessionKeyInjected = true;
	}

	/**
	 * sends APDU
	 * 
	 * @param paramString
	 *            the APDU string
	 */
	public void viposExchangeApdu(String paramString) {
		if (newProtocol) {
			bbDeviceController.sendCardCommand(paramString);
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
	}

	/**
	 * sends APDU in batch mode
	 * 
	 * @param paramHashtable
	 *            Hashtable<Integer, String[]> containing index and apduList
	 */
	public void viposBatchExchangeApdu(Hashtable<Integer, String[]> paramHashtable) {
		if (newProtocol) {
			bbDeviceController.setIndexedArrays(paramHashtable);
			return;
		}
		notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
	}

	/**
	 * checks if the device is currently present
	 * 
	 * @return whether the device is currently present
	 */
	public boolean isDevicePresent() {
		// The Bluetooth modes count as present by mode alone. AUDIO also needs a plugged headset,
		// and NONE or SERIAL give false.
		if (((currentMode == WisePadController.ConnectionMode.AUDIO) && (HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4))
			return true;
		return false;
	}

	/**
	 * returns the WisePad SDK version
	 * 
	 * @return WisePad SDK version
	 */
	public String getApiVersion() {
		return "2.4.0";
	}

	/**
	 * returns the current connection mode
	 * 
	 * @return the connection mode
	 */
	public WisePadController.ConnectionMode getConnectionMode() {
		return currentMode;
	}

	/**
	 * gets ICC data to be sent to server
	 * 
	 * @param paramString
	 *            TLV string
	 * @return ICC data to be sent to server
	 */
	public static String viposGetIccData(String paramString) {
		// Keeps, in input order, only the items whose tag name is in this fixed list, compared
		// without regard to case. Each kept item contributes its name, value and type fields,
		// joined in that order. An input with none of these tags gives an empty string.
		String str = "";
		List localList = TlvParser.splitTlv(paramString);
		for (int i = 0; i < localList.size(); i++) {
			ElementNode localTlvItem = (ElementNode) localList.get(i);
			if ((localTlvItem.name.equalsIgnoreCase("9F26")) || (localTlvItem.name.equalsIgnoreCase("9F27")) || (localTlvItem.name.equalsIgnoreCase("9F10")) || (localTlvItem.name.equalsIgnoreCase("9F37")) || (localTlvItem.name.equalsIgnoreCase("9F36")) || (localTlvItem.name.equalsIgnoreCase("95")) || (localTlvItem.name.equalsIgnoreCase("9A")) || (localTlvItem.name.equalsIgnoreCase("9C")) || (localTlvItem.name.equalsIgnoreCase("9F02")) || (localTlvItem.name.equalsIgnoreCase("5F2A")) || (localTlvItem.name.equalsIgnoreCase("82")) || (localTlvItem.name.equalsIgnoreCase("9F1A")) || (localTlvItem.name.equalsIgnoreCase("9F03")) || (localTlvItem.name.equalsIgnoreCase("9F33")) || (localTlvItem.name.equalsIgnoreCase("9F34")) || (localTlvItem.name.equalsIgnoreCase("9F35")) || (localTlvItem.name.equalsIgnoreCase("9F1E")) || (localTlvItem.name.equalsIgnoreCase("84")) || (localTlvItem.name.equalsIgnoreCase("9F09")) || (localTlvItem.name.equalsIgnoreCase("9F41")) || (localTlvItem.name.equalsIgnoreCase("91")) || (localTlvItem.name.equalsIgnoreCase("71")) || (localTlvItem.name.equalsIgnoreCase("72")) || (localTlvItem.name.equalsIgnoreCase("DF31")) || (localTlvItem.name.equalsIgnoreCase("9F74")) || (localTlvItem.name.equalsIgnoreCase("9F63"))) {
				str = str + localTlvItem.name + localTlvItem.value + localTlvItem.type;
			}
		}
		return str;
	}

	/**
	 * starts audio mode
	 */
	public void startAudio() {
		// Works only from NONE. The audio objects are built, the volume of stream 3
		// (AudioManager.STREAM_MUSIC) is saved for stopAudio, the headset receiver is registered
		// and recording starts, all before the mode becomes AUDIO. Any exception on the way
		// therefore leaves the mode at NONE and reports FAIL_TO_START_AUDIO. A second call while
		// in AUDIO does nothing.
		if (currentMode == WisePadController.ConnectionMode.NONE)
			try {
				audioChannel = new AudioPlayer(this);
				audioMonitor = new SoundRecorder(this);
				AudioManager localAudioManager = (AudioManager) context.getSystemService("audio");
				savedVolume = localAudioManager.getStreamVolume(3);
				IntentFilter localIntentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
				headsetReceiver = new HeadsetPlugReceiver(this, this, (byte) 0);
				context.registerReceiver(headsetReceiver, localIntentFilter);
				audioMonitor.startRecording();
				currentMode = WisePadController.ConnectionMode.AUDIO;
			} catch (Exception localException) {
				notifyError(WisePadController.Error.FAIL_TO_START_AUDIO);
			}
		else if (currentMode == WisePadController.ConnectionMode.AUDIO)
			;
		else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2)
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4)
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		else if (currentMode == WisePadController.ConnectionMode.SERIAL)
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
	}

	/**
	 * stops audio mode
	 */
	public void stopAudio() {
		// Undoes startAudio in turn: playback and recording stop, the receiver is unregistered and
		// the saved volume is restored before the mode returns to NONE. An exception from
		// unregisterReceiver, such as for a receiver that is not registered, is swallowed.
		if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			audioChannel.stop();
			audioMonitor.stopRecording();
			try {
				context.unregisterReceiver(headsetReceiver);
			} catch (Exception localException) {
			}
			AudioManager localAudioManager = (AudioManager) context.getSystemService("audio");
			localAudioManager.setStreamVolume(3, savedVolume, 0);
			currentMode = WisePadController.ConnectionMode.NONE;
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.NONE) {
			notifyError(WisePadController.Error.COMM_LINK_UNINITIALIZED);
		}
	}

	/**
	 * scans for Bluetooth v2 devices
	 * 
	 * @param paramArrayOfString
	 *            an array of strings for the devices to be scanned (nullable)
	 * @param paramInt
	 *            the time limit for scanning
	 */
	public void scanBTv2(String[] paramArrayOfString, int paramInt) {
		// A scan starts only from NONE and does not change the mode. In the other modes an error
		// is reported and nothing is scanned.
		if (currentMode == WisePadController.ConnectionMode.NONE) {
			bluetoothController.startScan(paramArrayOfString, paramInt);
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.BTV2_ALREADY_STARTED);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}

	/**
	 * stops scanning for Bluetooth v2 devices
	 */
	public void stopScanBTv2() {
		// Stops the scan and always posts the stopped notice, whatever the mode.
		bluetoothController.stopScan();
		handler.post(new BTv2ScanStoppedNotifier(this));
	}

	/**
	 * starts Bluetooth v2 mode
	 * 
	 * @param paramArrayOfString
	 *            an array of strings for the devices to be scanned (nullable)
	 */
	@Deprecated
	public void startBTv2(String[] paramArrayOfString) {
		if (currentMode == WisePadController.ConnectionMode.NONE) {
			// The mode is set before connecting so the callbacks from connect already see
			// BLUETOOTH_2. If the connection fails, notifyBtv2Disconnected returns the mode to NONE.
			currentMode = WisePadController.ConnectionMode.BLUETOOTH_2;
			bluetoothController.connect(paramArrayOfString);
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.BTV2_ALREADY_STARTED);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}

	/**
	 * starts Bluetooth v2 mode
	 * 
	 * @param paramBluetoothDevice
	 *            the BluetoothDevice object representing the remote device
	 */
	public void startBTv2(BluetoothDevice paramBluetoothDevice) {
		// Follows the same mode rules as the deprecated startBTv2: it works only from NONE, and
		// the mode becomes BLUETOOTH_2 before the connection is tried.
		if (currentMode == WisePadController.ConnectionMode.NONE) {
			currentMode = WisePadController.ConnectionMode.BLUETOOTH_2;
			bluetoothController.connect(paramBluetoothDevice);
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.BTV2_ALREADY_STARTED);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}

	public void startBTv2WithSocket(BluetoothDevice paramBluetoothDevice, BluetoothSocket paramBluetoothSocket) {
		// Works like startBTv2(BluetoothDevice), but hands the link the socket the caller passed
		// in.
		if (currentMode == WisePadController.ConnectionMode.NONE) {
			currentMode = WisePadController.ConnectionMode.BLUETOOTH_2;
			bluetoothController.connect(paramBluetoothDevice, paramBluetoothSocket);
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.BTV2_ALREADY_STARTED);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}

	/**
	 * stops Bluetooth v2 mode
	 */
	public void stopBTv2() {
		// On the new protocol bbDeviceController is told first. The link then stops and the mode
		// returns to NONE at once, whether or not a disconnect notice follows. newProtocol is
		// cleared only in notifyBtv2Disconnected.
		if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			if (newProtocol) {
				bbDeviceController.disconnectBluetooth2();
			}
			bluetoothController.stop();
			currentMode = WisePadController.ConnectionMode.NONE;
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else {
			notifyError(WisePadController.Error.COMM_LINK_UNINITIALIZED);
		}
	}

	/**
	 * scans for Bluetooth v4 devices
	 * 
	 * @param paramArrayOfString
	 *            an array of strings for the devices to be scanned (nullable)
	 * @param paramInt
	 *            the time limit for scanning
	 */
	@Deprecated
	public void scanBTv4(String[] paramArrayOfString, int paramInt) {
		if (currentMode == WisePadController.ConnectionMode.NONE) {
			// Low energy needs API level 18 or later and the bluetooth_le system feature. Without
			// either, BTV4_NOT_SUPPORTED is reported.
			if ((Build.VERSION.SDK_INT >= 18) && (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")))
				bluetoothController.startScanLe(paramArrayOfString, paramInt);
			else
				notifyError(WisePadController.Error.BTV4_NOT_SUPPORTED);
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.BTV4_ALREADY_STARTED);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}

	/**
	 * stops scanning for Bluetooth v4 devices
	 */
	@Deprecated
	public void stopScanBTv4() {
		// The stopped notice is posted only when low energy is supported, after stopScanLe has
		// run.
		if ((Build.VERSION.SDK_INT >= 18) && (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")))
			bluetoothController.stopScanLe();
		else {
			notifyError(WisePadController.Error.BTV4_NOT_SUPPORTED);
			return;
		}
		handler.post(new BTv4ScanStoppedNotifier(this));
	}

	/**
	 * connects to a Bluetooth v4 device
	 * 
	 * @param paramBluetoothDevice
	 *            BluetoothDevice object
	 */
	@Deprecated
	public void connectBTv4(BluetoothDevice paramBluetoothDevice) {
		if (currentMode == WisePadController.ConnectionMode.NONE) {
			if ((Build.VERSION.SDK_INT >= 18) && (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))) {
				// The mode is set before the attempt, and any running LE scan is stopped before
				// connectLe is called.
				currentMode = WisePadController.ConnectionMode.BLUETOOTH_4;
				bluetoothController.stopScanLe();
				bluetoothController.connectLe(paramBluetoothDevice);
			} else {
				notifyError(WisePadController.Error.BTV4_NOT_SUPPORTED);
			}
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.BTV4_ALREADY_STARTED);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}

	public void connectBTv4WithGatt(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, DeviceConfig paramBluetoothDeviceInfo, Object paramObject) {
		// Makes the same mode and feature checks as connectBTv4, but takes an existing GATT
		// connection and characteristic instead of a device. The last argument is passed on
		// unchanged.
		if (currentMode == WisePadController.ConnectionMode.NONE) {
			if ((Build.VERSION.SDK_INT >= 18) && (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))) {
				currentMode = WisePadController.ConnectionMode.BLUETOOTH_4;
				bluetoothController.connectGatt(paramBluetoothGatt, paramBluetoothGattCharacteristic, paramBluetoothDeviceInfo, paramObject);
			} else {
				notifyError(WisePadController.Error.BTV4_NOT_SUPPORTED);
			}
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			notifyError(WisePadController.Error.BTV4_ALREADY_STARTED);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}

	public void internalFunction3(String paramString) {
		// Sends the caller's hex after commandPrefix, checked only for being non-empty, on command
		// -112, the same command that injectSessionKey uses.
		if (newProtocol) {
			notifyError(WisePadController.Error.CMD_NOT_AVAILABLE);
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		if ((paramString == null) || (paramString.equals(""))) {
			notifyError(WisePadController.Error.INPUT_INVALID);
			return;
		}

		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		localByteArrayOutputStream.write(commandPrefix);
		byte[] arrayOfByte = HexUtil.hexToBytes(paramString);
		localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
		boolean bool = sendRequest(new CommandPacket((byte) -112, localByteArrayOutputStream.toByteArray()));
		if (!bool)
			notifyError(WisePadController.Error.DEVICE_BUSY);
	}

	public void internalFunction4() {
		// Makes the same request as getDeviceInfo (command 8 with commandPrefix), but sets
		// useBbDeviceOta, so notifyDeviceInfo hands the answer to the OTA controller instead of
		// the host. On the new protocol it calls bbDeviceController.getDeviceInfo and leaves the
		// flag unchanged.
		if (newProtocol) {
			bbDeviceController.getDeviceInfo();
			return;
		}

		if ((currentMode == WisePadController.ConnectionMode.AUDIO) && (!HeadsetPlugReceiver.isHeadsetPlugged(headsetReceiver))) {
			notifyAudioDeviceNotFound();
			return;
		}

		responseHandler.resetLastCommand();
		useBbDeviceOta = true;
		sendRequest(new CommandPacket((byte) 8, new byte[] { commandPrefix }));
	}

	/**
	 * disconnects Bluetooth v4 connection that was started through
	 * connectBTv4(BluetoothDevice paramBluetoothDevice)
	 */
	@Deprecated
	public void disconnectBTv4() {
		// Mirrors stopBTv2 for low energy, with the same API-level and feature check as
		// connectBTv4.
		if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			if ((Build.VERSION.SDK_INT >= 18) && (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))) {
				if (newProtocol) {
					bbDeviceController.disconnectBluetooth4Api();
				}
				bluetoothController.disconnect();
				currentMode = WisePadController.ConnectionMode.NONE;
			} else {
				notifyError(WisePadController.Error.BTV4_NOT_SUPPORTED);
			}
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else if (currentMode == WisePadController.ConnectionMode.SERIAL) {
			notifyError(WisePadController.Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		} else {
			notifyError(WisePadController.Error.COMM_LINK_UNINITIALIZED);
		}
	}

	/**
	 * resets the communication of the current connection
	 */
	public void resetWisePadController() {
		// Sets resetting, which makes onCommandReceived and sendPacket drop everything until the
		// next CommandPacket goes out through sendRequest. In NONE or SERIAL nothing happens and
		// no error is reported.
		if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			resetting = true;
			audioChannel.reset();
		} else if ((currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) || (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4)) {
			resetting = true;
			bluetoothController.cancel();
		}
	}

	/**
	 * turns the debug log (android.util.Log, tag WisePadController) on or off
	 */
	public static void setDebugLogEnabled(boolean paramBoolean) {
		LogUtil.enabled = paramBoolean;
	}

	/**
	 * connects a Bluetooth device: low energy devices as connectBTv4, the others as startBTv2
	 */
	public void connect(BluetoothDevice paramBluetoothDevice) {
		// Only DEVICE_TYPE_LE takes the low-energy path. Classic, dual-mode and unknown devices
		// all go to startBTv2.
		if (paramBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
			connectBTv4(paramBluetoothDevice);
		} else {
			startBTv2(paramBluetoothDevice);
		}
	}

	/**
	 * closes the current connection, whichever it is; without one it does nothing
	 */
	public void disconnect() {
		if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_2) {
			stopBTv2();
		} else if (currentMode == WisePadController.ConnectionMode.BLUETOOTH_4) {
			disconnectBTv4();
		} else if (currentMode == WisePadController.ConnectionMode.AUDIO) {
			stopAudio();
		}
	}

	/**
	 * A classic link is up once the firmware version is known.
	 */
	protected final void proceedWithStep(DeviceStep paramDeviceStep) {
		// Other steps are ignored here. The device reported is the one held in
		// BluetoothLink.btv2Device.
		if (paramDeviceStep == DeviceStep.VERSION_CHECKED) {
			notifyBtv2Connected(BluetoothLink.btv2Device);
		}
	}

	/**
	 * decode Hex TLV
	 * 
	 * @param paramString
	 *            the TLV hex string
	 * @return a Hashtable of decoded TLV
	 */
	public static Hashtable<String, String> decodeTlv(String paramString) {
		return TlvParser.parseTlv(paramString);
	}

	protected static final byte[] magicBytes = { -52, 109, 97, 29 };
	protected static byte[] ownerBytes = { 67, 66, 47, 78, 111, 80, 97 };
	/**
	 * Maps a currency code, written as four zero-padded digits, to its number of decimal places
	 * (0, 2 or 3); the static block fills it. setAmount and enableInputAmount accept only codes
	 * found here, and the places decide how the 12-digit amount is split.
	 */
	protected static final Hashtable<String, Integer> decimalPlacesByCurrency = new Hashtable();
	/**
	 * The first payload byte of most old-protocol commands, chosen once in the static block from
	 * the phone model.
	 */
	protected static byte commandPrefix;
	/**
	 * Set in the static block to 2000, 4000 or 7350 from the phone model, and used there to pick
	 * commandPrefix.
	 */
	protected static int blockSize;
	/**
	 * Raised by a ready frame in onCommandReceived, and cleared by the next frame and by every
	 * CommandPacket sent.
	 */
	protected static boolean ackPending = false;
	static Context context;
	/**
	 * Created while the class loads, so it posts to the Looper of the loading thread. Every notify
	 * method goes through it.
	 */
	static Handler handler = new Handler();
	private static AudioPlayer audioChannel;
	private static SoundRecorder audioMonitor;
	private static ResponseHandler responseHandler;
	private static HeadsetPlugReceiver headsetReceiver;
	protected static WisePadController.WisePadControllerListener listener;
	static BluetoothLink bluetoothController;
	protected static BBDeviceController bbDeviceController;
	/**
	 * Starts as null. While it is null, compareBytes rates the firmware below any version it is
	 * compared with.
	 */
	protected static byte[] firmwareVersion = null;
	/**
	 * Chooses the path of every public method: true goes through bbDeviceController, false builds
	 * raw packets. The two disconnect notices and resetAudioState set it back to false.
	 */
	protected static boolean newProtocol = false;
	/**
	 * Starts at NONE in the constructor. In NONE, sendRequest reports COMM_LINK_UNINITIALIZED and
	 * the start methods are allowed to run.
	 */
	private static WisePadController.ConnectionMode currentMode;
	private static int savedVolume = 0;
	/**
	 * Set by resetWisePadController and cleared by the next CommandPacket that goes through
	 * sendRequest.
	 */
	private static boolean resetting = false;
	/**
	 * The size of the last application list, -1 until notifyAppList runs.
	 */
	private static int applicationCount = -1;
	/**
	 * Raised when requestSetAmount finds no stored transaction. It tells setAmount to send the
	 * payload at once.
	 */
	private static boolean setAmountPending = false;
	/**
	 * Amount, cashback, currency and type as stored by setAmount for sendSetAmountCommand. The
	 * amounts are decimal strings that have already matched the pattern.
	 */
	private static String amountText = "0";
	private static String cashbackText = "0";
	private static String currencyCode = "";
	private static WisePadController.TransactionType transactionType = null;
	private static WisePadController.CurrencyCharacter[] currencyCharacters = null;
	/**
	 * When true, sendSetAmountCommand appends the currency display block; it is false at start.
	 */
	protected static boolean sendCurrencyCharacters = false;
	/**
	 * The printer data and its progress, read by sendNextPrinterBlock. The index and count stay at
	 * -1 until sendPrinterData sets them.
	 */
	private static byte[] printerData = null;
	private static int printerBlockIndex = -1;
	private static int printerBlockCount = -1;
	protected static boolean amountInputEnabled;
	/**
	 * The input to encrypt, kept with the slice index that sendNextEncryptBlock reads.
	 */
	static byte[] dataToEncrypt;
	static int encryptBlockIndex = 0;
	protected static boolean sessionKeyInjected = false;
	private static boolean emvCardNumberMode;
	/**
	 * Set by internalFunction4 and cleared by getDeviceInfo; notifyDeviceInfo reads it to decide
	 * where the answer goes.
	 */
	private static boolean useBbDeviceOta = false;
	/**
	 * Ordinal tables built lazily by getCheckCardModeMap and getEmvOptionMap.
	 */
	private static int[] checkCardModeMap;
	private static int[] emvOptionMap;

	static {
		// phone models that need the alternative command prefix
		int i = 0;
		// Matching is exact and ignores case. The flag only decides the low bit of commandPrefix
		// below.
		if ((Build.MODEL.equalsIgnoreCase("mb860")) || (Build.MODEL.equalsIgnoreCase("droid2")) || (Build.MODEL.equalsIgnoreCase("LG-P920")) || (Build.MODEL.equalsIgnoreCase("DROIDX")) || (Build.MODEL.equalsIgnoreCase("MB525")) || (Build.MODEL.equalsIgnoreCase("ME722")) || (Build.MODEL.equalsIgnoreCase("MT870")) || (Build.MODEL.equalsIgnoreCase("XT800")) || (Build.MODEL.equalsIgnoreCase("XT882")) || (Build.MODEL.equalsIgnoreCase("ME600")) || (Build.MODEL.equalsIgnoreCase("HTC T528w")) || (Build.MODEL.equalsIgnoreCase("milestone")) || (Build.MODEL.equalsIgnoreCase("MB855")) || (Build.MODEL.equalsIgnoreCase("DROID RAZR HD")) || (Build.MODEL.equalsIgnoreCase("MT680")) || (Build.MODEL.equalsIgnoreCase("GT-P3110")) || (Build.MODEL.equalsIgnoreCase("XT702")) || (Build.MODEL.equalsIgnoreCase("ST25i")) || (Build.MODEL.equalsIgnoreCase("Q10")) || (Build.MODEL.equalsIgnoreCase("ME525+")) || (Build.MODEL.equalsIgnoreCase("MB612")) || (Build.MODEL.equalsIgnoreCase("XT1058")) || (Build.MODEL.equalsIgnoreCase("DROID Pro")) || (Build.MODEL.equalsIgnoreCase("DROID X2")) || (Build.MODEL.equalsIgnoreCase("Motorola Electrify")) || (Build.MODEL.equalsIgnoreCase("MT620"))) {
			i = 1;
		}

		// blockSize comes from two more model lists. A match in the first gives 2000, a match in
		// the second gives 4000 (some entries there match as uppercase substrings), and any other
		// model gets 7350. A model that is also in the earlier list keeps both effects.
		if ((!Build.MODEL.equalsIgnoreCase("L39H")) && (!Build.MODEL.equalsIgnoreCase("C6902")) && (!Build.MODEL.equalsIgnoreCase("C6903")) && (!Build.MODEL.equalsIgnoreCase("C6906")) && (!Build.MODEL.equalsIgnoreCase("GT-I8268")) && (!Build.MODEL.equalsIgnoreCase("vivo S3")) && (!Build.MODEL.equalsIgnoreCase("G17")) && (!Build.MODEL.equalsIgnoreCase("GHONG W100")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A65")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A366t")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A520")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A500")) && (!Build.MODEL.equalsIgnoreCase("XT390")) && (!Build.MODEL.equalsIgnoreCase("VS930 4G")) && (!Build.MODEL.equalsIgnoreCase("GT-S6102")) && (!Build.MODEL.equalsIgnoreCase("SCH-R680")) && (!Build.MODEL.equalsIgnoreCase("MT620")) && (!Build.MODEL.equalsIgnoreCase("Huawei-M835")) && (!Build.MODEL.equalsIgnoreCase("VS840 4G")) && (!Build.MODEL.equalsIgnoreCase("LG-LS840")) && (!Build.MODEL.equalsIgnoreCase("LG-P999")) && (!Build.MODEL.equalsIgnoreCase("SCH-I200")) && (!Build.MODEL.equalsIgnoreCase("SGH-T769")) && (!Build.MODEL.equalsIgnoreCase("HUAWEI T8950")) && (!Build.MODEL.equalsIgnoreCase("YUSUN--W 800")) && (!Build.MODEL.equalsIgnoreCase("ZTE-T U830")) && (!Build.MODEL.equalsIgnoreCase("IM-A850K"))) {
			if ((!Build.MODEL.equalsIgnoreCase("Lenovo A360")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A690")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A789")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A798T")) && (!Build.MODEL.equalsIgnoreCase("Lenovo S720")) && (!Build.MODEL.equalsIgnoreCase("Lenovo S880")) && (!Build.MODEL.equalsIgnoreCase("Nexus One")) && (!Build.MODEL.equalsIgnoreCase("HTC One X")) && (!Build.MODEL.equalsIgnoreCase("HTC X920e")) && (!Build.MODEL.equalsIgnoreCase("TOOKY T1982")) && (!Build.MODEL.equalsIgnoreCase("TOOKY T85")) && (!Build.MODEL.equalsIgnoreCase("Hyundai H6")) && (!Build.MODEL.equalsIgnoreCase("HUAWEI T8951")) && (!Build.MODEL.equalsIgnoreCase("R801")) && (!Build.MODEL.equalsIgnoreCase("XT800")) && (!Build.MODEL.equalsIgnoreCase("MI 1SC")) && (!Build.MODEL.equalsIgnoreCase("MI-One Plus")) && (!Build.MODEL.equalsIgnoreCase("MI 2")) && (!Build.MODEL.equalsIgnoreCase("MI 2S")) && (!Build.MODEL.equalsIgnoreCase("LG-LS970")) && (!Build.MODEL.equalsIgnoreCase("LG-E975")) && (!Build.MODEL.equalsIgnoreCase("ST25i")) && (!Build.MODEL.equalsIgnoreCase("LT22i")) && (!Build.MODEL.equalsIgnoreCase("K-Touch W619")) && (!Build.MODEL.equalsIgnoreCase("U705T")) && (!Build.MODEL.equalsIgnoreCase("HTC One X+")) && (!Build.MODEL.equalsIgnoreCase("C771")) && (!Build.MODEL.equalsIgnoreCase("ADR6400L")) && (!Build.MODEL.equalsIgnoreCase("VS920 4G")) && (!Build.MODEL.equalsIgnoreCase("LG-E739")) && (!Build.MODEL.equalsIgnoreCase("LG-MS840")) && (!Build.MODEL.equalsIgnoreCase("7260A")) && (!Build.MODEL.equalsIgnoreCase("Lenovo P700i")) && (!Build.MODEL.equalsIgnoreCase("R811")) && (!Build.MODEL.equalsIgnoreCase("GT-I9082i")) && (!Build.MODEL.equalsIgnoreCase("R821T")) && (!Build.MODEL.equalsIgnoreCase("2013022")) && (!Build.MODEL.equalsIgnoreCase("Lenovo A750")) && (!Build.MODEL.equalsIgnoreCase("H30-T00")) && (!Build.MODEL.equalsIgnoreCase("HTC S720t")) && (!Build.MODEL.equalsIgnoreCase("GT-I9082")) && (!Build.MODEL.equalsIgnoreCase("S36h")) && (!Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")) && (!Build.MODEL.equalsIgnoreCase("SM-N9009")) && (!Build.MODEL.equalsIgnoreCase("SM-N9005")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")) && (!Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905"))) {
				blockSize = 7350;
			} else {
				blockSize = 4000;
			}
		} else {
			blockSize = 2000;
		}

		// The flag adds 1 to the base prefix of each block size: 2000 gives 2 or 3, 4000 gives 0
		// or 1, and 7350 gives 16 or 17. A flagged model with the default 7350 therefore sends 17
		// as its prefix.
		if (i != 0) {
			if (blockSize == 2000) {
				commandPrefix = 3;
			} else if (blockSize == 4000) {
				commandPrefix = 1;
			} else {
				commandPrefix = 17;
			}
		} else if (blockSize == 2000) {
			commandPrefix = 2;
		} else if (blockSize == 4000) {
			commandPrefix = 0;
		} else {
			commandPrefix = 16;
		}

		// Zero-decimal currencies. The pattern in setAmount then allows no dot, and all 12 digits
		// are integer digits.
		decimalPlacesByCurrency.put("0108", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0152", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0174", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0262", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0324", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0352", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0392", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0410", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0548", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0600", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0646", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0704", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0800", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0940", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0950", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0952", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0953", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0974", Integer.valueOf(0));
		decimalPlacesByCurrency.put("0990", Integer.valueOf(0));

		// Two-decimal currencies. Amounts get 10 integer and 2 fraction digits.
		decimalPlacesByCurrency.put("0008", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0012", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0032", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0036", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0044", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0050", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0051", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0052", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0060", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0064", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0068", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0072", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0084", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0090", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0096", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0104", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0116", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0124", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0132", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0136", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0144", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0156", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0170", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0188", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0191", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0192", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0203", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0208", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0214", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0222", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0230", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0232", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0238", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0242", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0270", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0292", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0320", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0328", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0332", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0340", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0344", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0348", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0356", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0360", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0364", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0376", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0388", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0398", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0404", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0408", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0417", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0418", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0422", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0426", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0428", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0430", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0440", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0446", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0454", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0458", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0462", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0478", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0480", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0484", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0496", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0498", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0504", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0516", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0524", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0532", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0533", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0554", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0558", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0566", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0578", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0586", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0590", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0598", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0604", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0608", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0634", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0643", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0654", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0678", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0682", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0690", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0694", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0702", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0706", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0710", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0728", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0748", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0752", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0756", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0760", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0764", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0776", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0780", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0784", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0807", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0818", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0826", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0834", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0840", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0858", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0860", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0882", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0886", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0901", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0931", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0932", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0934", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0936", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0937", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0938", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0941", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0943", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0944", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0946", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0947", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0948", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0949", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0951", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0967", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0968", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0969", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0970", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0971", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0972", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0973", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0975", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0976", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0977", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0978", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0979", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0980", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0981", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0984", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0985", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0986", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0997", Integer.valueOf(2));
		decimalPlacesByCurrency.put("0998", Integer.valueOf(2));

		// Three-decimal currencies. Amounts get 9 integer and 3 fraction digits, so "1.5" becomes
		// "000000001" + "500".
		decimalPlacesByCurrency.put("0048", Integer.valueOf(3));
		decimalPlacesByCurrency.put("0368", Integer.valueOf(3));
		decimalPlacesByCurrency.put("0400", Integer.valueOf(3));
		decimalPlacesByCurrency.put("0414", Integer.valueOf(3));
		decimalPlacesByCurrency.put("0434", Integer.valueOf(3));
		decimalPlacesByCurrency.put("0512", Integer.valueOf(3));
		decimalPlacesByCurrency.put("0788", Integer.valueOf(3));
	}

	/**
	 * Built once and then cached, this table is indexed by ordinal. With the ordinals SWIPE 0,
	 * INSERT 1, TAP 2 and SWIPE_OR_INSERT 3 it holds {2, 3, 4, 1}. checkCard(Hashtable) switches
	 * on these numbers rather than on the enum.
	 */
	private static int[] getCheckCardModeMap() {
		if (checkCardModeMap != null) {
			return checkCardModeMap;
		}
		int[] arrayOfInt = new int[WisePadController.CheckCardMode.values().length];
		try {
			arrayOfInt[WisePadController.CheckCardMode.INSERT.ordinal()] = 3;
		} catch (NoSuchFieldError localNoSuchFieldError1) {
		}
		try {
			arrayOfInt[WisePadController.CheckCardMode.SWIPE.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError2) {
		}
		try {
			arrayOfInt[WisePadController.CheckCardMode.SWIPE_OR_INSERT.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError3) {
		}
		try {
			arrayOfInt[WisePadController.CheckCardMode.TAP.ordinal()] = 4;
		} catch (NoSuchFieldError localNoSuchFieldError4) {
		}
		checkCardModeMap = arrayOfInt;
		return arrayOfInt;
	}

	/**
	 * Works the same way for EmvOption and gives {1, 2}. Both startEmv methods read it on the new
	 * protocol.
	 */
	private static int[] getEmvOptionMap() {
		if (emvOptionMap != null) {
			return emvOptionMap;
		}
		int[] arrayOfInt = new int[WisePadController.EmvOption.values().length];
		try {
			arrayOfInt[WisePadController.EmvOption.START.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError1) {
		}
		try {
			arrayOfInt[WisePadController.EmvOption.START_WITH_FORCE_ONLINE.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError2) {
		}
		emvOptionMap = arrayOfInt;
		return arrayOfInt;
	}

	/** The link the controller talks over. */
	public enum ConnectionMode { NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL }

	public enum Error { UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID, CRC_ERROR, FAIL_TO_START_AUDIO, COMM_LINK_UNINITIALIZED, INVALID_FUNCTION_IN_CURRENT_MODE, BTV2_ALREADY_STARTED, FAIL_TO_START_BTV2, BTV4_ALREADY_STARTED, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL, COMM_ERROR, INPUT_INVALID_FORMAT, CASHBACK_NOT_SUPPORTED }

	public enum BatteryStatus { LOW, CRITICALLY_LOW }

	public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

	public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, TAP_CARD_DETECTED }

	public enum StartEmvResult { SUCCESS, FAIL }

	public enum EmvOption { START, START_WITH_FORCE_ONLINE }

	/**
	 * sendSetAmountCommand writes one type code per constant, and setAmount applies its amount
	 * rules per constant, with no rule for INQUIRY.
	 */
	public enum TransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND }

	public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_SCHEME_NOT_MATCHED, CONDITION_NOT_SATISFIED, NO_EMV_APPS }

	public enum PinEntryResult { ENTERED, CANCEL, TIMEOUT, BYPASS, WRONG_PIN_LENGTH, INCORRECT_PIN, NO_PIN, KEY_ERROR }

	public enum PinEntrySource { KEYPAD, PHONE }

	public enum PhoneEntryResult { ENTERED, TIMEOUT, WRONG_LENGTH, CANCEL, BYPASS }

	public enum TerminalSettingStatus { SUCCESS, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_FOUND, BOOTLOADER_NOT_SUPPORT, TAG_INCORRECT }

	public enum PrinterResult { SUCCESS, NO_PAPER, WRONG_CMD }

	public enum PrintResult { SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR }

	public enum SessionError { FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED }

	public enum ReferralResult { APPROVED, DECLINED }

	/**
	 * Only the Hashtable form of enableInputAmount reads this, and only when the firmware is at
	 * least the version it checks.
	 */
	public enum AmountInputType { AMOUNT_AND_CASHBACK, AMOUNT_ONLY, CASHBACK_ONLY }

	public enum EncryptionMethod { TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2 }

	public enum EncryptionKeySource { BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY }

	public enum EncryptionPaddingMethod { ZERO_PADDING, PKCS7 }

	public enum EncryptionKeyUsage { TEK, TAK, TPK }

	public enum DisplayText { AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, PROCESSING, LAST_PIN_TRY, SELECT_ACCOUNT, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, APPROVED_PLEASE_SIGN, INSERT_OR_SWIPE_CARD, INSERT_OR_TAP_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, AUTHORISING, MULTIPLE_CARDS_DETECTED, ONLINE_REQUIRED, TAP_CARD_AGAIN, TRY_ANOTHER_INTERFACE, WELCOME }

	/** The characters the reader can draw (GlyphTable holds their bitmaps). */
	public enum CurrencyCharacter { A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, SPACE, DOT, SLASH_AND_DOT, DOLLAR, EURO, POUND, YEN, YUAN, WON, RUPEE, RIYAL, RIYAL_2, DIRHAM }

	/**
	 * The host's callbacks. Every method has an empty default, so a host overrides only what it
	 * handles. Hosts written for the named link events (onConnected, onDisconnected, onScan*,
	 * onReturnScanResults, onError with a message) get them through the defaults of the
	 * BTv2/BTv4 callbacks, which forward there.
	 */
	public interface WisePadControllerListener {
		default void onWaitingForCard(CheckCardMode checkCardMode) {}
		default void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {}
		default void onReturnCancelCheckCardResult(boolean isSuccess) {}
		default void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {}
		default void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn) {}
		default void onReturnTransactionResult(TransactionResult transactionResult) {}
		default void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data) {}
		default void onReturnTransactionLog(String tlv) {}
		default void onReturnBatchData(String tlv) {}
		default void onReturnReversalData(String tlv) {}
		default void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data) {}
		default void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {}
		default void onReturnAmountConfirmResult(boolean isSuccess) {}
		default void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {}
		default void onReturnEmvCardNumber(String cardNumber) {}
		default void onReturnEmvTransactionLog(String[] transactionLogs) {}
		default void onReturnEmvLoadLog(String[] dataList) {}
		default void onReturnEmvCardBalance(boolean isSuccess, String hexString) {}
		default void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {}
		default void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {}
		/**
		 * The one-argument form forwards with null data, so overriding only the two-argument form
		 * catches both.
		 */
		default void onReturnInjectSessionKeyResult(boolean isSuccess) { onReturnInjectSessionKeyResult(isSuccess, null); }
		default void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {}
		default void onReturnEnableInputAmountResult(boolean isSuccess) {}
		default void onReturnDisableInputAmountResult(boolean isSuccess) {}
		default void onReturnAmount(Hashtable<String, String> data) {}
		default void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {}
		default void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String tagValue) {}
		default void onReturnViposExchangeApduResult(String apdu) {}
		default void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {}
		default void onReturnPrinterResult(PrinterResult printerResult) {}
		/**
		 * These defaults forward to onRequestPrintData and onPrintDataEnd, so a host may implement
		 * either name.
		 */
		default void onRequestPrinterData(int index, boolean isReprint) { onRequestPrintData(index, isReprint); }
		default void onPrinterOperationEnd() { onPrintDataEnd(); }
		default void onRequestSelectApplication(ArrayList<String> appList) {}
		default void onRequestSetAmount() {}
		default void onRequestPinEntry(PinEntrySource pinEntrySource) {}
		default void onRequestVerifyID(String tlv) {}
		default void onRequestCheckServerConnectivity() {}
		default void onRequestOnlineProcess(String tlv) {}
		default void onRequestTerminalTime() {}
		default void onRequestDisplayText(DisplayText displayText) {}
		default void onRequestClearDisplay() {}
		default void onRequestReferProcess(String pan) {}
		default void onRequestAdviceProcess(String tlv) {}
		default void onRequestFinalConfirm() {}
		default void onRequestInsertCard() {}
		default void onBatteryLow(BatteryStatus batteryStatus) {}
		default void onAudioDeviceNotFound() {}
		default void onDevicePlugged() {}
		default void onDeviceUnplugged() {}
		default void onError(Error error) { onError(error, ""); }
		default void onBTv2Detected() {}
		default void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) { onReturnScanResults(foundDevices); }
		default void onBTv2DeviceNotFound() {}
		default void onBTv2Connected(BluetoothDevice bluetoothDevice) { onConnected(bluetoothDevice); }
		default void onBTv2Disconnected() { onDisconnected(); }
		default void onBTv2ScanStopped() { onScanStopped(); }
		default void onBTv2ScanTimeout() { onScanTimeout(); }
		default void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices) { onReturnScanResults(foundDevices); }
		/**
		 * A low-energy connection forwards with a null device, unlike onBTv2Connected.
		 */
		default void onBTv4Connected() { onConnected(null); }
		default void onBTv4Disconnected() { onDisconnected(); }
		default void onBTv4ScanStopped() { onScanStopped(); }
		default void onBTv4ScanTimeout() { onScanTimeout(); }
		// The named link events and the calls of the newer reader generation.
		default void onConnected(BluetoothDevice bluetoothDevice) {}
		default void onDisconnected() {}
		default void onError(Error error, String errorMessage) {}
		default void onScanStopped() {}
		default void onScanTimeout() {}
		default void onReturnScanResults(List<BluetoothDevice> foundDevices) {}
		default void onRequestPrintData(int index, boolean isReprint) {}
		default void onPrintDataCancelled() {}
		default void onPrintDataEnd() {}
		default void onReturnPrintResult(PrintResult printResult) {}
		default void onWaitingReprintOrPrintNext() {}
		default void onReturnCAPKList(List<CAPK> capkList) {}
		default void onReturnCAPKDetail(CAPK capk) {}
		default void onReturnCAPKLocation(String location) {}
		default void onReturnUpdateCAPKResult(boolean isSuccess) {}
		default void onReturnEmvReport(String tlv) {}
		default void onReturnEmvReportList(Hashtable<String, String> data) {}
		default void onReturnEncryptPinResult(Hashtable<String, String> data) {}
		default void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {}
		default void onReturnPowerOffIccResult(boolean isSuccess) {}
		default void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {}
		default void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {}
		default void onRequestPanConfirm() {}
		default void onReturnPanConfirmResult(boolean isSuccess) {}
		default void onSessionInitialized() {}
		default void onSessionError(SessionError sessionError, String errorMessage) {}
	}
}
