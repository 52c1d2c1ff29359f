/*
 * Drives a card reader attached through the headset jack. It tracks headset plug events, sets the
 * music-stream volume, and exchanges command packets with the reader through CommandSender,
 * AudioPlayer and ResponseHandler; in remote mode it instead forwards calls to the imported device
 * controller held in emvDevice. Nearly all state is static, so the constructor resets it, and the
 * newest manager governs every reader of that state. Most request methods validate their input on
 * the calling thread, report problems through notifyError or notifyDisconnected, and run the real
 * exchange on a new thread through a task object. Replies come back through handleResponse and
 * dispatchCommand, and results reach the listener as callbacks posted to mainHandler. Several
 * flows span calls: notifyStart with setTransactionAmounts, ensureKeyReady with setSessionKey,
 * loadTagTable with onResponse, and the 240-byte chunk senders.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.callback.BBDeviceController;
import com.bbpos.callback.BBDeviceController.CheckCardMode;
import com.bbpos.callback.BBDeviceController.TransactionType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

final class EmvSwipeManager {
	/**
	 * Monitor for the key handshake. ensureKeyReady waits on it after sending its request.
	 * setSessionKey, the first-time key branch of handleResponse and a COMM_ERROR in notifyError
	 * each call notify on it to release that waiter.
	 */
	protected static final Object lock = new Object();
	static Context appContext;
	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper, and every
	 * callback posted through it runs on that thread.
	 */
	static Handler mainHandler;
	protected static byte[] tagBytes = {67, 66, 47, 78, 111, 80, 97};
	/**
	 * These collaborators are static but replaced by each new manager, so code holding the old
	 * references keeps talking to objects the newer manager no longer uses.
	 */
	static CommandSender commandSender;
	static AudioPlayer audioPlayer;
	static ResponseHandler responseHandler;
	/**
	 * Non-null from construction until deleteController clears it; checkNotDeleted treats null as
	 * "deleted".
	 */
	private static HeadsetReceiver headsetReceiver;
	protected static EmvSwipeController.EmvSwipeControllerListener listener;
	/**
	 * Supplied by RemoteSetupTask during sendAndWait and used by every remote-mode branch; in
	 * local mode it is not read except by notifyAutoConfigError while autoConfigRunning is set.
	 */
	protected static BBDeviceController emvDevice;
	static boolean volumeMaxed = false;
	/**
	 * Null means no key has been obtained yet. ensureKeyReady treats any non-null value as ready,
	 * including the placeholder that handleResponse stores when the reader answers the key request
	 * with status -15.
	 */
	protected static byte[] sessionKey = null;
	/**
	 * When true, most request methods skip the deletion, connection and busy checks, and several
	 * methods forward straight to emvDevice.
	 */
	protected static boolean remoteMode = false;
	/**
	 * While set, notifyAutoConfigError resets emvDevice instead of reporting, and releaseResources
	 * and deleteController leave an active DeviceSettings session running.
	 */
	protected static boolean autoConfigRunning = false;
	protected static boolean otaSkipped = false;
	protected static double amountValue = 0;
	private static int savedVolume = 0;
	/**
	 * Set by abortOperation. While true, handleResponse and dispatchCommand drop all input, until
	 * the next sendCommand clears it.
	 */
	private static boolean aborted = false;
	/**
	 * Size of the last list passed to notifyRecordCount. The initial -1 makes selectApplication
	 * reject every index until a list has arrived.
	 */
	private static int recordCount = -1;
	/**
	 * Set by notifyStart when the reader asks to start before any amounts exist;
	 * setTransactionAmounts clears it and starts the transaction once valid amounts are stored.
	 */
	static boolean startPending = false;
	/**
	 * The next four fields hold the normalized transaction inputs that setTransactionAmounts or
	 * startEmvWithOptions validate and buildTransactionData encodes; a null transactionType means
	 * nothing has been set yet.
	 */
	static String amount = "0";
	static String cashbackAmount = "0";
	static String currencyCode = "";
	static EmvSwipeController.TransactionType transactionType = null;
	/**
	 * dataBuffer and sendDataBuffer are cut into 240-byte chunks by sendNextChunk and
	 * sendNextFileChunk. Both use chunkIndex as the chunk number, and this file resets it in three
	 * places: the constructor, setEncryptedData and startDataEntry.
	 */
	static byte[] dataBuffer = null;
	static int chunkIndex = 0;
	static byte[] sendDataBuffer = null;
	protected static boolean ready = false;
	protected static boolean processing = false;
	/**
	 * State for the tag-table sequence started by loadTagTable: tagIds and tagValues are parallel
	 * arrays in ascending key order, tagIndex is the next entry to send, and responseMap collects
	 * each reply under its key.
	 */
	protected static Hashtable<Integer, String[]> tagTable = null;
	protected static String[] extraTags = null;
	private static int[] tagIds = null;
	static String[] tagValues = null;
	static int tagIndex = 0;
	static int tagPosition = 0;
	private static Hashtable<Integer, String> responseMap = null;
	/**
	 * Selects which callback class notifyAlternateFlag posts.
	 */
	static boolean alternateMode = false;
	protected static final byte[] markerBytes = {-30, -104, -30, 49};
	
	/**
	 * Makes this manager the active one. It resets all shared static state, creates fresh
	 * collaborators and points SwipeReader and DeviceSettings at them, then replaces any earlier
	 * headset receiver. It also records the current music volume so deleteController can restore
	 * it.
	 */
	protected EmvSwipeManager(Context context, EmvSwipeController.EmvSwipeControllerListener listener) {
		this.appContext = context.getApplicationContext();
		this.listener = listener;
		// Runs before the new sender and player are created, so it refreshes whatever
		// collaborators an earlier manager left; on first construction both are null and
		// refreshState skips them.
		refreshState(false);
		DebugLog.reset();
		SwipeReader.manager = this;
		// new Handler() binds to the calling thread's Looper, so the constructor must be called on
		// a Looper thread, normally the main thread.
		mainHandler = new Handler();
		commandSender = new CommandSender(this, context);
		audioPlayer = new AudioPlayer(this);
		responseHandler = new ResponseHandler(this);
		
		// Every static is reset here so that amounts, tag tables, flags or keys left by an earlier
		// manager cannot leak into this one; amounts start as empty strings, not the "0" of the
		// field initializers.
		sessionKey = null;
		remoteMode = false;
		autoConfigRunning = false;
		amountValue = 0;
		aborted = false;
		volumeMaxed = false;
		recordCount = -1;
		startPending = false;
		amount = "";
		cashbackAmount = "";
		currencyCode = "";
		transactionType = null;
		dataBuffer = null;
		chunkIndex = 0;
		ready = false;
		processing = false;
		tagTable = null;
		extraTags = null;
		tagIds = null;
		tagValues = null;
		tagIndex = 0;
		tagPosition = 0;
		responseMap = null;
		alternateMode = false;
		// DeviceSettings keeps its own static references, so they are repointed to the new
		// instances created above.
		DeviceSettings.manager = this;
		DeviceSettings.commandSender = commandSender;
		DeviceSettings.audioPlayer = audioPlayer;
		DeviceSettings.context = context;
		
		// headsetReceiver is static, so this removes the receiver registered by a previous
		// manager; any failure, such as it being already unregistered, is ignored.
		if (this.headsetReceiver != null) {
			try {
				this.appContext.unregisterReceiver(this.headsetReceiver);
			}
			catch (Exception e) {
			}
		}
		
		AudioManager am = (AudioManager)this.appContext.getSystemService(Context.AUDIO_SERVICE);
		// Restored by deleteController, which undoes the volume changes made by adjustVolume.
		savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetReceiver = new HeadsetReceiver(this, this);
		// Registered on the application context so it outlives the caller's context;
		// checkNotDeleted relies on this field staying non-null until deleteController runs.
		this.appContext.registerReceiver(headsetReceiver, headsetFilter);
	}
	
	/**
	 * Reloads DeviceSettings and refreshes only the collaborator whose setting actually changed:
	 * the player when audioOutputMode differs, the sender when invertedInput differs. The previous
	 * values must be read before reload overwrites them. The null checks cover the first
	 * construction, when neither collaborator exists yet.
	 */
	private static void refreshState(boolean requestRefresh) {
		int prevOutputMode = DeviceSettings.audioOutputMode;
		boolean prevInvertedInput = DeviceSettings.invertedInput;
		DeviceSettings.reload(requestRefresh);
		
		if (audioPlayer != null && prevOutputMode != DeviceSettings.audioOutputMode) {
			audioPlayer.refresh();
		}
		if (commandSender != null && prevInvertedInput != DeviceSettings.invertedInput) {
			commandSender.refresh();
		}
	}
	
	/**
	 * Guard for local-mode entry points. After deleteController has set headsetReceiver to null,
	 * every call that runs this throws IllegalStateException instead of touching released audio
	 * resources.
	 */
	private static void checkNotDeleted() {
		if (headsetReceiver == null) {
			throw new IllegalStateException("EmvSwipeController has been deleted already");
		}
	}
	
	/**
	 * Sets the music stream to the level used for talking to the reader. Depending on the device
	 * model and DeviceSettings, this happens immediately, after a delay, or through a retry task
	 * posted to mainHandler when the read-back volume differs from the requested one.
	 */
	final void adjustVolume() {
		final AudioManager am = (AudioManager)(appContext.getSystemService(Context.AUDIO_SERVICE));
		
		// On one specific device model, the stream is first dropped to zero before the branch
		// below picks the real level.
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		
		boolean slowVol = DeviceSettings.delayVolumeChange;
		
		// With delayVolumeChange set, nothing is changed now; DelayedVolumeTask runs on
		// mainHandler 300 ms later and receives the same AudioManager.
		if (slowVol) {
			mainHandler.postDelayed(new DelayedVolumeTask(this, am), 300);
		} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				mainHandler.post(new VolumeMuteRetryTask(this, am));
			}
		} else {
			// The target is the stream maximum less volumeOffset; with a maximum of 15 and an
			// offset of 2, the stream is set to 13.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceSettings.volumeOffset, 0);
			// Some devices ignore or clamp the first request, so the level is read back and
			// VolumeMaxRetryTask is posted when it does not equal the target.
			if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceSettings.volumeOffset) {
				mainHandler.post(new VolumeMaxRetryTask(this, am));
			}
		}
	}
	
	/**
	 * Blocks the caller until RemoteSetupTask, run on mainHandler, has supplied emvDevice and
	 * marked readyFlag, then pauses another 500 ms. Because the task needs mainHandler's thread,
	 * this must not be called on that thread, or the loop never ends.
	 */
	protected final void sendAndWait(final Hashtable<String, String> table) {
		// Cleared first so the loop waits for the device that this setup creates, not one left
		// from an earlier setup.
		emvDevice = null;
		final ReadyFlag readyFlag = new ReadyFlag(this);
		mainHandler.post(new RemoteSetupTask(this, readyFlag, table));
		
		// Polls every 10 ms with no timeout; an interrupt is printed and the loop keeps waiting.
		while (emvDevice == null || readyFlag.ready == false) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every command goes out through here. It resets the player's retry count and the processing
	 * and aborted flags, so a previous abort stops blocking replies. The return value is the
	 * sender's acceptance, and callers report false as DEVICE_BUSY.
	 */
	protected static boolean sendCommand(CommandPacket pkt) {
		audioPlayer.retryCount = 0;
		processing = false;
		aborted = false;
		return commandSender.sendCommand(pkt);
	}
	
	/**
	 * Sends a two-byte ResponsePacket with 0 as its second byte; sendCommandByteAlt differs only
	 * by using -14.
	 */
	protected static void sendCommandByte(byte cmdByte) {
		commandSender.sendMessage((DeviceMessage) new ResponsePacket(cmdByte, (byte) 0));
	}
	
	protected static void sendCommandByteAlt(byte cmdByte) {
		commandSender.sendMessage((DeviceMessage) new ResponsePacket(cmdByte, (byte) -14));
	}
	
	/**
	 * Sorts each reply by status byte, then by command byte, in a fixed priority order. Abort and
	 * session checks come first. Status-specific handling comes next; some statuses end there and
	 * others fall through. Finally, command-specific follow-ups run and the reply goes to
	 * commandSender for matching against the pending command.
	 */
	protected final void handleResponse(ResponsePacket resp) {
		// Cleared on every reply; only status -16 sets it again below.
		processing = false;
		
		if (aborted) {
			return;
		}
		
		// During an active DeviceSettings session, replies are not processed here: status -12
		// triggers a resend of the last command, and every other status is dropped.
		if (DeviceSettings.sessionActive) {
			if (resp.getStatus() == -12) {
				commandSender.resendLast();
			}
			return;
		}
		
		// Status -16 only marks the reader as processing; the reply is not passed on.
		if (resp.getStatus() == -16) {
			processing = true;
			return;
		}
		else if (resp.getStatus() == -14) {
			commandSender.resendLast();
			return;
		}
		else if (resp.getStatus() == -15) {
			// With no key yet, a -15 reply answers ensureKeyReady's request. The reply goes to the
			// sender, a placeholder key from hexToBytes("000000") is stored, and the waiter is
			// woken, so ensureKeyReady returns true.
			if (sessionKey == null) {
				commandSender.handleResponse(resp);
				sessionKey = SwipeReader.hexToBytes("000000");
				synchronized (lock) { lock.notify(); }
				return;
			}
			else if (commandSender.getPendingCommand() != resp.getCommand()) {
				return;
			}
			notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
		else if (resp.getStatus() == -13) {
			notifyError(EmvSwipeController.Error.TIMEOUT, "");
		}
		else if (resp.getStatus() == -12) {
			return;
		}
		else if (resp.getStatus() == -11) {
			notifyBatteryStatus(EmvSwipeController.BatteryStatus.LOW);
			commandSender.handleResponse(resp);
			if (resp.getCommand() == (byte)0x7a) {
				notifyCheckCardMode(EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
			} else if (resp.getCommand() == (byte)0x7e) {
				notifyPinEntry(true);
			} else if (resp.getCommand() == (byte)0x68) {
				sendNextFileChunk();
			}
			return;
		}
		else if (resp.getStatus() == -10) {
			notifyBatteryStatus(EmvSwipeController.BatteryStatus.CRITICALLY_LOW);
		}
		else if (resp.getCommand() == (byte)0x7a) {
			notifyCheckCardMode(EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
		} else if (resp.getCommand() == (byte)0x7e) {
			notifyPinEntry(true);
		} else if (resp.getCommand() == (byte)0x68) {
			sendNextFileChunk();
		}
		commandSender.handleResponse(resp);
	}
	
	/**
	 * Starts the stored transaction on a new thread once the reader is connected and no session is
	 * active. It is reached from notifyStart when amounts already exist, or from
	 * setTransactionAmounts when a start was pending.
	 */
	private void startTransaction() {
		if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
			notifyDisconnected();
			return;
		}
		else if (DeviceSettings.sessionActive) {
			notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			return;
		}
		
		Thread thread = new Thread(new StartTransactionTask(this));
		thread.start();
	}
	
	/**
	 * Encodes the stored amounts, currency and type into the transaction block. Each amount is
	 * padded to 12 digits, with the fraction width taken from the currency's exponent. The digit
	 * string goes to hexToBytes, which packs two characters per byte, as the two-byte currency
	 * check in setTransactionAmounts shows, so each amount takes 6 bytes.
	 */
	protected static byte[] buildTransactionData() {
		String amountText = amount;
		String cashbackText = cashbackAmount;
		String code = currencyCode;
		EmvSwipeController.TransactionType type = transactionType;
		String decStr = "";
		int decimalPlaces = 2;
		
		// Currencies missing from currencyExponents keep the default of 2 decimal places.
		if (TypeMapper.currencyExponents.containsKey(code)) {
			decimalPlaces = TypeMapper.currencyExponents.get(code);
		}
		
		// Pad the integer part to 12 - decimalPlaces digits and the fraction to decimalPlaces digits
		int dotIndex = amountText.indexOf(".");
		String intPart = amountText;
		
		if (dotIndex != -1) {
			intPart = amountText.substring(0, dotIndex);
			decStr = amountText.substring(dotIndex + 1);
		}
		// Worked example with 2 places: "12.5" splits into "12" and "5". The integer part is
		// left-padded to 10 digits, "0000000012", and the fraction right-padded to "50", giving
		// "000000001250".
		while (intPart.length() < 12 - decimalPlaces) {
			intPart = "0" + intPart;
		}
		// The fraction is only padded, never cut, so callers must already have limited it to
		// decimalPlaces digits, as the regex checks in setTransactionAmounts do.
		while (decStr.length() < decimalPlaces) {
			decStr = decStr + "0";
		}
		byte[] paddedA = SwipeReader.hexToBytes(intPart + decStr);
		
		// Same padding for the cashback amount
		dotIndex = cashbackText.indexOf(".");
		intPart = cashbackText;
		decStr = "";
		
		if (dotIndex != -1) {
			intPart = cashbackText.substring(0, dotIndex);
			decStr = cashbackText.substring(dotIndex + 1);
		}
		while (intPart.length() < 12 - decimalPlaces) {
			intPart = "0" + intPart;
		}
		while (decStr.length() < decimalPlaces) {
			decStr = decStr + "0";
		}
		byte[] paddedB = SwipeReader.hexToBytes(intPart + decStr);
		
		// Layout: amount (6 bytes), cashback (6 bytes), currency code (2 bytes for a 4-character
		// code), then one type byte. That is 15 bytes in the usual case.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] codeBytes = SwipeReader.hexToBytes(code);
		
		// Type bytes: GOODS 4, SERVICES 8, CASHBACK 2, INQUIRY 6, TRANSFER 16, PAYMENT 18, REFUND
		// 20. A null or any other type writes nothing, so the result is an empty array.
		if (type == EmvSwipeController.TransactionType.GOODS) {
			os.write(paddedA, 0, paddedA.length);
			os.write(paddedB, 0, paddedB.length);
			os.write(codeBytes, 0, codeBytes.length);
			os.write(4);
		} else if (type == EmvSwipeController.TransactionType.SERVICES) {
			os.write(paddedA, 0, paddedA.length);
			os.write(paddedB, 0, paddedB.length);
			os.write(codeBytes, 0, codeBytes.length);
			os.write(8);
		} else if (type == EmvSwipeController.TransactionType.CASHBACK) {
			os.write(paddedA, 0, paddedA.length);
			os.write(paddedB, 0, paddedB.length);
			os.write(codeBytes, 0, codeBytes.length);
			os.write(2);
		} else if (type == EmvSwipeController.TransactionType.INQUIRY) {
			// INQUIRY ignores the stored amounts and sends two 6-byte zero fields in their place.
			byte[] zeros = new byte[6];
			os.write(zeros, 0, zeros.length);
			os.write(zeros, 0, zeros.length);
			os.write(codeBytes, 0, codeBytes.length);
			os.write(6);
		} else if (type == EmvSwipeController.TransactionType.TRANSFER) {
			os.write(paddedA, 0, paddedA.length);
			os.write(paddedB, 0, paddedB.length);
			os.write(codeBytes, 0, codeBytes.length);
			os.write(16);
		} else if (type == EmvSwipeController.TransactionType.PAYMENT) {
			os.write(paddedA, 0, paddedA.length);
			os.write(paddedB, 0, paddedB.length);
			os.write(codeBytes, 0, codeBytes.length);
			os.write(18);
		} else if (type == EmvSwipeController.TransactionType.REFUND) {
			os.write(paddedA, 0, paddedA.length);
			os.write(paddedB, 0, paddedB.length);
			os.write(codeBytes, 0, codeBytes.length);
			os.write(20);
		}
		return os.toByteArray();
	}
	
	/**
	 * Copies chunk number chunkIndex of dataBuffer, at most 240 bytes, and sends it on a new
	 * thread with opts. chunkIndex is not advanced here. With a 500-byte buffer, chunk 2 holds
	 * bytes 480 to 499 (20 bytes), and chunk 3 computes a negative length and returns without
	 * sending.
	 */
	protected final void sendNextChunk(final Hashtable<String, Object> opts) {
		int byteLen;
		
		if (chunkIndex * 240 + 240 > dataBuffer.length) {
			byteLen = dataBuffer.length - chunkIndex * 240;
		} else {
			byteLen = 240;
		}
		
		// A zero or negative length means every chunk has been sent, so nothing more is started.
		if (byteLen <= 0) {
			return;
		}
		
		final byte[] chunk = new byte[byteLen];
		System.arraycopy(dataBuffer, chunkIndex * 240, chunk, 0, chunk.length);
		final int len = chunk.length;
		Thread t = new Thread(new SendChunkTask(this, opts, chunk, len));
		t.start();
	}
	
	/**
	 * Same chunking as sendNextChunk but over sendDataBuffer, without options. handleResponse
	 * calls it after each reply to command 0x68, so the file goes out one chunk per reply.
	 */
	protected final void sendNextFileChunk() {
		int byteLen;
		
		if (chunkIndex * 240 + 240 > sendDataBuffer.length) {
			byteLen = sendDataBuffer.length - chunkIndex * 240;
		} else {
			byteLen = 240;
		}
		
		if (byteLen <= 0) {
			return;
		}
		
		final byte[] chunk = new byte[byteLen];
		System.arraycopy(sendDataBuffer, chunkIndex * 240, chunk, 0, chunk.length);
		final int len = chunk.length;
		Thread t = new Thread(new SendFileChunkTask(this, chunk, len));
		t.start();
	}
	
	/**
	 * Sends the tag-table entry at tagIndex on a new thread, after the usual local-mode guards. It
	 * is called by loadTagTable for the first entry and by onResponse for each following one.
	 */
	private void sendNextApdu() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new SendApduTask(this));
		thread.start();
	}
	
	/**
	 * Runs after the main tag entries have all been answered. When there are no extra strings, or
	 * tagPosition has passed them all, it delivers responseMap to the listener. Otherwise it runs
	 * SendExtraApduTask; tagPosition is not advanced here.
	 */
	private void finishOrSendNext() {
		if (tagTable == null || extraTags == null || tagPosition >= extraTags.length) {
			notifyIntTable(responseMap);
			return;
		}
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new SendExtraApduTask(this));
		thread.start();
	}
	
	/**
	 * Records the reply for the entry just sent and moves to the next one. After the last entry,
	 * it stores the reply again under the last key, which leaves the same value. A reply not
	 * ending in 9000 stops the sequence and delivers the map gathered so far; otherwise the extra
	 * strings are sent.
	 */
	protected final void onResponse(String sw) {
		responseMap.put(tagIds[tagIndex], sw);
		tagIndex++;
		if (tagIndex < tagValues.length) {
			sendNextApdu();
		}
		if (tagIndex >= tagValues.length) {
			responseMap.put(tagIds[tagIndex - 1], sw);
			
			if (!sw.endsWith("9000")) {
				notifyIntTable(responseMap);
				return;
			}
			finishOrSendNext();
		}
	}
	
	/**
	 * Takes the reply to an extra string. With extraTags set, the reply overwrites the entry for
	 * the last main key, and the next extra is sent only if it ends in 9000. Without extras, the
	 * reply is passed on as plain text.
	 */
	protected final void onLastResponse(String resp) {
		if (extraTags != null) {
			responseMap.put(tagIds[tagIndex - 1], resp);
			if (!resp.endsWith("9000")) {
				notifyIntTable(responseMap);
				return;
			}
			finishOrSendNext();
		} else {
			notifyText(resp);
		}
	}
	
	/**
	 * Makes sure a session key exists before the caller goes on. If none exists, it sends command
	 * 0x50 and blocks until handleResponse, setSessionKey or a COMM_ERROR wakes it. The return
	 * value is whether a key now exists, so a communication error gives false.
	 */
	protected final boolean ensureKeyReady() {
		if (sessionKey != null) {
			return true;
		}
		else {
			// Three-byte payload: DeviceSettings.commandPrefix, a zero byte, then 0xfa.
			byte[] subCmd = new byte[3];
			subCmd[0] = (byte)DeviceSettings.commandPrefix;
			subCmd[2] = (byte)0xfa;
			CommandPacket pkt = new CommandPacket((byte)0x50, subCmd);
			// The command is sent while holding the lock, so a reply on another thread cannot call
			// notify before this thread is waiting; that thread blocks on the lock until wait
			// releases it.
			synchronized (lock) {
				boolean ok = sendCommand(pkt);
				
				if (!ok) {
					notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
					return false;
				} else {
					try {
						// An interrupt also ends the wait; the sessionKey check below then decides
						// the result.
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		if (sessionKey == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks only the connection, not deletion or a busy session, before starting
	 * StartReadingTask; the return value says whether the thread was started.
	 */
	protected final boolean startReading() {
		if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
			notifyDisconnected();
			return false;
		}
		Thread thread = new Thread(new StartReadingTask(this));
		thread.start();
		return true;
	}
	
	/**
	 * Same connection-only check as startReading, passing the raw bytes to StartCommandTask.
	 */
	protected final boolean startCommand(byte[] data) {
		if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
			notifyDisconnected();
			return false;
		}
		Thread thread = new Thread(new StartCommandTask(this, data));
		thread.start();
		return true;
	}
	
	/**
	 * Stores the key, reloads DeviceSettings in case the key changes them, and wakes any thread
	 * waiting in ensureKeyReady.
	 */
	protected final void setSessionKey(byte[] key) {
		sessionKey = key;
		refreshState(false);
		synchronized (lock) { lock.notify(); }
	}
	
	/**
	 * Routes a received command packet to responseHandler. Input is dropped while aborted, and
	 * command 78 is dropped while another command is still pending. The pending command is cleared
	 * when the packet starts a new command or is its first part (index 0), so later parts of the
	 * same command keep it.
	 */
	protected static void dispatchCommand(CommandPacket pkt) {
		if (aborted) {
			return;
		}
		
		if (pkt.getCommand() == 78 && commandSender.getPendingCommand() != -1) {
			return;
		}
		
		if (responseHandler.getCurrentCommand() != pkt.getCommand() || pkt.getIndex() == 0) {
			commandSender.clearPending();
		}
		
		responseHandler.handle(pkt);
	}
	
	/**
	 * Like most notify methods, this only posts a callback to mainHandler, so the listener runs on
	 * the constructor's thread and the reporting thread returns at once.
	 */
	protected final void notifyCheckCardMode(final EmvSwipeController.CheckCardMode mode) {
		mainHandler.post(new CheckCardModeCallback(this, mode));
	}
	
	protected final void notifyCardRemoved() {
		mainHandler.post(new CardRemovedCallback(this));
	}
	
	protected final void notifyCardInserted() {
		mainHandler.post(new CardInsertedCallback(this));
	}
	
	protected final void notifyCardSwiped() {
		mainHandler.post(new CardSwipedCallback(this));
	}
	
	/**
	 * Delegates with null data, so the listener gets the result without a table.
	 */
	protected final void notifyCheckCardResult(final EmvSwipeController.CheckCardResult result) {
		notifyCheckCardResultData(result, null);
	}
	
	protected final void notifyCardData(final Hashtable<String, String> data) {
		mainHandler.post(new CardDataCallback(this, data));
	}
	
	protected final void notifyPinResult(final boolean entered, final Hashtable<String, String> data) {
		mainHandler.post(new PinResultCallback(this, entered, data));
	}
	
	protected final void notifyCheckCardResultData(final EmvSwipeController.CheckCardResult result, final Hashtable<String, String> data) {
		mainHandler.post(new CheckCardResultCallback(this, result, data));
	}
	
	protected final void notifyPinEntry(final boolean showEnter) {
		mainHandler.post(new PinEntryCallback(this, showEnter));
	}
	
	protected final void notifyStartEmvResult(final EmvSwipeController.StartEmvResult result) {
		notifyStartEmvResultMessage(result, "");
	}
	
	protected final void notifyStartEmvResultMessage(final EmvSwipeController.StartEmvResult result, final String message) {
		mainHandler.post(new StartEmvResultCallback(this, result, message));
	}
	
	/**
	 * During an active session, the data ends the session successfully (endSession(true)) instead
	 * of reaching the listener.
	 */
	protected final void notifyEmvData(final Hashtable<String, String> data) {
		if (DeviceSettings.sessionActive) {
			commandSender.clearPending();
			DeviceSettings.endSession(true);
			return;
		}
		mainHandler.post(new EmvDataCallback(this, data));
	}
	
	protected final void notifyCapkList(final List<CAPK> list) {
		mainHandler.post(new CapkListCallback(this, list));
	}
	
	protected final void notifyCapk(final CAPK capk) {
		mainHandler.post(new CapkCallback(this, capk));
	}
	
	protected final void notifyKeyData(final String key) {
		mainHandler.post(new KeyDataCallback(this, key));
	}
	
	protected final void notifyBoolean(final boolean value) {
		mainHandler.post(new BooleanCallback(this, value));
	}
	
	protected final void notifyTableData(final Hashtable<String, String> table) {
		mainHandler.post(new TableDataCallback(this, table));
	}
	
	protected final void notifyStringData(final String str) {
		mainHandler.post(new StringDataCallback(this, str));
	}
	
	protected final void notifyTransactionResult(final EmvSwipeController.TransactionResult result, final Hashtable<String, String> resultData) {
		mainHandler.post(new TransactionResultCallback(this, result, resultData));
	}
	
	/**
	 * Logged through DebugLog before posting, as notifyReversalData also does.
	 */
	protected final void notifyBatchData(final String data) {
		DebugLog.write("onReturnBatchData: " + data);
		mainHandler.post(new BatchDataCallback(this, data));
	}
	
	protected final void notifyStatusString(final String status) {
		mainHandler.post(new StatusStringCallback(this, status));
	}
	
	protected final void notifyReversalData(final String data) {
		DebugLog.write("onReturnReversalData: " + data);
		mainHandler.post(new ReversalDataCallback(this, data));
	}
	
	protected final void notifyCardAndAmount(final boolean isResume, final String cardType, final String amount, final int amountLen) {
		mainHandler.post(new CardAndAmountCallback(this, isResume, cardType, amount, amountLen));
	}
	
	protected final void notifyFlag(final boolean isResume) {
		mainHandler.post(new FlagCallback(this, isResume));
	}
	
	protected final void notifyFlagAndCode(final boolean isResume, final String status, final int cmdType) {
		mainHandler.post(new FlagAndCodeCallback(this, isResume, status, cmdType));
	}
	
	protected final void notifyFlagAndText(final boolean isResume, final String status) {
		mainHandler.post(new FlagAndTextCallback(this, isResume, status));
	}
	
	protected final void notifyText(final String resp) {
		mainHandler.post(new TextCallback(this, resp));
	}
	
	protected final void notifyIntTable(final Hashtable<Integer, String> table) {
		mainHandler.post(new IntTableCallback(this, table));
	}
	
	protected final void notifyFlagAndMessage(final boolean isResume, final String tag) {
		mainHandler.post(new FlagAndMessageCallback(this, isResume, tag));
	}
	
	/**
	 * alternateMode decides which of two callback classes carries the same arguments.
	 */
	protected final void notifyAlternateFlag(final boolean isResume, final String status) {
		if (!alternateMode) {
			mainHandler.post(new PrimaryFlagCallback(this, isResume, status));
		} else {
			mainHandler.post(new AlternateFlagCallback(this, isResume, status));
		}
	}
	
	protected final void notifyInfo(final String info) {
		mainHandler.post(new InfoCallback(this, info));
	}
	
	protected final void notifyStringArray(final String[] arr) {
		mainHandler.post(new StringArrayCallback(this, arr));
	}
	
	protected final void notifyStringArrayAlt(final String[] arr) {
		mainHandler.post(new StringArrayAltCallback(this, arr));
	}
	
	protected final void notifyFlagTextCode(final boolean isResume, final String text, final int code) {
		mainHandler.post(new FlagTextCodeCallback(this, isResume, text, code));
	}
	
	protected final void notifyDisplayFlag(final boolean isResume) {
		mainHandler.post(new DisplayFlagCallback(this, isResume));
	}
	
	protected final void notifyNfcExchange(final EmvSwipeController.NfcDataExchangeStatus subCmd, final String xmlData, final int remaining) {
		mainHandler.post(new NfcExchangeCallback(this, subCmd, xmlData, remaining));
	}
	
	protected final void notifyNfcDone() {
		mainHandler.post(new NfcDoneCallback(this));
	}
	
	protected final void notifyResultTable(final Hashtable<String, String> table) {
		mainHandler.post(new ResultTableCallback(this, table));
	}
	
	protected final void notifyTerminalSetting(final EmvSwipeController.TerminalSettingStatus id) {
		mainHandler.post(new TerminalSettingCallback(this, id));
	}
	
	protected final void notifyTerminalSettingMessage(final EmvSwipeController.TerminalSettingStatus id, final String message) {
		mainHandler.post(new TerminalSettingMessageCallback(this, id, message));
	}
	
	/**
	 * Records the list size for the range check in selectApplication before handing the list to
	 * the listener.
	 */
	protected final void notifyRecordCount(final ArrayList<String> list) {
		recordCount = list.size();
		mainHandler.post(new RecordListCallback(this, list));
	}
	
	/**
	 * If amounts were already stored, the transaction starts at once. Otherwise, in local mode,
	 * the start is remembered for setTransactionAmounts, and the listener is told through
	 * StartCallback.
	 */
	protected final void notifyStart() {
		if (EmvSwipeManager.transactionType != null) {
			startTransaction();
		} else {
			if (!remoteMode) {
				startPending = true;
			}
			mainHandler.post(new StartCallback(this));
		}
	}
	
	protected final void notifyEnd() {
		mainHandler.post(new EndCallback(this));
	}
	
	protected final void notifyMessage(final String message) {
		mainHandler.post(new MessageCallback(this, message));
	}
	
	protected final void notifyClosed() {
		mainHandler.post(new ClosedCallback(this));
	}
	
	protected final void notifyDataString(final String data) {
		mainHandler.post(new DataStringCallback(this, data));
	}
	
	protected final void notifyDone() {
		mainHandler.post(new DoneCallback(this));
	}
	
	/**
	 * ENTER_AMOUNT and ENTER_PIN are filtered out here and never reach the listener.
	 */
	protected final void notifyDisplayText(final EmvSwipeController.DisplayText text) {
		if (text == EmvSwipeController.DisplayText.ENTER_AMOUNT || text == EmvSwipeController.DisplayText.ENTER_PIN) {
			return;
		}
		mainHandler.post(new DisplayTextCallback(this, text));
	}
	
	protected final void notifyPowerOff() {
		mainHandler.post(new PowerOffCallback(this));
	}
	
	protected final void notifyStatus(final String status) {
		mainHandler.post(new StatusCallback(this, status));
	}
	
	protected final void notifyCode(final String code) {
		mainHandler.post(new CodeCallback(this, code));
	}
	
	protected final void notifyDeviceError() {
		mainHandler.post(new DeviceErrorCallback(this));
	}
	
	/**
	 * The amount is remembered only in local mode; remote mode just forwards it.
	 */
	protected final void notifyAmount(final double amount) {
		if (!remoteMode) {
			amountValue = amount;
		}
		mainHandler.post(new AmountCallback(this, amount));
	}
	
	protected final void notifyFlagStatus(final boolean flag, final String status) {
		mainHandler.post(new FlagStatusCallback(this, flag, status));
	}
	
	/**
	 * During auto-configuration the error is absorbed: the flag is cleared and
	 * emvDevice.resetAmount is called instead of informing the listener.
	 */
	protected final void notifyAutoConfigError(final EmvSwipeController.AutoConfigError error) {
		if (autoConfigRunning) {
			autoConfigRunning = false;
			emvDevice.resetAmount();
			return;
		}
		mainHandler.post(new AutoConfigErrorCallback(this, error));
	}
	
	protected final void notifyBatteryStatus(final EmvSwipeController.BatteryStatus status) {
		mainHandler.post(new BatteryStatusCallback(this, status));
	}
	
	protected final void notifyDisconnected() {
		mainHandler.post(new DisconnectedCallback(this));
	}
	
	protected final void stopAll() {
		mainHandler.post(new StopAllCallback(this));
	}
	
	/**
	 * Notifies the OTA controller, ignoring any Throwable from it, and clears the pending command
	 * before posting the stop callback.
	 */
	protected final void stopAllAndRelease() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable e) {
		}
		commandSender.clearPending();
		mainHandler.post(new StopAllReleaseCallback(this));
	}
	
	protected final void notifyEnabled(final boolean enabled) {
		mainHandler.post(new EnabledCallback(this, enabled));
	}
	
	/**
	 * Performs side effects tied to the error type before posting it to the listener. COMM_ERROR
	 * clears the pending command and wakes ensureKeyReady, which then returns false. The OTA
	 * controller is told about several error types, and any Throwable from it is swallowed so the
	 * callback is always posted.
	 */
	protected final void notifyError(final EmvSwipeController.Error error, final String code) {
		if (error == EmvSwipeController.Error.COMM_ERROR) {
			commandSender.clearPending();
			synchronized (EmvSwipeManager.lock) { EmvSwipeManager.lock.notify(); }
		}
		
		// These five errors reach the OTA controller with an empty message; CMD_NOT_AVAILABLE and
		// TIMEOUT get their own texts below.
		if (error == EmvSwipeController.Error.COMM_ERROR || error == EmvSwipeController.Error.CRC_ERROR || error == EmvSwipeController.Error.DEVICE_BUSY || error == EmvSwipeController.Error.INPUT_INVALID || error == EmvSwipeController.Error.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}
		
		if (error == EmvSwipeController.Error.CMD_NOT_AVAILABLE) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable e) {
			}
		}
		
		if (error == EmvSwipeController.Error.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable e) {
			}
		}
		mainHandler.post(new ErrorCallback(this, error, code));
	}
	
	/**
	 * During an active session, readiness ends the session with endSession(false) and is not
	 * reported.
	 */
	protected final void notifyReady() {
		if (DeviceSettings.sessionActive) {
			DeviceSettings.endSession(false);
			return;
		}
		mainHandler.post(new ReadyCallback(this));
	}
	
	protected static void clearCallbacks() {
	}
	
	/**
	 * Shows the guard shared by nearly every request method below. In local mode, calls after
	 * deletion throw, a disconnected reader is reported through notifyDisconnected, and an active
	 * session is reported as DEVICE_BUSY. Remote mode skips all three checks. Only then does the
	 * task start on its own thread.
	 */
	protected final void startCheckCard() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CheckCardTask(this));
		thread.start();
	}
	
	/**
	 * Same guards as startCheckCard, then DetectTask.
	 */
	protected final void startDetect() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new DetectTask(this));
		thread.start();
	}
	
	/**
	 * Same guards, then DataTask with the string unchanged.
	 */
	protected final void startWithData(final String data) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new DataTask(this, data));
		thread.start();
	}
	
	/**
	 * Same guards, then TableTask with the caller's table.
	 */
	protected final void startWithTable(final Hashtable<String, String> table) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new TableTask(this, table));
		thread.start();
	}
	
	/**
	 * Same guards, then LoadCapkTask for the given key entry.
	 */
	protected final void loadCapk(final CAPK item) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new LoadCapkTask(this, item));
		thread.start();
	}
	
	/**
	 * Same guards, then OnlineCheckTask.
	 */
	protected final void startOnlineCheck() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new OnlineCheckTask(this));
		thread.start();
	}
	
	/**
	 * Same guards, then CodeTask; the code is not validated here.
	 */
	protected final void startWithCode(final String code) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CodeTask(this, code));
		thread.start();
	}
	
	/**
	 * In remote mode, forwards the amounts to emvDevice with the type mapped to the device enum.
	 * In local mode, it normalizes and validates them, stores them in the static fields for
	 * buildTransactionData, and starts a pending transaction. It returns false after reporting any
	 * rejected input.
	 */
	protected final boolean setTransactionAmounts(final String amount, final String cashbackAmount, final String currencyCode, final EmvSwipeController.TransactionType transactionType) {
		if (remoteMode) {
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			table.put("amount", amount);
			table.put("cashbackAmount", cashbackAmount);
			table.put("currencyCode", currencyCode);
			TransactionType type = TypeMapper.toDeviceTransactionType(transactionType);
			// A type with no device equivalent is rejected before anything is forwarded.
			if (type == null) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return false;
			}
			table.put("transactionType", type);
			return emvDevice.setTransactionAmounts(table);
		}
		checkNotDeleted();
		// Normalization: null or empty amounts become "0", commas become dots, and the currency
		// code is left-padded with zeros to four characters, so "978" becomes "0978".
		String amountText = amount, cashbackText = cashbackAmount, code = currencyCode;
		EmvSwipeController.TransactionType type = transactionType;
		
		if (amountText == null || amountText.equals("")) amountText = "0";
		if (cashbackText == null || cashbackText.equals("")) cashbackText = "0";
		amountText = amountText.replaceAll(",", ".");
		cashbackText = cashbackText.replaceAll(",", ".");
		while (code.length() < 4) code = "0" + code;
		
		// The padded code must convert to exactly two bytes; longer or unconvertible codes are
		// reported as INPUT_INVALID.
		byte[] codeData = null;
		try {
			codeData = SwipeReader.hexToBytes(code);
			if (codeData.length != 2) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return false;
			}
		} catch (Exception e) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return false;
		}
		
		if (type == null) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return false;
		}
		
		// The currency must have a known exponent, which fixes both the regex and the padding in
		// buildTransactionData.
		if (!TypeMapper.currencyExponents.containsKey(code)) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return false;
		}
		
		int places = TypeMapper.currencyExponents.get(code);
		// With 2 places the pattern is \d{1,10}(\.\d{1,2})?, so "12.5" passes and "12.345" fails.
		// With 0 places, only whole numbers of up to 12 digits pass. This keeps the padded total
		// at 12 digits.
		String pattern = places > 0 ? "\\d{1,"+(12-places)+"}(\\.\\d{1,"+places+"})?" : "\\d{1,12}";
		
		if (!Pattern.matches(pattern, amountText)) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return false;
		}
		double valA = Double.parseDouble(amountText);
		
		if (!Pattern.matches(pattern, cashbackText)) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return false;
		}
		double valB = Double.parseDouble(cashbackText);
		
		// Purchase-like types need a positive amount and no cashback. CASHBACK needs both amounts
		// positive. INQUIRY accepts any well-formed amounts, since they are replaced by zeros when
		// encoded.
		if (type == EmvSwipeController.TransactionType.GOODS || type == EmvSwipeController.TransactionType.SERVICES || type == EmvSwipeController.TransactionType.TRANSFER || type == EmvSwipeController.TransactionType.PAYMENT || type == EmvSwipeController.TransactionType.REFUND) {
			if (valA <= 0) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return false;
			}
			if (valB > 0) {
				notifyError(EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED, "");
				return false;
			}
		} else if (type == EmvSwipeController.TransactionType.CASHBACK && (valA <= 0 || valB <= 0)) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return false;
		}
		
		// A zero written as "0.00" is stored as "0", so only one form of zero is ever stored.
		if (valA == 0) amountText = "0";
		if (valB == 0) cashbackText = "0";
		
		EmvSwipeManager.amount = amountText;
		EmvSwipeManager.cashbackAmount = cashbackText;
		EmvSwipeManager.currencyCode = code;
		EmvSwipeManager.transactionType = type;
		
		// Completes the start that notifyStart postponed for lack of amounts.
		if (startPending) {
			startPending = false;
			startTransaction();
		}
		return true;
	}
	
	/**
	 * In local mode, it clears the stored amounts and any pending start before sending command
	 * 0x04 with payload 0xf4. The amounts are cleared even when the send is refused and reported
	 * as DEVICE_BUSY.
	 */
	protected final void cancelTransaction() {
		if (remoteMode) {
			emvDevice.cancelTransaction();
			return;
		}
		checkNotDeleted();
		
		if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
			notifyDisconnected();
			return;
		}
		
		if (DeviceSettings.sessionActive) {
			notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			return;
		}
		
		startPending = false;
		amount = "0";
		cashbackAmount = "0";
		currencyCode = "";
		transactionType = null;
		
		CommandPacket pkt = new CommandPacket((byte)0x04, new byte[] {(byte)0xf4});
		boolean resp = sendCommand(pkt);
		
		if (!resp) {
			notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * Same guards, then TransactionFlowTask.
	 */
	protected final void startTransactionFlow() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new TransactionFlowTask(this));
		thread.start();
	}
	
	/**
	 * Resolves the card mode, runs the usual guards, then reads the string options. The timeout
	 * must parse and fall in 0 to 65535 before CheckCardOptionsTask starts. Any non-string option
	 * value makes the cast fail, which is reported as INPUT_INVALID.
	 */
	protected final void startCheckCardWithOptions(final Hashtable<String, Object> options) {
		CheckCardMode mode = null;
		// Without a checkCardMode entry the mode defaults to SWIPE_OR_INSERT. The string form of
		// that mode here is "SWIPE_INSERT", whereas startEmvWithOptions expects "SWIPE_OR_INSERT".
		if (options.containsKey("checkCardMode")) {
			final Object checkCardMode = options.get("checkCardMode");
			if (checkCardMode instanceof EmvSwipeController.CheckCardMode) {
				mode = TypeMapper.toDeviceCheckCardMode((EmvSwipeController.CheckCardMode)checkCardMode);
				if (mode == null) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
			} else if (checkCardMode instanceof String) {
				if (((String)checkCardMode).equals("SWIPE")) {
					mode = CheckCardMode.SWIPE;
				} else if (((String)checkCardMode).equals("INSERT")) {
					mode = CheckCardMode.INSERT;
				} else if (((String)checkCardMode).equals("TAP")) {
					mode = CheckCardMode.TAP;
				} else if (((String)checkCardMode).equals("SWIPE_INSERT")) {
					mode = CheckCardMode.SWIPE_OR_INSERT;
				} else {
					notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
			} else {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
		} else {
			mode = CheckCardMode.SWIPE_OR_INSERT;
		}
		
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		
		String timeoutText = null, orderId = null, randomNumber = null, encPinKey = null, encDataKey = null, encMacKey = null, amountText = null;
		try {
			timeoutText = (String)options.get("checkCardTimeout");
			orderId = (String)options.get("orderID");
			randomNumber = (String)options.get("randomNumber");
			encPinKey = (String)options.get("encPinKey");
			encDataKey = (String)options.get("encDataKey");
			encMacKey = (String)options.get("encMacKey");
			amountText = (String)options.get("amount");
		} catch (Exception e2) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		
		// A random number is accepted only together with a checkCardTimeout.
		if (randomNumber != null && (timeoutText == null || randomNumber == null)) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		
		// checkCardTimeout is in effect required: a missing value makes Integer.parseInt throw,
		// which is reported as INPUT_INVALID.
		int timeout;
		try {
			timeout = Integer.parseInt(timeoutText);
		} catch (Exception e2) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		
		if (timeout < 0 || timeout > 65535) {
			notifyError(EmvSwipeController.Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		Thread thread = new Thread(new CheckCardOptionsTask(this, mode, timeoutText, orderId, randomNumber, encPinKey, encDataKey, encMacKey, amountText, timeout));
		thread.start();
	}
	
	/**
	 * Same guards, then PinEntryTask.
	 */
	protected final void startPinEntry() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new PinEntryTask(this));
		thread.start();
	}
	
	/**
	 * After the guards, requires a PAN of 13 to 19 characters and a PIN of 4 to 12, checking
	 * lengths only, not digits. It passes both strings and their lengths to CardEntryTask.
	 */
	protected final void startCardEntry(final String pin, final String pan) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		final int panLength = pan.length();
		final int pinLength = pin.length();
		if (panLength < 13 || panLength > 19) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		if (pinLength < 4 || pinLength > 12) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		Thread thread = new Thread(new CardEntryTask(this, pin, pan, panLength, pinLength));
		thread.start();
	}
	
	/**
	 * Applies the same length limits as startCardEntry to the pan and pin options. It then pads
	 * them on the right with '0' to fixed widths, keeping the original lengths for the task.
	 */
	protected final void startPinEntryWithOptions(final Hashtable<String, Object> options) {
		String pin = (String)options.get("pin");
		String pan = (String)options.get("pan");
		
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		final int panLength = pan.length();
		final int pinLength = pin.length();
		if (panLength < 13 || panLength > 19) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		} else if (pinLength < 4 || pinLength > 12) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		} else {
			// A 16-character PAN gains four zeros to reach 20; a 4-digit PIN gains eight to reach
			// 12.
			while (pan.length() < 20) {
				pan = pan + "0";
			}
			while (pin.length() < 12) {
				pin = pin + "0";
			}
			Thread thread = new Thread(new PinEntryOptionsTask(this, options, pan, pin, panLength, pinLength));
			thread.start();
		}
	}
	
	/**
	 * Loads hex data into dataBuffer and sends its first 240-byte chunk without options; later
	 * chunks are left to the code that advances chunkIndex.
	 */
	protected final void setEncryptedData(final String data) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		// The length must be a multiple of 16 characters: 32 passes, 30 is rejected.
		if (data.length() % 16 != 0) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
		} else {
			dataBuffer = SwipeReader.hexToBytes(data);
			chunkIndex = 0;
			sendNextChunk(null);
		}
	}
	
	/**
	 * Like setEncryptedData, but the hex comes from the "data" option and the whole options table
	 * travels with each chunk.
	 */
	protected final void startDataEntry(final Hashtable<String, Object> options) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (!options.containsKey("data")) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		String tlvData = null;
		try {
			tlvData = (String)options.get("data");
		} catch (Exception e2) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		
		// A non-string value fails the cast above; a string must again be a multiple of 16
		// characters long.
		if (tlvData.length() % 16 != 0) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
		} else {
			dataBuffer = SwipeReader.hexToBytes(tlvData);
			chunkIndex = 0;
			sendNextChunk(options);
		}
	}
	
	/**
	 * Same guards, then StartEmvTask with the chosen option.
	 */
	protected final void startEmv(final EmvSwipeController.EmvOption option) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new StartEmvTask(this, option));
		thread.start();
	}
	
	/**
	 * After the guards, requires a 12-character string and converts it into 6 bytes before
	 * starting StartEmvWithPanTask with both forms.
	 */
	protected final void startEmvWithPan(final EmvSwipeController.EmvOption option, final String pan) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (pan.length() != 12) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		byte[] panData = null;
		try {
			// Each pair is read as a decimal number, not as hex: "123456789012" gives bytes 12,
			// 34, 56, 78, 90, 12. A non-digit pair makes parseInt throw, which is reported as
			// INPUT_INVALID_FORMAT.
			panData = new byte[pan.length() / 2];
			for (int i = 0; i < pan.length() - 1; i += 2) {
				// each pair of decimal digits becomes one byte
				panData[i / 2] = (byte)Integer.parseInt(pan.substring(i, i + 2));
			}
		} catch (Exception e) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		Thread t = new Thread(new StartEmvWithPanTask(this, option, pan, panData));
		t.start();
	}
	
	/**
	 * When all four amount keys are given, they are checked by the same rules as
	 * setTransactionAmounts and written straight to the static fields. A failed check or an
	 * exception clears them. emvOption defaults to
	 * START and checkCardMode to INSERT, and an empty mode string leaves mode null.
	 */
	protected final void startEmvWithOptions(final Hashtable<String, Object> options) {
		String terminalTime = (String)options.get("terminalTime");
		String checkCardTimeoutText = (String)options.get("checkCardTimeout");
		String setAmountTimeoutText = (String)options.get("setAmountTimeout");
		String selectAppTimeoutText = (String)options.get("selectApplicationTimeout");
		String finalConfirmTimeoutText = (String)options.get("finalConfirmTimeout");
		String onlineProcessTimeoutText = (String)options.get("onlineProcessTimeout");
		String pinEntryTimeoutText = (String)options.get("pinEntryTimeout");
		String orderID = (String)options.get("orderID");
		String randomNumber = (String)options.get("randomNumber");
		
		// Stays true when no amounts are supplied, so stored amounts survive. It is set false
		// before validation begins and true only after every check passes.
		boolean amountsValid = true;
		try {
			// All four keys must be present for amounts to be taken from the options; with any one
			// missing, the stored fields are left as they are.
			if (options.containsKey("amount") && options.containsKey("cashbackAmount") && options.containsKey("currencyCode") && options.containsKey("transactionType")) {
				amountsValid = false;
				amount = (String)options.get("amount");
				cashbackAmount = (String)options.get("cashbackAmount");
				currencyCode = (String)options.get("currencyCode");
				transactionType = (EmvSwipeController.TransactionType)options.get("transactionType");
				
				// Applies the same normalization and checks as setTransactionAmounts, but writes
				// directly to the static fields.
				if (amount == null || amount.equals("")) {
					amount = "0";
				}
				if (cashbackAmount == null || cashbackAmount.equals("")) {
					cashbackAmount = "0";
				}
				amount = amount.replaceAll(",", ".");
				cashbackAmount = cashbackAmount.replaceAll(",", ".");
				while (currencyCode.length() < 4) {
					currencyCode = "0" + currencyCode;
				}
				try {
					byte[] data2 = SwipeReader.hexToBytes(currencyCode);
					if (data2.length != 2) {
						notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e2) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
				if (transactionType == null) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
				if (!TypeMapper.currencyExponents.containsKey(currencyCode)) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
				int places = TypeMapper.currencyExponents.get(currencyCode);
				String pattern = places > 0 ? "\\d{1,"+(12-places)+"}(\\.\\d{1,"+places+"})?" : "\\d{1,12}";
				if (!Pattern.matches(pattern, amount)) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
					return;
				}
				final double a2 = Double.parseDouble(amount);
				if (!Pattern.matches(pattern, cashbackAmount)) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
					return;
				}
				final double b2 = Double.parseDouble(cashbackAmount);
				if (transactionType == EmvSwipeController.TransactionType.GOODS || transactionType == EmvSwipeController.TransactionType.SERVICES || transactionType == EmvSwipeController.TransactionType.TRANSFER || transactionType == EmvSwipeController.TransactionType.PAYMENT || transactionType == EmvSwipeController.TransactionType.REFUND) {
					if (a2 <= 0) {
						notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
						return;
					}
					if (b2 > 0) {
						notifyError(EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED, "");
						return;
					}
				} else if (transactionType == EmvSwipeController.TransactionType.CASHBACK && (a2 <= 0 || b2 <= 0)) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
				// Reached only when every check passed. Each early return above leaves this false,
				// so the finally block clears the half-written fields.
				amountsValid = true;
			}
		} catch (Exception e) {
			amount = "";
			cashbackAmount = "";
			currencyCode = "";
			transactionType = null;
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		} finally {
			if (!amountsValid) {
				amount = "";
				cashbackAmount = "";
				currencyCode = "";
				transactionType = null;
			}
		}
		
		EmvSwipeController.EmvOption option = null;
		EmvSwipeController.CheckCardMode mode = null;
		
		// A missing emvOption, or the string "" or "START", means START; any other type or string
		// is rejected.
		if (options.get("emvOption") == null) {
			option = EmvSwipeController.EmvOption.START;
		} else if (options.get("emvOption") instanceof EmvSwipeController.EmvOption) {
			option = (EmvSwipeController.EmvOption)options.get("emvOption");
		} else if (options.get("emvOption") instanceof String) {
			if (options.get("emvOption").equals("") || options.get("emvOption").equals("START")) {
				option = EmvSwipeController.EmvOption.START;
			} else if (options.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				option = EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
		} else {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		
		// A missing checkCardMode means INSERT; the string form of the combined mode here is
		// "SWIPE_OR_INSERT".
		if (options.get("checkCardMode") == null) {
			mode = EmvSwipeController.CheckCardMode.INSERT;
		} else if (options.get("checkCardMode") instanceof EmvSwipeController.CheckCardMode) {
			mode = (EmvSwipeController.CheckCardMode)options.get("checkCardMode");
		} else if (options.get("checkCardMode") instanceof String) {
			if (options.get("checkCardMode").equals("SWIPE")) {
				mode = EmvSwipeController.CheckCardMode.SWIPE;
			} else if (options.get("checkCardMode").equals("INSERT")) {
				mode = EmvSwipeController.CheckCardMode.INSERT;
			} else if (options.get("checkCardMode").equals("TAP")) {
				mode = EmvSwipeController.CheckCardMode.TAP;
			} else if (options.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
				mode = EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT;
			} else if (!options.get("checkCardMode").equals("")) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
		} else {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		
		// Passed to the task as given; no type check is made here.
		Object enableDisplayText = options.get("enableDisplayText");
		
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		
		// terminalTime is optional but, when present, must be 12 characters; it is turned into 6
		// bytes further down.
		if (terminalTime != null && terminalTime.length() != 12) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		// -1 marks a timeout that was not given; pinEntryTimeout defaults to 0 instead.
		int checkCardTimeout = -1;
		int setAmountTimeout = -1;
		int selectAppTimeout = -1;
		int finalConfirmTimeout = -1;
		int onlineProcessTimeout = -1;
		int pinEntryTimeout = 0;
		
		// The six timeouts come as a group: giving any one of them requires all six.
		if (checkCardTimeoutText != null || setAmountTimeoutText != null || selectAppTimeoutText != null || onlineProcessTimeoutText != null || finalConfirmTimeoutText != null || pinEntryTimeoutText != null) {
			if (checkCardTimeoutText == null || setAmountTimeoutText == null || selectAppTimeoutText == null || onlineProcessTimeoutText == null || finalConfirmTimeoutText == null || pinEntryTimeoutText == null) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			try {
				checkCardTimeout = Integer.parseInt(checkCardTimeoutText);
			} catch (Exception e3) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				setAmountTimeout = Integer.parseInt(setAmountTimeoutText);
			} catch (Exception e3) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				selectAppTimeout = Integer.parseInt(selectAppTimeoutText);
			} catch (Exception e3) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				finalConfirmTimeout = Integer.parseInt(finalConfirmTimeoutText);
			} catch (Exception e3) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				onlineProcessTimeout = Integer.parseInt(onlineProcessTimeoutText);
			} catch (Exception e3) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				pinEntryTimeout = Integer.parseInt(pinEntryTimeoutText);
			} catch (Exception e3) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			// Each timeout must fit in 0 to 65535; one value outside that range rejects the whole
			// call.
			if (checkCardTimeout < 0 || checkCardTimeout > 65535 || setAmountTimeout < 0 || setAmountTimeout > 65535 || selectAppTimeout < 0 || selectAppTimeout > 65535 || finalConfirmTimeout < 0 || finalConfirmTimeout > 65535 || onlineProcessTimeout < 0 || onlineProcessTimeout > 65535 || pinEntryTimeout < 0 || pinEntryTimeout > 65535) {
				notifyError(EmvSwipeController.Error.INPUT_OUT_OF_RANGE, "");
				return;
			}
		}
		
		byte[] timeBytes = null;
		// Same pairwise decimal conversion as in startEmvWithPan, so "123456789012" gives bytes
		// 12, 34, 56, 78, 90, 12.
		if (terminalTime != null) {
			try {
				timeBytes = new byte[terminalTime.length() / 2];
				for (int i = 0; i < terminalTime.length() - 1; i += 2) {
					// each pair of decimal digits becomes one byte
					timeBytes[i / 2] = (byte)Integer.parseInt(terminalTime.substring(i, i + 2));
				}
			} catch (Exception e4) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
		}
		// Both the raw timeout strings and their parsed values are passed, together with the full
		// options table.
		Thread t10 = new Thread(new StartEmvOptionsTask(this, option, mode, terminalTime, checkCardTimeoutText, setAmountTimeoutText, selectAppTimeoutText, finalConfirmTimeoutText, onlineProcessTimeoutText, pinEntryTimeoutText, orderID, randomNumber, enableDisplayText, options, timeBytes, setAmountTimeout, checkCardTimeout, selectAppTimeout, finalConfirmTimeout, onlineProcessTimeout));
		t10.start();
	}
	
	/**
	 * After the guards, accepts only an index inside the last list from notifyRecordCount. With a
	 * list of three, indexes 0 to 2 pass. A rejected index reports INPUT_OUT_OF_RANGE and restarts
	 * application selection, so the user is asked again.
	 */
	protected final void selectApplication(final int index) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		int i = index;
		if (i < 0 || i >= recordCount) {
			notifyError(EmvSwipeController.Error.INPUT_OUT_OF_RANGE, "");
			startApplicationSelection();
			return;
		}
		Thread thread = new Thread(new SelectApplicationTask(this, index));
		thread.start();
	}
	
	/**
	 * Same guards, then ApplicationSelectionTask; selectApplication also calls this to re-prompt.
	 */
	protected final void startApplicationSelection() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new ApplicationSelectionTask(this));
		thread.start();
	}
	
	/**
	 * The PIN must be 4 to 12 digits. A malformed PIN is reported and startRetry is run so that
	 * entry can be tried again.
	 */
	protected final void startPinCheck(final String pin) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (!Pattern.matches("\\d{4,12}", pin)) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			startRetry();
			return;
		}
		Thread thread = new Thread(new PinCheckTask(this, pin));
		thread.start();
	}
	
	/**
	 * Same guards, then FinalConfirmTask.
	 */
	protected final void startFinalConfirm() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new FinalConfirmTask(this));
		thread.start();
	}
	
	/**
	 * Same guards, then RetryEntryTask; startPinCheck uses it after a malformed PIN.
	 */
	protected final void startRetry() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new RetryEntryTask(this));
		thread.start();
	}
	
	/**
	 * Same guards, then FlagTask with the given flag.
	 */
	protected final void startWithFlag(final boolean flag) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new FlagTask(this, flag));
		thread.start();
	}
	
	/**
	 * Same guards, then FlagAltTask with the given flag.
	 */
	protected final void startWithFlagAlt(final boolean flag) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new FlagAltTask(this, flag));
		thread.start();
	}
	
	/**
	 * Same guards, then KeyTask; the key string is not checked here.
	 */
	protected final void startWithKey(final String key) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new KeyTask(this, key));
		thread.start();
	}
	
	/**
	 * Same guards, then ReferralTask with the referral result.
	 */
	@Deprecated
	protected final void notifyReferral(final EmvSwipeController.ReferralResult referralResult) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new ReferralTask(this, referralResult));
		thread.start();
	}
	
	/**
	 * Same guards, then ReferralDoneTask.
	 */
	@Deprecated
	protected final void notifyReferralDone() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new ReferralDoneTask(this));
		thread.start();
	}
	
	/**
	 * After the guards, requires a 12-character string and converts it pairwise into 6
	 * decimal-valued bytes for ReadKeyTask, exactly as startEmvWithPan does.
	 */
	protected final void startReadKey(final String service) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (service.length() != 12) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		byte[] serviceData = null;
		try {
			serviceData = new byte[service.length() / 2];
			for (int i = 0; i < service.length() - 1; i += 2) {
				// each pair of decimal digits becomes one byte
				serviceData[i / 2] = (byte)Integer.parseInt(service.substring(i, i + 2));
			}
		} catch (Exception e) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		Thread thread = new Thread(new ReadKeyTask(this, service, serviceData));
		thread.start();
	}
	
	/**
	 * Same guards, then AmountFlagTask.
	 */
	protected final void startWithAmountFlag(final boolean flag) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new AmountFlagTask(this, flag));
		thread.start();
	}
	
	/**
	 * Same guards, then CheckCardAltTask.
	 */
	protected final void startCheckCardAlt() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CheckCardAltTask(this));
		thread.start();
	}
	
	/**
	 * Same guards, then RetryTask.
	 */
	protected final void startDisplayCheck() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new RetryTask(this));
		thread.start();
	}
	
	/**
	 * After the guards, the timeout must be 1 to 65535; zero is rejected here, unlike in the
	 * option-based methods.
	 */
	protected final void startWithCodeAndTimeout(final String code, final int timeout) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (timeout <= 0 || timeout >= 65536) {
			notifyError(EmvSwipeController.Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		Thread thread = new Thread(new CodeTimeoutTask(this, code, timeout));
		thread.start();
	}
	
	/**
	 * Same guards, then PinTask; the PIN is not validated here.
	 */
	protected final void startWithPin(final String pin) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new PinTask(this, pin));
		thread.start();
	}
	
	/**
	 * Same guards, then CommandTask with the command string.
	 */
	protected final void startWithCommand(final String cmd) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CommandTask(this, cmd));
		thread.start();
	}
	
	/**
	 * Validates a table of tag entries keyed by integer and flattens them in ascending key order
	 * into tagIds and tagValues. It sets up the reply map and sends the first entry; onResponse
	 * then drives the rest of the sequence. Any invalid entry reports INPUT_INVALID and starts
	 * nothing.
	 */
	protected final void loadTagTable(final Hashtable<Integer, String[]> table) {
		tagTable = table;
		extraTags = null;
		
		// tagTable is stored and extraTags cleared before this check, so a rejected table still
		// replaces the previous one.
		if (tagTable == null || tagTable.size() == 0) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
			return;
		}
		
		final ArrayList<String> arr = new ArrayList<String>();
		// Keys are sorted so that entries go out, and tagIds line up with replies, in ascending
		// numeric order, whatever the Hashtable's iteration order.
		Object[] keys = tagTable.keySet().toArray();
		Arrays.sort(keys);
		
		for (int i = 0; i < keys.length; i++) {
			String[] entry = tagTable.get(keys[i]);
			
			// Each entry needs at least three non-empty strings.
			if (entry == null || entry.length < 3) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			
			// Only entries whose first string is "15" may carry more than three strings; any other
			// entry must have exactly three.
			if (entry[0].equalsIgnoreCase("15") || entry.length == 3) {
				// OK
			} else {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			
			for (int j = 0; j < entry.length; j++) {
				String tag = entry[j];
				if (tag == null || tag.length() == 0) {
					notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
					return;
				}
			}
			
			// Fixed widths: a 2-character first field, a 14-character second field and an
			// even-length third field.
			if (entry[0].length() != 2) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			if (entry[1].length() != 14) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			if (entry[2].length() % 2 != 0) {
				notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
				return;
			}
			// entries of type "15" carry extra hex strings after the first three
			if (entry[0].equalsIgnoreCase("15")) {
				// The extra strings, each of even length, become extraTags. If several "15"
				// entries exist, the last one in key order replaces the extras of earlier ones.
				extraTags = new String[entry.length - 3];
				for (int m = 0; m < extraTags.length; m++) {
					if (entry[m + 3].length() % 2 != 0) {
						notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
						return;
					}
					extraTags[m] = entry[m + 3];
				}
			}
			
			// Only the first three fields are sent as the main entry; extras go later through
			// SendExtraApduTask.
			String entryStr = entry[0] + entry[1] + entry[2];
			arr.add(entryStr);
		}
		
		// The sequence restarts from the first entry and the first extra.
		tagIndex = 0;
		tagPosition = 0;
		// Sized from the entries that passed, which equals the key count because any failure
		// returns earlier.
		tagIds = new int[arr.size()];
		for (int i = 0; i < keys.length; i++) {
			tagIds[i] = (Integer)keys[i];
		}
		tagValues = new String[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			tagValues[i] = (String)arr.get(i);
		}
		// A fresh map, so replies from an earlier table do not mix with this one.
		responseMap = new Hashtable<Integer, String>();
		// Sends the first entry; later ones are sent from onResponse as replies arrive.
		sendNextApdu();
	}
	
	/**
	 * Same guards, then MapTask with the caller's options.
	 */
	protected final void startWithMap(final Hashtable<String, Object> options) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new MapTask(this, options));
		thread.start();
	}
	
	/**
	 * Same guards, then NextTask.
	 */
	protected final void startWithNext() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new NextTask(this));
		thread.start();
	}
	
	/**
	 * Same guards, then SecondTask.
	 */
	protected final void startWithSecond() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new SecondTask(this));
		thread.start();
	}
	
	/**
	 * Same guards, then MapAltTask with the caller's options.
	 */
	protected final void startWithMapAlt(final Hashtable<String, Object> options) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new MapAltTask(this, options));
		thread.start();
	}
	
	/**
	 * Same guards, then MapBothTask with the caller's options.
	 */
	protected final void startWithMapBoth(final Hashtable<String, Object> options) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new MapBothTask(this, options));
		thread.start();
	}
	
	/**
	 * Same guards, then TextTask with the text unchanged.
	 */
	protected final void startWithText(final String text) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new TextTask(this, text));
		thread.start();
	}
	
	/**
	 * Same guards, then ReadTask.
	 */
	protected final void startWithRead() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new ReadTask(this));
		thread.start();
	}
	
	/**
	 * Same range rule as startWithCodeAndTimeout: a timeout of 1 to 65535, checked after the
	 * guards.
	 */
	protected final void startWithTimeout(final String cmd, final int timeout) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (timeout <= 0 || timeout >= 65536) {
			notifyError(EmvSwipeController.Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		Thread thread = new Thread(new TimeoutTask(this, timeout, cmd));
		thread.start();
	}
	
	/**
	 * Same guards, then WaitTask.
	 */
	protected final void startWithWait() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new WaitTask(this));
		thread.start();
	}
	
	/**
	 * The data may be at most 480 characters and must have even length; 480 hex characters make
	 * 240 bytes, one chunk's worth.
	 */
	protected final void sendLongData(final String data) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (data.length() > 480) {
			notifyError(EmvSwipeController.Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		if (data.length() % 2 != 0) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		Thread thread = new Thread(new LongDataTask(this, data));
		thread.start();
	}
	
	/**
	 * The data must be non-empty and of even length, with no upper limit here.
	 */
	protected final void sendHexData(final String data) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (data.length() == 0 || data.length() % 2 != 0) {
			notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		Thread thread = new Thread(new HexDataTask(this, data));
		thread.start();
	}
	
	/**
	 * Same guards, then TextDataTask; the text is not checked.
	 */
	protected final void sendTextData(final String text) {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new TextDataTask(this, text));
		thread.start();
	}
	
	/**
	 * Same guards, then PollTask.
	 */
	protected final void startWithPoll() {
		if (!remoteMode) {
			checkNotDeleted();
			if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
				notifyDisconnected();
				return;
			}
			if (DeviceSettings.sessionActive) {
				notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new PollTask(this));
		thread.start();
	}
	
	/**
	 * Remote mode asks emvDevice. Local mode reports the headset receiver's view and throws after
	 * deletion.
	 */
	protected final boolean isConnected() {
		if (remoteMode) {
			return emvDevice.isConnected();
		}
		checkNotDeleted();
		return HeadsetReceiver.isDeviceConnected(headsetReceiver);
	}
	
	/**
	 * Remote mode forwards to emvDevice; local mode runs the usual checks and then
	 * StopReadingTask.
	 */
	protected final void stopReading() {
		if (remoteMode) {
			emvDevice.stopReading();
			return;
		}
		checkNotDeleted();
		
		if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
			notifyDisconnected();
			return;
		}
		
		if (DeviceSettings.sessionActive) {
			notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			return;
		}
		
		Thread t = new Thread(new StopReadingTask(this));
		t.start();
	}
	
	/**
	 * amountValue is zeroed in both modes. In local mode, the response parser is reset and
	 * recording restarted before ResetAmountTask runs, so stale audio input is not parsed as a
	 * reply to the reset.
	 */
	protected final void resetAmount() {
		amountValue = 0;
		if (remoteMode) {
			emvDevice.resetAmount();
			return;
		}
		
		checkNotDeleted();
		if (!HeadsetReceiver.isDeviceConnected(headsetReceiver)) {
			notifyDisconnected();
			return;
		}
		
		if (DeviceSettings.sessionActive) {
			notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			return;
		}
		
		responseHandler.reset();
		commandSender.stopRecording();
		commandSender.startRecording();
		
		Thread t = new Thread(new ResetAmountTask(this));
		t.start();
	}
	
	/**
	 * In local mode this only stops an active DeviceSettings session, clearing the pending command
	 * first; with no session it does nothing.
	 */
	protected final void stopDevice() {
		if (remoteMode) {
			emvDevice.stopDevice();
			return;
		}
		checkNotDeleted();
		
		if (DeviceSettings.sessionActive) {
			commandSender.clearPending();
			DeviceSettings.stopSession();
		}
	}
	
	/**
	 * Unlike most methods, remote mode does not return after forwarding: it also runs the busy
	 * check and starts ResetStateTask.
	 */
	protected final void resetState(String paramString) {
		if (remoteMode) {
			emvDevice.resetState(paramString);
		} else {
			checkNotDeleted();
		}
		
		final String savedParam = paramString;
		
		if (DeviceSettings.sessionActive) {
			notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			return;
		}
		
		Thread t = new Thread(new ResetStateTask(this, savedParam));
		t.start();
	}
	
	/**
	 * Forwards in remote mode, then in both modes clears the saved configuration and reloads
	 * DeviceSettings with a refresh requested, refreshing the player or sender if their settings
	 * change.
	 */
	protected final void clearDisplay() {
		if (remoteMode) {
			emvDevice.clearDisplay();
		} else {
			checkNotDeleted();
		}
		DeviceSettings.savedConfig = "";
		refreshState(true);
	}
	
	/**
	 * Returns a fixed version string built into this class.
	 */
	protected static String getVersion() {
		return "2.11.1";
	}
	
	/**
	 * Unless otaSkipped is set, the OTA controller is notified first, with any Throwable ignored.
	 * Remote mode then just forwards. Local mode stops recording and playback and ends an active
	 * session unless auto-configuration is running.
	 */
	protected final void releaseResources() {
		if (!otaSkipped) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}
		
		if (remoteMode) {
			emvDevice.releaseResources();
			return;
		}
		
		checkNotDeleted();
		commandSender.stopRecording();
		audioPlayer.stop();
		
		if (DeviceSettings.sessionActive && !autoConfigRunning) {
			DeviceSettings.stopSession();
		}
	}
	
	/**
	 * Recording starts before playback so that replies to the first tones can be captured. If
	 * playback fails, recording is stopped again and FAIL_TO_START_AUDIO is reported.
	 */
	protected final void startAudioPlayback() {
		if (remoteMode) {
			emvDevice.startAudioPlayback();
			return;
		}
		
		checkNotDeleted();
		commandSender.startRecording();
		try {
			audioPlayer.start();
		} catch (Exception e) {
			commandSender.stopRecording();
			notifyError(EmvSwipeController.Error.FAIL_TO_START_AUDIO, "");
		}
	}
	
	/**
	 * Local-only audio start with no remote branch. It stores the given bytes as the session key
	 * afterwards, even if starting the audio failed, which also wakes any ensureKeyReady waiter.
	 */
	protected final void startAudioWithData(byte[] data) {
		checkNotDeleted();
		commandSender.startRecording();
		try {
			audioPlayer.start();
		} catch (Exception e) {
			commandSender.stopRecording();
			notifyError(EmvSwipeController.Error.FAIL_TO_START_AUDIO, "");
		}
		setSessionKey(data);
	}
	
	/**
	 * Marks the operation aborted and drops the pending command, so late replies are discarded
	 * until the next sendCommand.
	 */
	protected final void abortOperation() {
		if (!remoteMode) {
			checkNotDeleted();
		}
		aborted = true;
		commandSender.clearPending();
	}
	
	/**
	 * In local mode, adjustVolume runs only when the flag turns on and the receiver reports a
	 * plugged headset with a microphone. Turning the flag off does not restore the volume here.
	 * Remote mode forwards the flag to emvDevice.
	 */
	protected final void setVolumeMaxed(boolean maxed) {
		if (!remoteMode) {
			checkNotDeleted();
			if (volumeMaxed != maxed) {
				if (maxed && headsetReceiver.headsetPlugged && headsetReceiver.hasMicrophone) {
					adjustVolume();
				}
			}
			volumeMaxed = maxed;
			return;
		}
		emvDevice.setVolumeMaxed(maxed);
	}
	
	/**
	 * Reads the local flag only; in remote mode it is not refreshed from emvDevice.
	 */
	protected final boolean isVolumeMaxed() {
		checkNotDeleted();
		return volumeMaxed;
	}
	
	/**
	 * Ends this manager. Remote mode releases emvDevice and turns any failure into
	 * IllegalStateException. Both modes then stop audio, unregister the headset receiver, restore
	 * the volume saved by the constructor, and mark the manager deleted so later local calls
	 * throw.
	 */
	protected final void deleteController() {
		if (remoteMode) {
			try {
				emvDevice.release();
			} catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			remoteMode = false;
		} else {
			checkNotDeleted();
		}
		commandSender.stopRecording();
		audioPlayer.stop();
		try {
			appContext.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}
		AudioManager am = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		// Setting this to null is what checkNotDeleted treats as deleted.
		headsetReceiver = null;
		// As in releaseResources, a session running for auto-configuration is left alone.
		if (DeviceSettings.sessionActive && !autoConfigRunning) {
			DeviceSettings.stopSession();
		}
	}
	
	protected static Hashtable<String, String> parseTlv(String tlvHex) {
		return ConnectionCallback.parseTlv(tlvHex);
	}
	
	/**
	 * Keeps only the TLV entries whose tag is in the fixed list below, compared
	 * case-insensitively. It rebuilds them as tag, length and value text in their input order;
	 * other tags are dropped, and an input with none of them yields an empty string.
	 */
	protected static String buildTagString(String tlvHex) {
		String result = "";
		List<TlvEntry> tlvList = ConnectionCallback.decodeTlvList(tlvHex);
		
		for (int i = 0; i < tlvList.size(); i++) {
			TlvEntry entry = (TlvEntry)tlvList.get(i);
			boolean needed = entry.tag.equalsIgnoreCase("9F26") || entry.tag.equalsIgnoreCase("9F27") || entry.tag.equalsIgnoreCase("9F10") || entry.tag.equalsIgnoreCase("9F37") || entry.tag.equalsIgnoreCase("9F36") || entry.tag.equalsIgnoreCase("95") || entry.tag.equalsIgnoreCase("9A") || entry.tag.equalsIgnoreCase("9C") || entry.tag.equalsIgnoreCase("9F02") || entry.tag.equalsIgnoreCase("5F2A") || entry.tag.equalsIgnoreCase("82") || entry.tag.equalsIgnoreCase("9F1A") || entry.tag.equalsIgnoreCase("9F03") || entry.tag.equalsIgnoreCase("9F33") || entry.tag.equalsIgnoreCase("9F34") || entry.tag.equalsIgnoreCase("9F35") || entry.tag.equalsIgnoreCase("9F1E") || entry.tag.equalsIgnoreCase("84") || entry.tag.equalsIgnoreCase("9F09") || entry.tag.equalsIgnoreCase("9F41") || entry.tag.equalsIgnoreCase("91") || entry.tag.equalsIgnoreCase("71") || entry.tag.equalsIgnoreCase("72") || entry.tag.equalsIgnoreCase("DF31") || entry.tag.equalsIgnoreCase("9F74") || entry.tag.equalsIgnoreCase("9F63");
			
			if (needed) {
				result += entry.tag + entry.length + entry.value;
			}
		}
		return result;
	}
}
