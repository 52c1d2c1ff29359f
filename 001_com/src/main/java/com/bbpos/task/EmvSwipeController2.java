/*
 * Drives a card reader over the phone's headset jack by audio. Public start methods validate their
 * arguments, check that the controller is still open and the jack is connected, and then run the
 * device exchange as a Runnable on a new thread. Frames go out through the AudioSender, and
 * replies come back through handleEvent and handleReply, which act on status sub-codes or pass
 * frames to the ResponseDispatcher. Listener callbacks are posted to a Handler created in the
 * constructor. All state is static, so every new instance resets and shares it. While
 * isSessionOpened is true, several calls go straight to a BBDeviceController instead.
 */
package com.bbpos.task;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.app.controller.BBDeviceController;
import com.bbpos.app.controller.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

final class EmvSwipeController2 {
	/**
	 * Holds the application context, not the caller's, so the static reference can outlive an
	 * activity.
	 */
	static Context context;
	protected static BBDeviceController bbDeviceController;
	protected static DeviceListener deviceListener;
	private static HeadsetPlugReceiver headsetPlugReceiver;
	/**
	 * Last value passed to setDetectDeviceChange while no session was open; it is compared there
	 * to spot the switch from off to on.
	 */
	static boolean headsetPlugged = false;

	/**
	 * startPayment stores these after normalising commas to dots and padding the currency to four
	 * characters; buildAuthData reads them back.
	 */
	static String amount = "0";
	static String cashbackAmount = "0";
	static String currencyCode = "";
	/**
	 * Null means no device reply has been recorded yet; ensureResponse relies on this to decide
	 * whether to send frame 0x50 and wait.
	 */
	protected static byte[] batchData = null;
	/**
	 * When true, many methods skip the jack check or delegate to bbDeviceController; closeDevice
	 * sets it back to false.
	 */
	protected static boolean isSessionOpened = false;
	protected static boolean bbposResetCompleted = false;
	static TransactionType transactionType = null;
	/**
	 * Index of the 240-byte segment of dataBlock or fileBlock to send next; loadDataBlock rewinds
	 * it to 0.
	 */
	static int dataBlockIndex = 0;
	static byte[] dataBlock;
	// The record sent in frame 104 slices (the built engine's pendingData, a CAPK record).
	static byte[] fileBlock;
	private static AudioSender audioQueue;
	static AudioReceiver audioReceiver;
	static ResponseDispatcher responseDispatcher;
	/**
	 * Music stream volume captured at construction, restored by closeDevice after adjustVolume has
	 * changed it.
	 */
	private static int volume = 0;
	protected static boolean verificationFailed = false;
	static Handler handler;
	/**
	 * Count of entries in the last list given to postCards; selectTag accepts only indexes below
	 * it, so the initial -1 rejects every index.
	 */
	private static int responseCount = -1;

	/**
	 * Assigns the statics through this, so each new instance overwrites the shared state of any
	 * earlier one. On first construction audioReceiver and audioQueue are still null, so
	 * syncStatus only refreshes AudioConfig. The AudioConfig links must be set before any audio
	 * object is used.
	 */
	protected EmvSwipeController2(Context context, DeviceListener bbDeviceListener) {
		this.context = context.getApplicationContext();
		this.deviceListener = bbDeviceListener;

		syncStatus(false);
		DebugLog.clearLog();
		FrameCodec.logger = this;

		// new Handler() binds to the calling thread's Looper, so construct this on a thread that
		// has one; every post method delivers its task on that thread.
		handler = new Handler();
		audioQueue = new AudioSender(this, context);
		audioReceiver = new AudioReceiver(this);
		responseDispatcher = new ResponseDispatcher(this);
		batchData = null;
		isSessionOpened = false;
		bbposResetCompleted = false;
		cancelled = false;
		headsetPlugged = false;
		this.responseCount = -1;
		this.amount = "";
		this.cashbackAmount = "";
		this.currencyCode = "";
		this.transactionType = null;
		dataBlock = null;
		dataBlockIndex = 0;
		pinNotApproved = false;
		verificationFailed = false;
		headers = null;
		tags2 = null;
		indexedTags = null;
		tagList = null;
		tagTable = null;
		tagIndex = 0;
		tagCount = 0;
		displayEnabled = false;
		AudioConfig.controller = this;
		AudioConfig.sender = audioQueue;
		AudioConfig.receiver = audioReceiver;
		AudioConfig.context = context;
		// Drops the receiver of an earlier instance before registering a new one;
		// unregisterReceiver throws if the receiver is no longer registered, and that is ignored.
		try {
			if (headsetPlugReceiver != null) {
				this.context.unregisterReceiver(this.headsetPlugReceiver);
			}
		} catch (Exception e) {

		}

		// Saved before adjustVolume can change the stream, so closeDevice can put the user's
		// volume back.
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetPlugReceiver = new HeadsetPlugReceiver(this, this);
		this.context.registerReceiver(headsetPlugReceiver, filter);
	}

	/**
	 * closeDevice nulls headsetPlugReceiver, so this turns any later call into an
	 * IllegalStateException instead of a NullPointerException in the connected checks.
	 */
	private static void ensureOpen() {
		if (headsetPlugReceiver == null)
			throw new IllegalStateException("EmvSwipeController has been deleted already");
	}

	/**
	 * Reads volumeMode and useAudioRecord before AudioConfig.refresh and compares them afterwards.
	 * The decoder is reset only when volumeMode changed, and the AudioTrack is rebuilt only when
	 * useAudioRecord changed. The null checks let the constructor call this before the audio
	 * objects exist.
	 */
	private static void syncStatus(boolean resetBuffer) {
		int oldVolumeMode = AudioConfig.volumeMode;
		boolean oldUseAudio = AudioConfig.useAudioRecord;
		AudioConfig.refresh(resetBuffer);
		if (audioReceiver != null) {
			if (oldVolumeMode != AudioConfig.volumeMode) {
				audioReceiver.resetDecoder();
			}
		}
		if (audioQueue != null) {
			if (oldUseAudio != AudioConfig.useAudioRecord) {
				audioQueue.recreateAudioTrack();
			}
		}
	}

	/**
	 * Normally sets the music stream to its maximum minus AudioConfig.volumeAdjustment; for
	 * example, a maximum of 15 and an adjustment of 2 give 13. If reading the volume back shows
	 * another value, AdjustVolumeTask is posted to try again on the handler.
	 */
	final void adjustVolume() {
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// On this one model the stream is first dropped to 0 before the rules below run.
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		if (AudioConfig.delayVolumeChange) {
			// With delayVolumeChange set, the work moves to DelayedVolumeTask 300 ms later and
			// nothing else is done here.
			handler.postDelayed(new DelayedVolumeTask(this, audioManager), 300);
		} else {
			// On this model the stream is set to 0 rather than near its maximum, and
			// VivoVolumeTask is posted if the 0 did not hold.
			if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
					handler.post(new VivoVolumeTask(this, audioManager));
				}
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioConfig.volumeAdjustment, 0);
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioConfig.volumeAdjustment) {
					handler.post(new AdjustVolumeTask(this, audioManager));
				}
			}
		}
	}

	/**
	 * Clears bbDeviceController, posts ConnectTask to the handler, then polls every 10 ms until
	 * bbDeviceController is set and readerCallback reports finished, and waits 500 ms more. Call
	 * it off the handler's thread, because ConnectTask cannot run there while this loop holds that
	 * thread. Interruptions are printed and the wait goes on.
	 */
	protected final void sendAndWait(Hashtable<String, String> optionParams) {
		bbDeviceController = null;
		BBposReaderCallback readerCallback = new BBposReaderCallback(this);

		Runnable init = new ConnectTask(this, readerCallback, optionParams);
		handler.post(init);

		while (bbDeviceController == null || !readerCallback.finished) {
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
	 * Clears the start signal, the cancel flag and the PIN flag before each command, so state left
	 * by the previous exchange cannot drop or skew the new replies. Callers treat a false result
	 * as DEVICE_BUSY.
	 */
	protected static boolean sendCommand(Frame command) {
		audioReceiver.startSignal = 0;
		cancelled = false;
		pinNotApproved = false;
		return audioQueue.sendCommand(command);
	}

	/**
	 * Queues a short control packet whose second byte is 0x00; sendFlaggedCode below differs only
	 * in sending 0xf2 there.
	 */
	protected static void sendControlCode(byte subcmd) {
		audioQueue.enqueue(new DesKeyBlock(subcmd, (byte) 0x00));
	}

	protected static void sendFlaggedCode(byte subcmd) {
		audioQueue.enqueue(new DesKeyBlock(subcmd, (byte) 0xf2));
	}

	/**
	 * Set by cancelAll and cleared by sendCommand; while it is set, handleEvent and handleReply
	 * drop every incoming packet.
	 */
	private static boolean cancelled = false;

	/**
	 * Branches on the packet's sub-code first and on its command id only when the sub-code matches
	 * none of the listed values. pinNotApproved is cleared for every packet and set again only by
	 * 0xf0. 0xf2 makes the sender retry, 0xf4 is ignored, 0xf3 posts TIMEOUT, and 0xf6 posts
	 * CRITICALLY_LOW and then reaches handleResponse at the end.
	 */
	protected final void handleEvent(DesKeyBlock packet) {
		pinNotApproved = false;
		if (cancelled) {
			return;
		}
		if (packet.getSubCode() == (byte) 0xf0) {
			pinNotApproved = true;
			return;
		} else if (packet.getSubCode() == (byte) 0xf2) {
			audioQueue.retry();
			return;
		} else if (packet.getSubCode() == (byte) 0xf1) {
			// With no batch data yet, an 0xf1 packet completes the pending exchange: a three-byte
			// zero value is stored as batchData and the thread waiting in ensureResponse wakes and
			// returns true.
			if (batchData == null) {
				audioQueue.handleResponse(packet);

				batchData = FrameCodec.hexToBytes("000000");
				synchronized (lock) {
					lock.notify();
				}

				return;
			} else if (audioQueue.getCurrentCommandType() != packet.getCommandId()) {
				return;
			} else {
				postError(ErrorCode.CMD_NOT_AVAILABLE);
			}
		} else if (packet.getSubCode() == (byte) 0xf3) {
			postError(ErrorCode.TIMEOUT);
		} else if (packet.getSubCode() == (byte) 0xf4) {
			return;
		} else if (packet.getSubCode() == (byte) 0xf5) {
			postBatteryLevel(BatteryLevel.LOW);

			audioQueue.handleResponse(packet);

			if (packet.getCommandId() == 122) {
				postCardMode(CardMode.SWIPE_OR_INSERT);
			} else if (packet.getCommandId() == 126) {
				postFlag(true);
			}
			else if (packet.getCommandId() == 104) {
				sendDataBlockFallback();
			}
			return;
		} else if (packet.getSubCode() == (byte) 0xf6) {
			postBatteryLevel(BatteryLevel.CRITICALLY_LOW);
		} else if (packet.getCommandId() == 122) {
			postCardMode(CardMode.SWIPE_OR_INSERT);
		} else if (packet.getCommandId() == 126) {
			postFlag(true);
		} else if (packet.getCommandId() == 104) {
			sendDataBlockFallback();
		}

		audioQueue.handleResponse(packet);
	}

	/**
	 * Turns each amount into a 12-digit string. The whole part is left-padded to 12 minus the
	 * currency's fraction digits (2 when the currency is not in codeTable), and the fraction is
	 * right-padded. For example, "12.5" with 2 digits gives "000000001250". startPayment's regex
	 * keeps the fraction no longer than the exponent, so the string stays at 12 digits.
	 */
	protected static byte[] buildAuthData() {
		String paddedAmount = amount;
		String paddedCash = cashbackAmount;
		String currency = currencyCode;
		TransactionType type = transactionType;

		int fractionDigits = 2;
		if (TypeMapper.codeTable.containsKey(currency)) {
			fractionDigits = TypeMapper.codeTable.get(currency);
		}

		int dot = paddedAmount.indexOf(".");
		String fraAmount = "";
		if (dot != -1) {
			fraAmount = paddedAmount.substring(dot + 1);
			paddedAmount = paddedAmount.substring(0, dot);
		}
		while (paddedAmount.length() < 12 - fractionDigits)
			paddedAmount = "0" + paddedAmount;
		while (fraAmount.length() < fractionDigits)
			fraAmount = fraAmount + "0";
		paddedAmount += fraAmount;
		byte[] amountData = FrameCodec.hexToBytes(paddedAmount);

		String fraCash = "";
		dot = paddedCash.indexOf(".");
		if (dot != -1) {
			fraCash = paddedCash.substring(dot + 1);
			paddedCash = paddedCash.substring(0, dot);
		}
		while (paddedCash.length() < 12 - fractionDigits)
			paddedCash = "0" + paddedCash;
		while (fraCash.length() < fractionDigits)
			fraCash = fraCash + "0";
		paddedCash += fraCash;
		byte[] cashData = FrameCodec.hexToBytes(paddedCash);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] currencyData = FrameCodec.hexToBytes(currency);
		// The layout is amount, cashback, currency and one type byte. INQUIRY writes twelve zero
		// bytes in place of both amounts. A null or unlisted type writes nothing, so the result is
		// an empty array.
		if (type == (TransactionType.GOODS)) {
			buffer.write(amountData, 0, amountData.length);
			buffer.write(cashData, 0, cashData.length);
			buffer.write(currencyData, 0, currencyData.length);
			buffer.write(0x04);
		} else if (type == (TransactionType.SERVICES)) {
			buffer.write(amountData, 0, amountData.length);
			buffer.write(cashData, 0, cashData.length);
			buffer.write(currencyData, 0, currencyData.length);
			buffer.write(0x08);
		} else if (type == (TransactionType.CASHBACK)) {
			buffer.write(amountData, 0, amountData.length);
			buffer.write(cashData, 0, cashData.length);
			buffer.write(currencyData, 0, currencyData.length);
			buffer.write(0x02);
		} else if (type == (TransactionType.INQUIRY)) {
			buffer.write(new byte[] { 0, 0, 0, 0, 0, 0 }, 0, 6);
			buffer.write(new byte[] { 0, 0, 0, 0, 0, 0 }, 0, 6);
			buffer.write(currencyData, 0, currencyData.length);
			buffer.write(0x06);
		} else if (type == (TransactionType.TRANSFER)) {
			buffer.write(amountData, 0, amountData.length);
			buffer.write(cashData, 0, cashData.length);
			buffer.write(currencyData, 0, currencyData.length);
			buffer.write(0x10);
		} else if (type == (TransactionType.PAYMENT)) {
			buffer.write(amountData, 0, amountData.length);
			buffer.write(cashData, 0, cashData.length);
			buffer.write(currencyData, 0, currencyData.length);
			buffer.write(0x12);
		} else if (type == (TransactionType.REFUND)) {
			buffer.write(amountData, 0, amountData.length);
			buffer.write(cashData, 0, cashData.length);
			buffer.write(currencyData, 0, currencyData.length);
			buffer.write(0x14);
		}
		return buffer.toByteArray();
	}

	/**
	 * Cuts dataBlock into 240-byte segments and sends the one at dataBlockIndex through
	 * DataSendTask on a new thread. For a 500-byte block, index 0 covers 0–239, index 1 covers
	 * 240–479, index 2 covers the last 20 bytes, and index 3 sends nothing. dataBlock must be set
	 * before this runs, and this method does not advance the index.
	 */
	protected final void sendDataBlock(Hashtable<String, Object> dataBlockFlagHashtable) {
		int segmentLen = 240;
		if (dataBlockIndex * 240 + 240 > dataBlock.length) {
			segmentLen = dataBlock.length - dataBlockIndex * 240;
		}
		if (segmentLen <= 0)
			return;
		byte[] segment = new byte[segmentLen];
		System.arraycopy(dataBlock, dataBlockIndex * 240, segment, 0, segmentLen);

		Runnable chunkTask = new DataSendTask(this, null, segment, segmentLen);
		final Thread thread = new Thread(chunkTask);
		thread.start();
	}

	// Sends the segment of fileBlock at dataBlockIndex as frame 104; nothing in this copy loads
	// fileBlock, so nothing is sent.
	private void sendDataBlockFallback() {
		if (fileBlock == null)
			return;
		// Uses the same 240-byte slicing and the same dataBlockIndex as sendDataBlock, so both
		// blocks share one position counter.
		int segmentLen = 240;
		if (dataBlockIndex * 240 + 240 > fileBlock.length) {
			segmentLen = fileBlock.length - dataBlockIndex * 240;
		}
		if (segmentLen <= 0)
			return;
		byte[] segment = new byte[segmentLen];
		System.arraycopy(fileBlock, dataBlockIndex * 240, segment, 0, segmentLen);

        Runnable chunkTask = new DataChunkTask(this, segment, segmentLen);
		final Thread thread = new Thread(chunkTask);
		thread.start();
	}

	/**
	 * Set only by an 0xf0 sub-code in handleEvent; cleared by every incoming packet and by every
	 * sendCommand.
	 */
	protected static boolean pinNotApproved = false;
	protected static final byte[] magicBytes = { (byte) 0xe2, (byte) 0x98, (byte) 0xe2, (byte) 0x31 };
	protected static byte[] tagBytes = { 0x43, 0x42, 0x2f, 0x4e, 0x6f, 0x50, 0x61 };
	/**
	 * While true, stopAudio skips its call to the OTA controller.
	 */
	protected static boolean timedOut = false;

	/**
	 * Returns true at once if batchData is already known. Otherwise it sends frame 0x50 carrying
	 * AudioConfig.statusFlag and blocks on lock until setBatchData or an 0xf1 event stores data
	 * and notifies. A COMM_ERROR in postError also notifies but leaves batchData null, so this
	 * returns false. The re-check inside the lock avoids waiting when the reply arrived between
	 * the send and taking the lock.
	 */
	protected final boolean ensureResponse() {
		if (batchData == null) {
			boolean sendCommandSuccess = sendCommand(new Frame((byte) 0x50, new byte[] { AudioConfig.statusFlag, 0x00, (byte) 0xfa }));
			if (!sendCommandSuccess) {
				postError(ErrorCode.DEVICE_BUSY);
				return false;
			}
			synchronized (lock) {
				try {
					if (batchData == null) {
						lock.wait();
					}
				} catch (InterruptedException e) {

				}
			}
		}

		if (batchData == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores the reply, re-syncs the audio settings and wakes one thread waiting in
	 * ensureResponse.
	 */
	protected final void setBatchData(byte[] data) {
		batchData = data;
		syncStatus(false);

		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Monitor shared by ensureResponse, which waits on it, and by setBatchData, handleEvent and
	 * postError, which notify it. notify wakes only one waiter.
	 */
	protected static final Object lock = new Object();

	/**
	 * Drops all frames while cancelled, and drops frame 78 while a command is still in flight. The
	 * current send is cancelled when the frame answers a different command than the dispatcher
	 * last handled, or when it carries sub-code 0x00; in every other case the frame still goes to
	 * the dispatcher.
	 */
	protected static void handleReply(Frame cmd) {
		if (cancelled) {
			return;
		}
		if (cmd.getCommandId() == 78 && audioQueue.getCurrentCommandType() != -1) {
			return;
		}
		if (responseDispatcher.getLastCommand() != cmd.getCommandId() || cmd.getSubCode() == (byte) 0x00) {
			audioQueue.cancelCurrent();
		}

        responseDispatcher.handlePacket(cmd);
	}

	/**
	 * One string per header, item[0]+item[1]+item[2], in ascending key order; built by
	 * setTagTable, and its length tells onStepResult when the steps are done.
	 */
	static String[] tagList;
	
	/**
	 * Each post method wraps its arguments in a task and posts it to handler, so it returns at
	 * once and callbacks run on the handler's thread in posting order.
	 */
	protected final void postCardMode(CardMode value) {
		handler.post(new CardModeTask(this, value));
	}

	protected final void postDeviceReady() {
		handler.post(new DeviceReadyTask(this));
	}

	protected final void postCancelled() {
		handler.post(new CancelledTask(this));
	}

	protected final void postIdle() {
		handler.post(new IdleTask(this));
	}

	protected final void postCardStatus(CardStatus status) {
        postCardStatus(status, null);
	}

	protected final void postTable(Hashtable<String, String> t) {
		handler.post(new TableTask(this, t));
	}

	protected final void postFlagTable(boolean flag, Hashtable<String, String> t) {
		handler.post(new FlagTableTask(this, flag, t));
	}

	protected final void postCardStatus(CardStatus status, Hashtable<String, String> info) {
		handler.post(new CardStatusTask(this, status, info));
	}

	protected final void postFlag(boolean flag) {
		handler.post(new FlagTask(this, flag));
	}

	protected final void postMessage(MessageCode code) {
		postMessage(code, "");
	}

	protected final void postMessage(MessageCode code, String additional) {
		handler.post(new ResultTask(this, code, additional));
	}

	protected final void postParams(Hashtable<String, String> param) {
		handler.post(new DispatchTableTask(this, param));
	}

	protected final void postCardRecords(List<CardRecord> data) {
		handler.post(new DispatchListTask(this, data));
	}

	protected final void postCardRecord(CardRecord record) {
		handler.post(new DispatchDataTask(this, record));
	}

	protected final void postText(String data) {
		handler.post(new DispatchValueTask(this, data));
	}

	protected final void postEnable(boolean flag) {
		handler.post(new DispatchFlagTask(this, flag));
	}

	protected final void postDeviceData(Hashtable<String, String> data) {
		handler.post(new DispatchParamsTask(this, data));
	}

	protected final void postInfo(String name) {
		handler.post(new DispatchStringTask(this, name));
	}

	protected final void postEmvResult(EmvResult result, Hashtable<String, String> record) {
		handler.post(new DispatchResponseTask(this, result, record));
	}

	protected final void postBatchData(String batchData) {
		DebugLog.log("onReturnBatchData: " + batchData);
		handler.post(new DispatchNameTask(this, batchData));
	}

	protected final void postStatus(String msg) {
		handler.post(new NoopStringTask(this, msg));
	}

	protected final void postReversalData(String reversalData) {
		DebugLog.log("onReturnReversalData: " + reversalData);
		handler.post(new DispatchPayloadTask(this, reversalData));
	}

	protected final void postOnlineStatus(boolean isOnline, String result, String amount, int cardStatus) {
		handler.post(new DispatchResultTask(this, isOnline, result, amount, cardStatus));
	}

	protected final void postSwitch(boolean on) {
		handler.post(new DispatchBoolTask(this, on));
	}

	protected final void postStatusValue(boolean inSession, String foreignName, int command) {
		handler.post(new DispatchStatusTask(this, inSession, foreignName, command));
	}

	protected final void postNotice(String errorMsg) {
		handler.post(new DispatchInfoTask(this, errorMsg));
	}

	protected final void postIndexedTable(Hashtable<Integer, String> indexedData) {
		handler.post(new DispatchMapTask(this, indexedData));
	}

	protected final void postStatusUpdate(boolean showMsg, String msg) {
		handler.post(new DispatchCodeTask(this, showMsg, msg));
	}

	/**
	 * Chooses which task postAlert posts; the constructor resets it to false, which selects
	 * DispatchTextTask.
	 */
	static boolean displayEnabled;

	protected final void postAlert(boolean encrypted, String msg) {
		if (!displayEnabled) {
			handler.post(new DispatchTextTask(this, encrypted, msg));
		} else {
			handler.post(new DispatchMessageTask(this, encrypted, msg));
		}
	}

	protected final void postLog(String maskedPAN) {
		handler.post(new DispatchMaskedPanTask(this, maskedPAN));
	}

	protected final void postStrings(String[] data) {
		handler.post(new NoopArrayTask(this, data));
	}

	protected final void postValues(String[] data) {
		handler.post(new NoopListTask(this, data));
	}

	protected final void postProgress(boolean cardInserted, String disappearOnFailedPinEntry, int maxInterval) {
		handler.post(new DeferredConfigTask(this, cardInserted, disappearOnFailedPinEntry, maxInterval));
	}

	protected final void postToggle(boolean flag) {
		handler.post(new DeferredFlagTask(this, flag));
	}

	protected final void postPower(PowerResult result, String sessionID, int version) {
		handler.post(new DeferredRequestTask(this, result, sessionID, version));
	}

	protected final void postNoop() {
		handler.post(new NoopTask(this));
	}

	protected final void postData(Hashtable<String, String> data) {
		handler.post(new DeviceResetTask(this, data));
	}

	protected final void postDataCode(DataCode code) {
		handler.post(new ParamsDispatchTask(this, code));
	}

	protected final void postDataCode(DataCode code, String result) {
		handler.post(new DataCodeResultTask(this, code, result));
	}

	/**
	 * Records the list size as responseCount before posting, which sets the upper bound of
	 * selectTag's valid range; for example, three entries allow indexes 0 to 2.
	 */
	protected final void postCards(ArrayList<String> l) {
		this.responseCount = l.size();
		handler.post(new EventDispatchTask(this, l));
	}

	/**
	 * A stored transaction type resumes the flow on a new thread if the jack is connected, or
	 * posts not-open if it is not. With no type stored, ShowTask is posted instead.
	 */
	protected final void resumeFlow() {
		if (transactionType != null) {
			if (headsetPlugReceiver.connected) {
				Runnable cmdTask = new ResumeTransactionTask(this);
				final Thread thread = new Thread(cmdTask);
				thread.start();
			} else {
				postNotOpen();
			}
		} else {
			handler.post(new ShowTask(this));
		}
	}

	protected final void postFinish() {
		handler.post(new FinishTask(this));
	}

	protected final void postOnlineRequest(String result) {
		handler.post(new OnlineRequestTask(this, result));
	}

	protected final void postCancel() {
		handler.post(new CancelTask(this));
	}

	protected final void postResponse(String response) {
		handler.post(new ResponseTask(this, response));
	}

	protected final void postStop() {
		handler.post(new StopTask(this));
	}

	/**
	 * ENTER_AMOUNT and ENTER_PIN are never forwarded to the listener.
	 */
	protected final void postDisplay(DisplayMessage msg) {
		if (msg == DisplayMessage.ENTER_AMOUNT || msg == DisplayMessage.ENTER_PIN) {
			return;
		}
		handler.post(new EventTypeTask(this, msg));
	}

	protected final void postResume() {
		handler.post(new ResumeTask(this));
	}

	protected final void postTextStop(String entryID) {
		handler.post(new TextStopTask(this, entryID));
	}

	protected final void postTextNoop(String entryID) {
		handler.post(new TextNoopTask(this, entryID));
	}

	protected final void postClear() {
		handler.post(new ClearTask(this));
	}

	protected final void postBatteryLevel(BatteryLevel batteryLevel) {
		handler.post(new StatusTask(this, batteryLevel));
	}

	protected final void postNotOpen() {
		handler.post(new ReadyTask(this));
	}

	protected final void postStart() {
		handler.post(new StartTask(this));
	}

	/**
	 * Cancels the send in flight before reporting; setDetectDeviceChange uses this when it finds
	 * the jack unplugged.
	 */
	protected final void postSession() {
		audioQueue.cancelCurrent();
		handler.post(new NoopSessionTask(this));
	}

	/**
	 * COMM_ERROR also cancels the send in flight and wakes ensureResponse, which then returns
	 * false because batchData stays null. For the seven codes listed, the OTA controller's hook is
	 * called first. Any Throwable from it is caught so the error report is still posted.
	 */
	protected final void postError(ErrorCode errorCode) {
		if (errorCode == ErrorCode.COMM_ERROR) {
			audioQueue.cancelCurrent();
			synchronized (lock) {
				lock.notify();
			}
		}
		if (errorCode == ErrorCode.CMD_NOT_AVAILABLE || errorCode == ErrorCode.COMM_ERROR || errorCode == ErrorCode.CRC_ERROR || errorCode == ErrorCode.DEVICE_BUSY
				|| errorCode == ErrorCode.INPUT_INVALID || errorCode == ErrorCode.TIMEOUT || errorCode == ErrorCode.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}

		handler.post(new ErrorTask(this, errorCode));
	}

	protected final void postClose() {
		handler.post(new NoopCloseTask(this));
	}

	protected final void postMessage(String message) {
		handler.post(new MessageTask(this, message));
	}

	/**
	 * Most start methods share this shape. With no session open, they require that the controller
	 * is not closed and the jack is connected, otherwise posting not-open. They then run the
	 * exchange task on a new thread so the caller never blocks on the audio link. With a session
	 * open the check is skipped, but the task still runs.
	 */
	protected final void startStatus() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}
		Runnable cmdTask = new StatusCommandTask(this);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	/**
	 * With a session open this only calls cancelSetAmount. Otherwise it clears the stored amounts
	 * and type, so resumeFlow later sees no transaction, and sends frame 0x04 with 0xf4 on the
	 * caller's thread. If the sender is busy, DEVICE_BUSY is posted.
	 */
	protected final void startTransaction() {
		if (isSessionOpened) {
			bbDeviceController.cancelSetAmount();
		} else {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}

			this.amount = "0";
			this.cashbackAmount = "0";
			this.currencyCode = "";
			this.transactionType = null;
			boolean sendCommandSuccess = sendCommand(new Frame((byte) 0x04, new byte[] { (byte) 0xf4 }));
			if (sendCommandSuccess == false) {
				postError(ErrorCode.DEVICE_BUSY);
			}
		}
	}

	/**
	 * The mode defaults to SWIPE_OR_INSERT. It accepts a CardMode, which TypeMapper maps and where
	 * a null mapping is invalid, or one of four strings. Here the combined string is
	 * "SWIPE_INSERT", while startPayment expects "SWIPE_OR_INSERT".
	 */
	protected final void startCheckCard(Hashtable<String, Object> params) {
		CheckCardMode checkCardMode = CheckCardMode.SWIPE_OR_INSERT;

		if (params.containsKey("checkCardMode")) {
			Object checkCardModeObject = params.get("checkCardMode");
			if (checkCardModeObject instanceof CardMode) {
				checkCardMode = TypeMapper.toInputMode((CardMode) checkCardModeObject);
				if (checkCardMode == null) {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}
			} else if (checkCardModeObject instanceof String) {
				if (((String) checkCardModeObject).equals("SWIPE")) {
					checkCardMode = CheckCardMode.SWIPE;
				} else if (((String) checkCardModeObject).equals("INSERT")) {
					checkCardMode = CheckCardMode.INSERT;
				} else if (((String) checkCardModeObject).equals("TAP")) {
					checkCardMode = CheckCardMode.TAP;
				} else if (((String) checkCardModeObject).equals("SWIPE_INSERT")) {
					checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
				} else {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}
			} else {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}
		}

		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

		String checkCardTimeout;
		String orderID;
		String randomNumber;
		String encPinKey;
		String encDataKey;
		String encMacKey;
		String amount;

		// A value that is not a String fails its cast, and that is reported as INPUT_INVALID.
		try {
			checkCardTimeout = (String) params.get("checkCardTimeout");
			orderID = (String) params.get("orderID");
			randomNumber = (String) params.get("randomNumber");
			encPinKey = (String) params.get("encPinKey");
			encDataKey = (String) params.get("encDataKey");
			encMacKey = (String) params.get("encMacKey");
			amount = (String) params.get("amount");
		} catch (Exception e) {
			postError(ErrorCode.INPUT_INVALID);
			return;
		}

		if (randomNumber != null) {
			if (checkCardTimeout == null || randomNumber == null) {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}
		}

		int checkCardTimeout_int;

		// A missing timeout also ends here, because Integer.parseInt(null) throws, so the timeout
		// is required whether or not randomNumber is given.
		try {
			checkCardTimeout_int = Integer.parseInt(checkCardTimeout);
		} catch (Exception e) {
			postError(ErrorCode.INPUT_INVALID);
			return;
		}

		// Accepts 0 to 65535, the range of two bytes; for example, "65536" parses but posts
		// INPUT_OUT_OF_RANGE.
		if (checkCardTimeout_int >= 0 && checkCardTimeout_int <= 0xffff) {
		} else {
			postError(ErrorCode.INPUT_OUT_OF_RANGE);
			return;
		}

        Runnable paymentTask = new TransactionTask(this, checkCardMode, checkCardTimeout, orderID, randomNumber, encPinKey, encDataKey, encMacKey, amount,
                checkCardTimeout_int);
        final Thread thread = new Thread(paymentTask);
        thread.start();
	}

	protected final void startSwipe() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}
		Runnable cmdTask = new SwipeTask(this);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	/**
	 * The hex string's length must be a multiple of 16, so a 32-character string passes and a
	 * 30-character one is INPUT_INVALID. An empty string passes, but then the segment length is 0
	 * and nothing is sent. This method rewinds to segment 0 and sends only that segment.
	 */
	protected final void loadDataBlock(String dataBlock) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

		if (dataBlock.length()%16 != 0) {
			postError(ErrorCode.INPUT_INVALID);
			return;
		}

		this.dataBlock = FrameCodec.hexToBytes(dataBlock);
		dataBlockIndex = 0;
		sendDataBlock(null);
	}

	/**
	 * Checks run in this order: amounts (only when all four amount keys are present), emvOption,
	 * checkCardMode, connection, terminal time, timeouts; then the task starts. Input errors are
	 * therefore reported even when the jack is unplugged. The returns that post an error leave any
	 * values already stored in the static fields.
	 */
	protected final void startPayment(Hashtable<String, Object> paymentParams) {
		String time = (String) paymentParams.get("terminalTime");
		String checkCardTimeout = (String) paymentParams.get("checkCardTimeout");
		String setAmountTimeout = (String) paymentParams.get("setAmountTimeout");
		String selectAppTimeout = (String) paymentParams.get("selectApplicationTimeout");
		String finalConfirmTimeout = (String) paymentParams.get("finalConfirmTimeout");
		String onlineProcessTimeout = (String) paymentParams.get("onlineProcessTimeout");
		String pinEntryTimeout = (String) paymentParams.get("pinEntryTimeout");
		String orderID = (String) paymentParams.get("orderID");
		String randomNumber = (String) paymentParams.get("randomNumber");

		try {
			if (paymentParams.containsKey("amount") && paymentParams.containsKey("cashbackAmount") && paymentParams.containsKey("currencyCode")
					&& paymentParams.containsKey("transactionType")) {

				amount = (String) paymentParams.get("amount");
				cashbackAmount = (String) paymentParams.get("cashbackAmount");
				currencyCode = (String) paymentParams.get("currencyCode");
				transactionType = (TransactionType) paymentParams.get("transactionType");

				if (amount == null || amount.equals("")) {
					amount = "0";
				}
				if (cashbackAmount == null || cashbackAmount.equals("")) {
					cashbackAmount = "0";
				}

				amount = amount.replaceAll(",", ".");
				cashbackAmount = cashbackAmount.replaceAll(",", ".");

				// Left-pads the currency to four characters; for example, "124" becomes "0124". It
				// must then decode to exactly 2 bytes, so longer codes, or codes hexToBytes
				// rejects, are INPUT_INVALID.
				while (currencyCode.length() < 4) {
					currencyCode = "0" + currencyCode;
				}

				try {
					byte[] currencyCodeBytes = FrameCodec.hexToBytes(currencyCode);
					if (currencyCodeBytes.length != 2) {
						postError(ErrorCode.INPUT_INVALID);
						return;
					}
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}

				if (transactionType == null) {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}

				if (!TypeMapper.codeTable.containsKey(currencyCode)) {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}
				// With exponent 2 the pattern is \d{1,10}(\.\d{1,2})?, so "1234567890.99" passes
				// while "1.999" and "12345678901" fail. With exponent 0, up to 12 digits are
				// allowed and no fraction. The commas were already turned into dots, so "12,50" is
				// checked as "12.50".
				int currencyExponent = TypeMapper.codeTable.get(currencyCode);
				String regex;
				if (currencyExponent > 0) {
					regex = "\\d{1," + (12 - currencyExponent) + "}(\\.\\d{1," + currencyExponent + "})?";
				} else {
					regex = "\\d{1,12}";
				}

				if (!Pattern.matches(regex, amount)) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				double amountValue = Double.parseDouble(amount);

				if (!Pattern.matches(regex, cashbackAmount)) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				double cashbackValue = Double.parseDouble(cashbackAmount);

				// Purchase-like types need a positive amount and no cashback. CASHBACK needs both
				// amounts positive. INQUIRY accepts any amounts that match the pattern.
				if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER
						|| transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
					if (amountValue <= 0) {
						postError(ErrorCode.INPUT_INVALID);
						return;
					}

					if (cashbackValue > 0) {
						postError(ErrorCode.CASHBACK_NOT_SUPPORTED);
						return;
					}
				} else if (transactionType == TransactionType.CASHBACK) {
					if (amountValue <= 0 || cashbackValue <= 0) {
						postError(ErrorCode.INPUT_INVALID);
						return;
					}
				}
			}
		} catch (Exception e) {
			// Clears the stored values so a call that throws does not leave partial amounts for
			// buildAuthData or a type for resumeFlow.
			this.amount = "";
			this.cashbackAmount = "";
			this.currencyCode = "";
			this.transactionType = null;
			postError(ErrorCode.INPUT_INVALID);
			return;
		}

		EmvOption option;

		// A missing emvOption, "", or "START" all mean START; any other string except
		// "START_WITH_FORCE_ONLINE" is INPUT_INVALID.
		if (paymentParams.get("emvOption") == null) {
			option = EmvOption.START;
		} else {
			if (paymentParams.get("emvOption") instanceof EmvOption) {
				option = (EmvOption) paymentParams.get("emvOption");
			} else if (paymentParams.get("emvOption") instanceof String) {
				if (paymentParams.get("emvOption").equals("") || paymentParams.get("emvOption").equals("START")) {
					option = EmvOption.START;
				} else if (paymentParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					option = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}
			} else {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}
		}

		CardMode cardMode;

		// A missing card mode defaults to INSERT, while an empty string passes a null mode on to
		// the task.
		if (paymentParams.get("checkCardMode") == null) {
			cardMode = CardMode.INSERT;
		} else {

			if (paymentParams.get("checkCardMode") instanceof CardMode) {
				cardMode = (CardMode) paymentParams.get("checkCardMode");
			} else if (paymentParams.get("checkCardMode") instanceof String) {

				if (paymentParams.get("checkCardMode").equals("SWIPE")) {
					cardMode = CardMode.SWIPE;
				} else if (paymentParams.get("checkCardMode").equals("INSERT")) {
					cardMode = CardMode.INSERT;
				} else if (paymentParams.get("checkCardMode").equals("TAP")) {
					cardMode = CardMode.TAP;
				} else if (paymentParams.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
					cardMode = CardMode.SWIPE_OR_INSERT;
				} else if (paymentParams.get("checkCardMode").equals("")) {
					cardMode = null;
				} else {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}
			} else {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}
		}

		Object enableDisplayText = paymentParams.get("enableDisplayText");

		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

		// terminalTime is optional, but when given it must have 12 characters. Below it is split
		// into six two-digit decimal numbers; for example, "123456789012" becomes 12, 34, 56, 78,
		// 90, 12.
		if (time != null && time.length() != 12) {
			postError(ErrorCode.INPUT_INVALID_FORMAT);
			return;
		} else {
			int checkCardTimeout_int = -1;
			int setAmountTimeout_int = -1;
			int selectAppTimeout_int = -1;
			int finalConfirmTimeout_int = -1;
			int onlineProcessTimeout_int = -1;
			int pinEntryTimeout_int = -1;

			// The timeouts are all or none. If any one is given, all six are required, each must
			// parse, and each must lie in 0 to 65535. If none is given, all stay -1.
			if (checkCardTimeout != null || setAmountTimeout != null || selectAppTimeout != null || onlineProcessTimeout != null || finalConfirmTimeout != null
					|| pinEntryTimeout != null) {
				if (checkCardTimeout == null || setAmountTimeout == null || selectAppTimeout == null || onlineProcessTimeout == null || finalConfirmTimeout == null
						|| pinEntryTimeout == null) {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}

				try {
					checkCardTimeout_int = Integer.parseInt(checkCardTimeout);
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				try {
					setAmountTimeout_int = Integer.parseInt(setAmountTimeout);
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				try {
					selectAppTimeout_int = Integer.parseInt(selectAppTimeout);
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				try {
					finalConfirmTimeout_int = Integer.parseInt(finalConfirmTimeout);
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				try {
					onlineProcessTimeout_int = Integer.parseInt(onlineProcessTimeout);
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				try {
					pinEntryTimeout_int = Integer.parseInt(pinEntryTimeout);
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}

				if (checkCardTimeout_int < 0 || checkCardTimeout_int > 0xffff || setAmountTimeout_int < 0 || setAmountTimeout_int > 0xffff || selectAppTimeout_int < 0
						|| selectAppTimeout_int > 0xffff || finalConfirmTimeout_int < 0 || finalConfirmTimeout_int > 0xffff || onlineProcessTimeout_int < 0 || onlineProcessTimeout_int > 0xffff
						|| pinEntryTimeout_int < 0 || pinEntryTimeout_int > 0xffff) {
					postError(ErrorCode.INPUT_OUT_OF_RANGE);
					return;
				}
			}

			byte[] timeBytes = null;

			if (time != null) {
				try {
					timeBytes = new byte[time.length() / 2];
					for (int i = 0; i < time.length() - 1; i += 2) {
						timeBytes[i / 2] = (byte) Integer.parseInt(time.substring(i, i + 2));
					}
				} catch (Exception e) {
					postError(ErrorCode.INPUT_INVALID_FORMAT);
					return;
				}
			}

            Runnable paymentTask = new TransactionStartTask(this, option, cardMode, time, checkCardTimeout, setAmountTimeout, selectAppTimeout,
                    finalConfirmTimeout, onlineProcessTimeout, pinEntryTimeout, orderID, randomNumber, enableDisplayText, paymentParams, timeBytes, setAmountTimeout_int,
                    checkCardTimeout_int, selectAppTimeout_int, finalConfirmTimeout_int, onlineProcessTimeout_int);
            final Thread thread = new Thread(paymentTask);
            thread.start();
		}

	}

	/**
	 * tagIndex is the position in tagList of the step whose answer is awaited; tagCount is
	 * compared with the length of tags2 in advanceTags. setTagTable zeroes both.
	 */
	static int tagIndex;
	static int tagCount;
	/**
	 * The caller's header keys in ascending order, parallel to tagList, so each answer in tagTable
	 * is stored under the caller's own key.
	 */
	private static int[] indexedTags;
	private static Hashtable<Integer, String> tagTable;

	/**
	 * An index outside 0 to responseCount-1 posts INPUT_OUT_OF_RANGE and then restarts the flow
	 * through startReadTags rather than just failing.
	 */
	protected final void selectTag(int index) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}
		if (index < 0 || index >= responseCount) {
			postError(ErrorCode.INPUT_OUT_OF_RANGE);
			startReadTags();
			return;
		}
		Runnable cmdTask = new SelectIndexTask(this, index);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void startReadTags() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}
		Runnable cmdTask = new ResetTask(this);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	/**
	 * Requires 4 to 12 digits, so "123" fails and "1234" passes. On a mismatch it posts
	 * INPUT_INVALID_FORMAT and then runs the startOnlineFlow path.
	 */
	protected final void verifyPin(String fallbackKeyData) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

		if (Pattern.matches("\\d{4,12}", fallbackKeyData) == false) {
			postError(ErrorCode.INPUT_INVALID_FORMAT);
			startOnlineFlow();
			return;
		}

        Runnable cmdTask = new SendDigitsTask(this, fallbackKeyData);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void startCancelFlow() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

        Runnable cmdTask = new CancelTask2(this);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void startOnlineFlow() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

        Runnable cmdTask = new AbortTask(this);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void setEnterFlag(boolean enabled) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}
		Runnable cmdTask = new SetEnabledTask(this, enabled);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void setDisplayFlag(boolean enabled) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}
		Runnable cmdTask = new SetMuteTask(this, enabled);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void startCommand(String commandHex) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

        Runnable cmdTask = new SendDataStringTask(this, commandHex);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	@Deprecated
	protected final void startApproval(ApprovalResult authCode) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

        Runnable cmdTask = new SendApprovalTask(this, authCode);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	/**
	 * Requires exactly 12 characters, converted like terminalTime into six bytes from two-digit
	 * decimal pairs; for example, "010203040506" gives 1 to 6. A pair that is not a number posts
	 * INPUT_INVALID_FORMAT.
	 */
	protected final void startAuthorize(String setCardHolderResultData) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

		if (setCardHolderResultData.length() != 12) {
			postError(ErrorCode.INPUT_INVALID_FORMAT);
			return;
		} else {
			byte[] data = null;

			try {
				data = new byte[setCardHolderResultData.length() / 2];
				for (int i = 0; i < setCardHolderResultData.length() - 1; i += 2) {
					data[i / 2] = (byte) Integer.parseInt(setCardHolderResultData.substring(i, i + 2));
				}
			} catch (Exception e) {
				postError(ErrorCode.INPUT_INVALID_FORMAT);
				return;
			}

            Runnable cmdTask = new SendRawDataTask(this, setCardHolderResultData, data);
            final Thread thread = new Thread(cmdTask);
			thread.start();
		}
	}

	protected final void startAudio(boolean enabled) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

       Runnable cmdTask = new SetFlagTask(this, enabled);
       final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void startSend(String tags) {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

        Runnable cmdTask = new ScriptSendTask(this, tags);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected static Hashtable<Integer, String[]> headers;

	/**
	 * Stores headers even when they turn out to be invalid, then checks each item in ascending key
	 * order. Each needs at least 3 non-empty strings: a 2-character item[0], a 14-character
	 * item[1] and an even-length item[2]. Only items whose item[0] is "15" may have more elements;
	 * those must be even-length and become tags2, and the last such item wins. Any failure posts
	 * INPUT_INVALID before tagList or indexedTags change.
	 */
	protected final void setTagTable(Hashtable<Integer, String[]> headers) {
		this.headers = headers;
		if (headers == null || headers.size() == 0) {
			postError(ErrorCode.INPUT_INVALID);
			return;
		}
		// Cleared first so a table without a "15" item leaves it null; advanceTags then posts the
		// results at once, and onStepError posts a notice instead.
		tags2 = null;
		Object[] indices = null;
		ArrayList<String> l = new ArrayList<String>();

		indices = headers.keySet().toArray();
		Arrays.sort(indices);

		for (int i = 0; i < indices.length; i++) {
			String[] item = headers.get(indices[i]);

			if (item == null || item.length < 3) {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}
			if (!item[0].equalsIgnoreCase("15")) {
				if (item.length != 3) {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}
			}
			for (int j = 0; j < item.length; j++) {
				String tmp = item[j];
				if (tmp == null || tmp.length() == 0) {
					postError(ErrorCode.INPUT_INVALID);
					return;
				}
			}
			if (item[0].length() != 2) {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}
			if (item[1].length() != 14) {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}
			if (item[2].length() % 2 != 0) {
				postError(ErrorCode.INPUT_INVALID);
				return;
			}

			if (item[0].equalsIgnoreCase("15")) {
				tags2 = new String[(item.length - 3)];
				for (int j = 0; j < tags2.length; j++) {
					if (item[j + 3].length() % 2 != 0) {
						postError(ErrorCode.INPUT_INVALID);
						return;
					}
					tags2[j] = item[j + 3];
				}
			}

			l.add(item[0] + item[1] + item[2]);
		}

		// After validation, the counters restart at 0, tagList and indexedTags are rebuilt in key
		// order, and a new tagTable is made before the first step is requested.
		this.tagIndex = 0;
		this.tagCount = 0;

		this.indexedTags = new int[l.size()];
		for (int i = 0; i < indices.length; i++) {
			indexedTags[i] = (Integer) indices[i];
		}
		this.tagList = new String[l.size()];
		for (int i = 0; i < l.size(); i++) {
			this.tagList[i] = l.get(i);
		}

		tagTable = new Hashtable<Integer, String>();
		requestNextStep();
	}

	protected final void startSignature() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

        Runnable cmdTask = new ResetCommandTask(this);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	protected final void startCardRead() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

        Runnable cmdTask = new StartCommandTask(this);
        final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	/**
	 * With a session open the string goes to bbDeviceController, and StringCommandTask still runs
	 * as well. Without one, only ensureOpen is checked, not the jack.
	 */
	protected final void sendString(String data) {
		if (isSessionOpened) {
			bbDeviceController.sendString(data);
		} else {
			ensureOpen();
		}

		Runnable cmdTask = new StringCommandTask(this, data);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	/**
	 * Clears the stored settings and refreshes with resetBuffer true; syncStatus resets the
	 * decoder or rebuilds the track only if the refresh changes those values.
	 */
	protected final void resetSettings() {
		if (isSessionOpened) {
			bbDeviceController.resetSettings();
		} else {
			ensureOpen();
		}
		AudioConfig.settings = "";
		syncStatus(true);
	}

	/**
	 * Unless timedOut is set, the OTA controller's hook is called first, with any Throwable
	 * ignored. With a session open, the call is delegated and returns before the local audio
	 * objects are touched.
	 */
	protected final void stopAudio() {
		if (!timedOut) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}
		if (isSessionOpened) {
			bbDeviceController.stopAudio();
			return;
		}
		ensureOpen();
		audioQueue.stop();
		audioReceiver.stopRecording();
	}

	/**
	 * If recording cannot start, playback is stopped again so the two are not left half running,
	 * and FAIL_TO_START_AUDIO is posted.
	 */
	protected final void startAudio() {
		if (isSessionOpened) {
			bbDeviceController.startAudio();
			return;
		}
		ensureOpen();
		audioQueue.start();
		try {
			audioReceiver.startRecording();
		} catch (Exception e) {
			audioQueue.stop();
			postError(ErrorCode.FAIL_TO_START_AUDIO);
		}
	}

	/**
	 * Runs KeyLoadTask for the step at tagIndex on a new thread; onStepResult records each answer
	 * and calls this again until tagList is used up.
	 */
	private void requestNextStep() {
		if (!isSessionOpened) {
			ensureOpen();
			if (!headsetPlugReceiver.connected) {
				postNotOpen();
				return;
			}
		}

		Runnable cmdTask = new KeyLoadTask(this);
		final Thread thread = new Thread(cmdTask);
		thread.start();
	}

	/**
	 * Posts the collected tagTable when there are no headers, no tags2, or tagCount has reached
	 * the length of tags2; otherwise it runs ScriptChunkTask for the next entry.
	 */
	private void advanceTags() {
		if (this.headers == null || tags2 == null || this.tagCount >= tags2.length) {
			postIndexedTable(tagTable);
		} else {
			if (!isSessionOpened) {
				ensureOpen();
				if (!headsetPlugReceiver.connected) {
					postNotOpen();
					return;
				}
			}

			Runnable cmdTask = new ScriptChunkTask(this);
			final Thread thread = new Thread(cmdTask);
			thread.start();
		}
	}

	/**
	 * Stores the answer under the caller's key for the current step and moves on, requesting the
	 * next step while any remain. After the last one (for example, the third reply of three, when
	 * tagIndex becomes 3), the answer is stored again under the last key. An answer not ending in
	 * "9000" ends the run by posting tagTable; "9000" goes on to the tags2 stage.
	 */
	protected final void onStepResult(String response) {
		tagTable.put(indexedTags[this.tagIndex], response);
		this.tagIndex += 1;

		if (this.tagIndex < this.tagList.length) {
			requestNextStep();
		}
		if (this.tagIndex >= this.tagList.length) {
			tagTable.put(indexedTags[this.tagIndex - 1], response);
			if (!response.endsWith("9000")) {
				postIndexedTable(tagTable);
			} else {
				advanceTags();
			}
		}
	}

	/**
	 * Without tags2, the text only goes to the listener as a notice. Otherwise it overwrites the
	 * entry of the last completed step, which needs tagIndex to be at least 1, and follows the
	 * same "9000" rule as onStepResult.
	 */
	protected final void onStepError(String responseTLV) {
		if (tags2 == null) {
			postNotice(responseTLV);
		} else {
			tagTable.put(indexedTags[this.tagIndex - 1], responseTLV);
			if (!responseTLV.endsWith("9000")) {
				postIndexedTable(tagTable);
			} else {
				advanceTags();
			}
		}
	}

	/**
	 * Extra elements of the "15" header; null when the table had none.
	 */
	protected static String[] tags2;

	/**
	 * Sets cancelled first, so replies are dropped from now until the next sendCommand, then
	 * cancels the send in flight. The jack is not checked.
	 */
	protected final void cancelAll() {
		if (!isSessionOpened) {
			ensureOpen();
		}

		cancelled = true;
		audioQueue.cancelCurrent();
	}

	/**
	 * With no session open, switching detection from off to on reports the jack state at once, but
	 * only if the receiver has already seen a plug event. Plugged adjusts the volume and posts
	 * start; unplugged posts the session event. The flag is stored in every case. With a session
	 * open, the call is only delegated.
	 */
	protected final void setDetectDeviceChange(boolean enabled) {
		if (!isSessionOpened) {
			ensureOpen();
			if (headsetPlugged != enabled && enabled && headsetPlugReceiver.stateReceived) {
				if (headsetPlugReceiver.plugged) {
					adjustVolume();
					postStart();
				} else {
					postSession();
				}
			}
			headsetPlugged = enabled;
			return;
		}
		bbDeviceController.setDetectDeviceChange(enabled);
	}

	/**
	 * A failure releasing the session's controller becomes an IllegalStateException before
	 * anything local is torn down. Then audio stops, the receiver is unregistered with errors
	 * ignored, and the volume saved at construction is restored. Nulling headsetPlugReceiver makes
	 * every later ensureOpen throw, so calling this twice without a session throws.
	 */
	protected final void closeDevice() {
		if (isSessionOpened) {
			try {
				bbDeviceController.releaseResources();
			} catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			isSessionOpened = false;
		} else {
			ensureOpen();
		}
		audioQueue.stop();
		audioReceiver.stopRecording();
		try {
			this.context.unregisterReceiver(this.headsetPlugReceiver);
		} catch (Exception e) {

		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		headsetPlugReceiver = null;
	}

	/**
	 * Starts playback and recording like startAudio, then stores the data through setBatchData
	 * even when recording failed, so any thread waiting in ensureResponse is woken either way.
	 */
	protected final void startWithData(byte[] data) {
		ensureOpen();

		audioQueue.start();

		try {
			audioReceiver.startRecording();
		} catch (Exception e) {
			audioQueue.stop();
			postError(ErrorCode.FAIL_TO_START_AUDIO);
		}
		setBatchData(data);
	}

	protected static Hashtable<String, String> parseTags(String text) {
		return CardRecord.parse(text);
	}

	/**
	 * Clears the stored transaction type whatever the argument is, and always returns null.
	 */
	static TransactionType clearTransactionType(TransactionType type) {
		transactionType = null;
		return null;
	}

	/**
	 * Always false; getEmptyData always returns null, and passData returns the same array
	 * reference it was given.
	 */
	static boolean checkFlag(boolean flag) {
		return false;
	}

	static byte[] getEmptyData() {
		return null;
	}

	// Compares byte by byte as unsigned values; a missing first array counts as smaller.
	static int compareBytes(byte[] first, byte[] second) {
		if (first == null) {
			return -1;
		}
		// Only first's length is walked, so second must be at least as long; with equal prefixes
		// the result is 0, and a longer second makes no difference.
		for (int i = 0; i < first.length; i++) {
			if ((first[i] & 0xff) > (second[i] & 0xff)) {
				return 1;
			}
			if ((first[i] & 0xff) < (second[i] & 0xff)) {
				return -1;
			}
		}
		return 0;
	}

	static byte[] passData(byte[] data) {
		return data;
	}

	/**
	 * Ignores both arguments and re-syncs audio settings exactly as syncStatus(false) does.
	 */
	static void refreshStatus(EmvSwipeController2 controller, boolean reset) {
		syncStatus(false);
	}
}
