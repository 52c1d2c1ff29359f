/*
 * Connects a card reader, reached over the audio jack or USB, to a single listener. Each request
 * method checks the connection mode, and in audio mode also the headset and busy state, then
 * starts a Runnable on a new thread or, in USB mode, calls BBDeviceController directly. Reader
 * frames come back through handleResponse and dispatchCommand into the command queue and response
 * handler. Results reach the listener through notify methods that log and post a callback task to
 * mainHandler. Nearly all state is static and shared with those tasks, so the constructor must run
 * first, and after destroy ensureNotDeleted throws.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.command.BBDeviceController;
import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.TransactionKind;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.ConnectionMode;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.ReferralResult;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Because the state is static, building a second driver resets every shared field and replaces the
 * headset receiver. From then on an earlier instance sees the new instance's queue, transaction
 * and version state.
 */
class EmvSwipeDriver {

    // Monitor used for wait/notify between threads
    protected static final Object lock = new Object();

    // Application context for Android resources
    static Context     appContext;

    /**
     * Serialises outgoing frames. It is built in the constructor and also published through
     * Constants so tasks can reach it. sendCommand resets its retry count before each enqueue, and
     * handleResponse feeds reader replies back into it.
     */
    static CommandQueue commandQueue;

    /**
     * Started by startAudio and stopped by stopAudio and destroy. refreshSettings asks it to
     * reload only when the audio mode setting has changed.
     */
    static AudioHelper audioHelper;

    /**
     * Receives every frame that dispatchCommand lets through. The last command it saw decides
     * whether the queue is cleared first. It is reset before auto-config and before the
     * card-number command.
     */
    static ResponseHandler responseHandler;

    // Main-thread handler for posting callbacks
    static Handler mainHandler;

    // Current transport mode (none/audio/USB)
    private ConnectionMode connectionMode = ConnectionMode.NONE;

    // Registered listener for device events
    protected static EmvSwipeControllerListener listener;

    // Controller used in USB mode
    protected static BBDeviceController emvController;

    protected static final byte[] magicBytes = {(byte)0xE2, (byte)0x98, (byte)0xE2, (byte)0x31};

    // ASCII bytes of "CB/NoPa"
    protected static byte[] deviceTag = {67, 66, 47, 78, 111, 80, 97};

    // Headset broadcast receiver for plug/unplug detection
    private static HeadsetReceiver headsetReceiver;

    // The reader's firmware version (3 bytes, from its 0x51 answer); null until received
    protected static byte[] firmwareVersion = null;

    // Whether device is connected via USB
    protected static boolean usbMode = false;

    // Active flag for auto-config
    protected static boolean autoConfigActive = false;

    // When set, stopping audio keeps the connection mode
    protected static boolean audioLocked = false;

    // Current auto-config progress percentage
    protected static double autoConfigProgress = 0.0;

    // Original media volume before our adjustment
    private static int originalVolume = 0;

    // Whether the current operation has been cancelled
    private static boolean cancelled = false;

    // Number of applications from last select application request
    private static int appCount = -1;

    // Whether a set-amount request is pending
    static boolean amountPending = false;

    // Transaction amount
    static String amount = "0";

    // Cash back amount
    static String cashbackAmount = "0";

    // Currency code
    static String currencyCode = "";

    // Transaction type
    static TransactionType transactionType = null;

    // Full data buffer for chunked sending
    static byte[] dataToSend;

    // Current chunk index being sent
    static int chunkIndex = 0;

    // Pending data for file chunk send
    static byte[] pendingData;

    protected static boolean exchangeInProgress = false;

    // Set while the device reports a pending APDU response
    protected static boolean apduPending = false;

    // Table passed to the batch APDU exchange
    protected static Hashtable tagTable;
    /**
     * Extra APDUs taken from a batch entry of type "15", after that entry's first three fields. If
     * several entries have that type, each overwrites this array, so only the last one's extras
     * remain. Null means a single exchange, which makes onLoadResponse report through the
     * single-APDU callback.
     */
    protected static String[] extraTags;
    /**
     * Batch keys in ascending order, parallel to tagValues. Each answer is stored in responseTable
     * under the key at the same position.
     */
    private static int[] tagIds;
    /**
     * One string per batch entry: the two-character type, the 14-character field and the data,
     * joined with no separators.
     */
    static String[] tagValues;
    /**
     * Position of the batch entry whose answer is awaited. onTagResponse advances it, and the
     * batch moves on to extra APDUs once it reaches tagValues.length.
     */
    static int tagIndex;
    /**
     * Compared against extraTags.length by advanceTagExchange. The batch result is reported once
     * it is no longer below that length.
     */
    static int loadIndex;
    /**
     * Answers keyed by batch key. The whole table goes to the batch callback when the batch ends
     * or an answer lacks a trailing "9000".
     */
    private static Hashtable responseTable;

    // Selects which callback reports EMV card data
    static boolean useLegacyCardData = false;

    static {
        EmvSwipeDriver.class.getName();
    }

    /**
     * Every static field is reset here, so a new driver drops any earlier transaction, chunk,
     * batch and firmware-version state. The previous headset receiver is unregistered before the
     * new one is registered. A null receiver later marks the driver as deleted. The current media
     * volume is saved first so destroy can restore it.
     */
    protected EmvSwipeDriver(Context context, EmvSwipeControllerListener listener) {
        appContext = context.getApplicationContext();
        EmvSwipeDriver.listener = listener;
        // This runs before the audio helper and queue exist, so the null checks inside
        // refreshSettings skip both reload calls here.
        refreshSettings(false);
        Logger.init();
        mainHandler = new Handler();
        commandQueue = new CommandQueue(this, context);
        audioHelper = new AudioHelper(this);
        responseHandler = new ResponseHandler(this);
        // A null version makes the next requestFirmwareVersion() ask the device for it again.
        firmwareVersion = null;
        usbMode = false;
        autoConfigActive = false;
        autoConfigProgress = 0.0;
        cancelled = false;
        volumeBoosted = false;
        appCount = -1;
        amountPending = false;
        // Amounts reset to empty strings rather than "0". buildAmountData left-pads an empty
        // amount to all zeros, for example twelve zeros (six bytes) with two decimal places.
        amount = "";
        cashbackAmount = "";
        currencyCode = "";
        transactionType = null;
        dataToSend = null;
        chunkIndex = 0;
        exchangeInProgress = false;
        apduPending = false;
        tagTable = null;
        extraTags = null;
        tagIds = null;
        tagValues = null;
        tagIndex = 0;
        loadIndex = 0;
        responseTable = null;
        useLegacyCardData = false;
        // Publishes the live driver, queue, helper and context so tasks and helpers outside this
        // class reach the same instances.
        Constants.controller = this;
        Constants.commandQueue = commandQueue;
        Constants.audioHelper = audioHelper;
        Constants.context = context;
        // Unregistering can throw if the receiver is no longer registered. That is ignored,
        // because a fresh receiver is registered just below either way.
        if (headsetReceiver != null) {
            try {
                appContext.unregisterReceiver(headsetReceiver);
            }
            catch (Exception e) { }
        }
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver(this, this);
        appContext.registerReceiver(headsetReceiver, headsetFilter);
    }

    // Reloads the settings and lets the audio helper and queue pick up changed values
    private static void refreshSettings(boolean reset) {
        // The previous modes are captured before loadSettings. Only a value that actually changed
        // triggers a reload, so an unchanged audio mode leaves the running audio helper alone.
        int previousAudioMode = Constants.audioMode;
        boolean previousCommandMode = Constants.commandMode;
        Constants.loadSettings(reset);
        if (audioHelper != null && previousAudioMode != Constants.audioMode) {
            audioHelper.reloadSettings();
        }
        if (commandQueue != null && previousCommandMode != Constants.commandMode) {
            commandQueue.reloadSettings();
        }
    }

    /**
     * headsetReceiver is null only after destroy. The mode is set to NONE before throwing, so
     * later requests on this instance stop at their COMM_LINK_UNINITIALIZED check instead of
     * throwing again.
     */
    private void ensureNotDeleted() {
        if (headsetReceiver == null) {
            connectionMode = ConnectionMode.NONE;
            throw new IllegalStateException("EmvSwipeController has been deleted already");
        }
    }

    /**
     * Sets the music stream volume for audio-jack use. One named model first gets volume 0. With
     * Constants.delayVolume set, a reset task runs after 300 ms. A second named model is forced to
     * 0, with a retry posted if the readback is not 0. Every other model gets the maximum minus
     * Constants.volumeOffset, for example 15 - 2 = 13, with an AdjustVolumeTask posted if the
     * readback differs. setVolumeBoost calls this when a boost is switched on.
     */
    final void applyVolumeLimit() {
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        if (Constants.delayVolume) {
            mainHandler.postDelayed(new VolumeResetTask(this, am), 300);
        } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                mainHandler.post(new ResetVolumeTask(this, am));
            }
        } else {
            int targetVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Constants.volumeOffset;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, 0);
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Constants.volumeOffset) {
                mainHandler.post(new AdjustVolumeTask(this, am));
            }
        }
    }

    /**
     * Clears emvController, posts StartSessionTask to the main thread, then polls every 10 ms
     * until a controller exists and the listener reports ready, and waits another 500 ms. There is
     * no timeout, and interrupts are only printed. Calling it on the thread that owns mainHandler
     * would block forever, because the posted task could never run.
     */
    protected final void sendAndWait(Hashtable params) {
        emvController = null;
        ControllerListener readyListener = new ControllerListener(this);
        mainHandler.post(new StartSessionTask(this, readyListener, params));
        while (emvController == null || !readyListener.ready) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing cancelled here means any new command undoes an earlier cancelPendingCommand.
     * apduPending is dropped too. The result is whatever the queue's enqueue returns; callers
     * treat false as DEVICE_BUSY.
     */
    protected static boolean sendCommand(DeviceCommand cmd) {
        commandQueue.retryCount = 0;
        apduPending = false;
        cancelled = false;
        return commandQueue.enqueue(cmd);
    }

    /**
     * Enqueues a response object with status 0 as a queued command, rather than a DeviceCommand.
     */
    protected static void sendControlByte(byte commandCode) {
        commandQueue.enqueue((QueuedCommand) new DeviceResponse(commandCode, (byte) 0));
    }

    /**
     * Same as sendControlByte but with status -14, the status that makes handleResponse ask the
     * queue to retry.
     */
    protected static void sendControlByteAlt(byte commandCode) {
        commandQueue.enqueue((QueuedCommand) new DeviceResponse(commandCode, (byte) -14));
    }

    /**
     * Sorts reader status codes, and the order of the tests matters. A cancelled operation drops
     * everything. While Constants.busy is set, only -12 causes a retry. -16 marks an APDU as
     * pending, -14 retries, -15 is handled specially, -13 reports TIMEOUT and -12 is ignored. -11
     * and -10 report battery levels. Most paths end by handing the response to the queue.
     */
    protected final void handleResponse(DeviceResponse deviceResponse) {
        // Cleared on every response. It is only set again when this same response carries -16.
        apduPending = false;
        if (cancelled) {
            return;
        }
        // While busy, no response reaches the queue or the listener. A -12 only makes the queue
        // retry.
        if (Constants.busy) {
            if (deviceResponse.getStatus() == -12) {
                commandQueue.retry();
            }
            return;
        }
        if (deviceResponse.getStatus() == -16) {
            apduPending = true;
            return;
        }
        if (deviceResponse.getStatus() == -14) {
            commandQueue.retry();
            return;
        }
        // When no version is held yet, the first -15 response is taken as a reply to the version
        // request. A placeholder version is stored and the waiter in requestFirmwareVersion() is
        // released, so it returns true rather than waiting forever.
        if (deviceResponse.getStatus() == -15) {
            if (firmwareVersion == null) {
                commandQueue.enqueue(deviceResponse);
                firmwareVersion = HexUtil.hexToBytes("000000");
                synchronized (EmvSwipeDriver.lock) {
                    EmvSwipeDriver.lock.notify();
                }
                return;
            }
            // Once a version is known, a -15 is reported as CMD_NOT_AVAILABLE only when it answers
            // the queue's current command, and is then enqueued. A stray -15 is dropped without
            // being enqueued.
            if (commandQueue.peekCommand() != deviceResponse.getCommand()) {
                return;
            }
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
        else if (deviceResponse.getStatus() == -13) {
            notifyError(Error.TIMEOUT, "");
        }
        else {
            if (deviceResponse.getStatus() == -12) {
                return;
            }
            // Low battery is reported, the response is enqueued once, and the command-specific
            // follow-up runs: card-mode wait for 122, cancel result for 126, next file chunk for
            // 104. The early return keeps the final enqueue from adding the response a second
            // time.
            if (deviceResponse.getStatus() == -11) {
                notifyBatteryLow(BatteryStatus.LOW);
                commandQueue.enqueue(deviceResponse);
                if (deviceResponse.getCommand() == 122) {
                    notifyCheckCardMode(CheckCardMode.SWIPE_OR_INSERT);
                }
                else if (deviceResponse.getCommand() == 126) {
                    notifyCancelCheckCardResult(true);
                }
                else if (deviceResponse.getCommand() == 104) {
                    sendFileChunk();
                }
                return;
            }
            // In this else-if chain a -10 status reports critically low battery and skips the
            // follow-ups for commands 122, 126 and 104 that other statuses get.
            if (deviceResponse.getStatus() == -10) {
                notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);
            }
            else if (deviceResponse.getCommand() == 122) {
                notifyCheckCardMode(CheckCardMode.SWIPE_OR_INSERT);
            }
            else if (deviceResponse.getCommand() == 126) {
                notifyCancelCheckCardResult(true);
            }
            else if (deviceResponse.getCommand() == 104) {
                sendFileChunk();
            }
        }
        // Reached for 0-like and other ordinary statuses, for -13, for a matching -15 and for -10,
        // so the queue sees each of these responses once.
        commandQueue.enqueue(deviceResponse);
    }

    /**
     * Only the headset and busy checks apply here, not the connection mode. SendAmountTask then
     * sends the stored amount fields on its own thread. It is reached from notifySetAmountRequest
     * when a type is already set, and from setTransactionParams when the reader asked first.
     */
    private void triggerTransaction() {
        if (!headsetReceiver.headsetPlugged) {
            notifyNoDeviceDetected();
            return;
        }
        if (Constants.busy) {
            notifyError(Error.DEVICE_BUSY, "");
            return;
        }
        new Thread(new SendAmountTask(this)).start();
    }

    /**
     * Builds the audio amount frame. There are six BCD bytes of amount and six of cashback,
     * because each side is padded to twelve digits. Then come the two currency bytes and one type
     * byte. The decimal count comes from the currency table and defaults to 2. Example with 2
     * decimals: "12.5" splits into "12" and "5", padding gives "0000000012" and "50", and
     * hexToBytes turns "000000001250" into 00 00 00 00 12 50. INQUIRY sends zeros for both
     * amounts. A null type yields an empty array.
     */
    protected static byte[] buildAmountData() {
        // The statics are read once into locals, so one call builds its frame from one set of
        // references even if another thread replaces them meanwhile.
        String amountToUse = amount;
        String cashbackAmountToUse = cashbackAmount;
        String currencyCodeToUse = currencyCode;
        TransactionType transactionTypeToUse = transactionType;
        int decimalPointNum = 2;
        if (EmvSwipeConverter.codeCategories.containsKey(currencyCodeToUse)) {
            decimalPointNum = (Integer) EmvSwipeConverter.codeCategories.get(currencyCodeToUse);
        }
        String amountLeft = amountToUse;
        String amountRight = "";
        int dotIndex = amountLeft.indexOf(".");
        if (dotIndex != -1) {
            amountLeft = amountToUse.substring(0, dotIndex);
            amountRight = amountToUse.substring(dotIndex + 1);
        }
        // 12 minus the decimal count keeps the total at twelve digits. Example: zero decimals pads
        // the integer part to twelve digits and adds nothing on the right.
        while (amountLeft.length() < 12 - decimalPointNum) {
            amountLeft = "0" + amountLeft;
        }
        while (amountRight.length() < decimalPointNum) {
            amountRight = amountRight + "0";
        }
        String amountTotal = amountLeft + amountRight;
        byte[] amountBytes = HexUtil.hexToBytes(amountTotal);
        String cashbackAmountLeft = cashbackAmountToUse;
        String cashbackAmountRight = "";
        int cashbackDotIndex = cashbackAmountLeft.indexOf(".");
        if (cashbackDotIndex != -1) {
            cashbackAmountLeft = cashbackAmountToUse.substring(0, cashbackDotIndex);
            cashbackAmountRight = cashbackAmountToUse.substring(cashbackDotIndex + 1);
        }
        while (cashbackAmountLeft.length() < 12 - decimalPointNum) {
            cashbackAmountLeft = "0" + cashbackAmountLeft;
        }
        while (cashbackAmountRight.length() < decimalPointNum) {
            cashbackAmountRight = cashbackAmountRight + "0";
        }
        String cashbackAmountTotal = cashbackAmountLeft + cashbackAmountRight;
        byte[] cashbackAmountBytes = HexUtil.hexToBytes(cashbackAmountTotal);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] currencyCodeBytes = HexUtil.hexToBytes(currencyCodeToUse);
        if (transactionTypeToUse == TransactionType.GOODS) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
            baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
            baos.write(4);
        }
        else if (transactionTypeToUse == TransactionType.SERVICES) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
            baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
            baos.write(8);
        }
        else if (transactionTypeToUse == TransactionType.CASHBACK) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
            baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
            baos.write(2);
        }
        else if (transactionTypeToUse == TransactionType.INQUIRY){
            baos.write(new byte[6], 0, 6);
            baos.write(new byte[6], 0, 6);
            baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
            baos.write(6);
        }
        else if (transactionTypeToUse == TransactionType.TRANSFER) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
            baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
            baos.write(16);
        }
        else if (transactionTypeToUse == TransactionType.PAYMENT) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
            baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
            baos.write(18);
        }
        else if (transactionTypeToUse == TransactionType.REFUND) {
            baos.write(amountBytes, 0, amountBytes.length);
            baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
            baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
            baos.write(20);
        }
        return baos.toByteArray();
    }

    /**
     * Sends the chunkIndex-th 240-byte slice of dataToSend on a new thread, and the last slice may
     * be shorter. Example: 500 bytes give slices of 240, 240 and 20, and a fourth call computes
     * 500 - 720 < 0 and returns. chunkIndex is not advanced here. The slice is copied, so the task
     * holds its own bytes.
     */
    protected final void sendDataChunk(Hashtable params) {
        int chunkLen;
        if (chunkIndex * 240 + 240 > dataToSend.length) {
            chunkLen = dataToSend.length - chunkIndex * 240;
        }
        else {
            chunkLen = 240;
        }
        if (chunkLen <= 0) return;
        final byte[] chunk = new byte[chunkLen];
        System.arraycopy(dataToSend, chunkIndex * 240, chunk, 0, chunkLen);
        new Thread(new SendDataChunkTask(this, params, chunk, chunkLen)).start();
    }

    /**
     * Same 240-byte slicing over pendingData, sharing chunkIndex with sendDataChunk.
     * handleResponse calls it for each reply to command 104, and it does nothing while pendingData
     * is null or after the last slice.
     */
    protected final void sendFileChunk() {
        if (pendingData == null) return;
        int chunkLen;
        if (chunkIndex * 240 + 240 > pendingData.length) {
            chunkLen = pendingData.length - chunkIndex * 240;
        }
        else {
            chunkLen = 240;
        }
        if (chunkLen <= 0) return;
        final byte[] chunk = new byte[chunkLen];
        System.arraycopy(pendingData, chunkIndex * 240, chunk, 0, chunkLen);
        new Thread(new SendFileChunkTask(this, chunk, chunkLen)).start();
    }

    /**
     * Starts the TagExchangeTask for the current batch entry. In audio mode a missing headset or a
     * busy reader ends the batch with only that notice, and the batch callback is never posted.
     */
    private void exchangeNextTag() {
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new TagExchangeTask(this)).start();
    }

    /**
     * Reports responseTable when there is no batch table, no extra APDUs, or every extra has been
     * sent. Example: with two extras and loadIndex 2 the batch ends here. Otherwise the same audio
     * checks apply before SendExtraApduTask sends the next extra.
     */
    private void advanceTagExchange() {
        if (tagTable == null || extraTags == null || loadIndex >= extraTags.length) {
            notifyViposBatchApduResult(responseTable);
        }
        else {
            if (!usbMode) {
                ensureNotDeleted();
                if (!headsetReceiver.headsetPlugged) {
                    notifyNoDeviceDetected();
                    return;
                }
                if (Constants.busy) {
                    notifyError(Error.DEVICE_BUSY, "");
                    return;
                }
            }
            new Thread(new SendExtraApduTask(this)).start();
        }
    }

    /**
     * Stores each answer under the current entry's key and moves to the next entry. Only after the
     * last entry is the answer checked: without a trailing "9000" the batch is reported at once,
     * and with it the extra APDUs follow. Example with three entries: answers one and two each
     * start the next exchange, and answer three decides.
     */
    protected final void onTagResponse(String apduResult) {
        responseTable.put(tagIds[tagIndex], apduResult);
        tagIndex++;
        if (tagIndex < tagValues.length) {
            exchangeNextTag();
        }
        if (tagIndex >= tagValues.length) {
            responseTable.put(tagIds[tagIndex - 1], apduResult);
            if (!apduResult.endsWith("9000")) {
                notifyViposBatchApduResult(responseTable);
            }
            else {
                advanceTagExchange();
            }
        }
    }

    /**
     * With extra APDUs in play, each answer overwrites the value under the last entry's key, so
     * the reported table holds the latest answer there. A missing "9000" ends the batch early.
     * Without extras, the answer goes to the single-exchange callback.
     */
    protected final void onLoadResponse(String apduResult) {
        if (extraTags != null) {
            responseTable.put(tagIds[tagIndex - 1], apduResult);
            if (!apduResult.endsWith("9000")) {
                notifyViposBatchApduResult(responseTable);
            }
            else {
                advanceTagExchange();
            }
        }
        else {
            notifyViposApduResult(apduResult);
        }
    }

    /**
     * Returns at once when a version is already held (USB mode stores an empty array, so it never
     * asks). Otherwise it sends command 80 and waits on lock without a timeout until a notify
     * arrives. It returns false if no version was stored by then, for example when woken by a
     * COMM_ERROR.
     */
    protected final boolean requestFirmwareVersion() {
        if (firmwareVersion == null) {
            // data[1] stays zero, and only the key index and the final byte are set.
            byte[] data = new byte[3];
            data[0] = Constants.keyIndex;
            data[2] = -6;
            // The command is sent while holding the lock. onFirmwareVersion and notifyError must
            // take the same lock to notify, and they can get it only once wait() has released it.
            // So the wake-up cannot be lost between sending and waiting.
            synchronized (EmvSwipeDriver.lock) {
                if (!sendCommand(new DeviceCommand((byte) 80, data))) {
                    notifyError(Error.DEVICE_BUSY, "");
                    return false;
                }
                try {
                    EmvSwipeDriver.lock.wait();
                }
                catch (InterruptedException e) { }
            }
        }
        if (firmwareVersion == null) {
            return false;
        }
        return true;
    }

    /**
     * Checks only the headset, with no connection-mode or busy check. The return value tells
     * whether the check thread was started.
     */
    protected final boolean startDeviceCheck() {
        if (!headsetReceiver.headsetPlugged) {
            notifyNoDeviceDetected();
            return false;
        }
        new Thread(new DeviceCheckTask(this)).start();
        return true;
    }

    /**
     * Like startDeviceCheck, only a missing headset stops it. The bytes go unchanged to
     * SendRawCommandTask.
     */
    protected final boolean sendRawCommand(final byte[] command) {
        if (!headsetReceiver.headsetPlugged) {
            notifyNoDeviceDetected();
            return false;
        }
        new Thread(new SendRawCommandTask(this, command)).start();
        return true;
    }

    /**
     * Storing the version reloads the settings before waking the waiter, so
     * requestFirmwareVersion() returns with the new values already loaded.
     */
    protected final void onFirmwareVersion(byte[] version) {
        firmwareVersion = version;
        refreshSettings(false);
        synchronized (EmvSwipeDriver.lock) {
            // notify wakes one waiter only. A second thread waiting in requestFirmwareVersion
            // stays blocked until another notify arrives.
            EmvSwipeDriver.lock.notify();
        }
    }

    /**
     * Drops frames while cancelled, and drops command 78 while the queue still holds a command.
     * The queue is cleared when the frame belongs to a different command than the handler's last
     * one, or carries no payload. A continuation of the same command with data keeps the queue
     * intact.
     */
    protected static void dispatchCommand(DeviceCommand data) {
        if (cancelled) {
            return;
        }
        if (data.getCommand() == 78 && commandQueue.peekCommand() != -1) {
            return;
        }
        if (responseHandler.getLastCommand() != data.getCommand() || data.getPayloadLength() == 0) {
            commandQueue.clear();
        }
        responseHandler.dispatch(data);
    }

    /**
     * Like the other notify methods, it logs and then posts a callback task to mainHandler.
     * Listener callbacks therefore run on the main-thread looper, whichever worker thread reported
     * the event.
     */
    protected final void notifyCheckCardMode(CheckCardMode checkCardMode) {
        Logger.log("[EmvSwipe] [onWaitingForCard] checkCardMode : " + checkCardMode);
        final CheckCardMode checkCardMode3 = checkCardMode;
        mainHandler.post(new CardCheckModeTask(this, checkCardMode3));
    }

    protected final void notifyOnlineProcessDetected() {
        Logger.log("[EmvSwipe] [onOnlineProcessDataDetected]");
        mainHandler.post(new OnlineProcessDataCallback(this));
    }

    protected final void notifyBatchDataDetected() {
        Logger.log("[EmvSwipe] [onBatchDataDetected]");
        mainHandler.post(new BatchDataDetectedCallback(this));
    }

    protected final void notifyReversalDataDetected() {
        Logger.log("[EmvSwipe] [onReversalDataDetected]");
        mainHandler.post(new ReversalDataDetectedCallback(this));
    }

    protected final void notifyCheckCardResult(CheckCardResult checkCardResult) {
        Logger.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + checkCardResult);
        notifyCheckCardResultWithData(checkCardResult, null);
    }

    protected final void notifyEncryptPinResult(Hashtable encryptPinResult) {
        Logger.log("[EmvSwipe] [onReturnEncryptPinResult]");
        mainHandler.post(new EncryptPinResultCallback(this, encryptPinResult));
    }

    protected final void notifyEncryptDataResult(boolean isSuccess, Hashtable encryptDataResult) {
        Logger.log("[EmvSwipe] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
        mainHandler.post(new EncryptDataResultCallback(this, isSuccess, encryptDataResult));
    }

    protected final void notifyCheckCardResultWithData(CheckCardResult checkCardResult, Hashtable decodeData) {
        Logger.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + checkCardResult);
        mainHandler.post(new CheckCardResultCallback(this, checkCardResult, decodeData));
    }

    protected final void notifyCancelCheckCardResult(boolean isSuccess) {
        Logger.log("[EmvSwipe] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        mainHandler.post(new CancelCheckCardResultCallback(this, isSuccess));
    }

    protected final void notifyStartEmvResult(StartEmvResult startEmvResult) {
        Logger.log("[EmvSwipe] [onReturnStartEmvResult] result : " + startEmvResult);
        notifyStartEmvResultWithKsn(startEmvResult, "");
    }

    protected final void notifyStartEmvResultWithKsn(StartEmvResult startEmvResult, String ksn) {
        Logger.log("[EmvSwipe] [onReturnStartEmvResult] result : " + startEmvResult + ", ksn : " + ksn);
        mainHandler.post(new StartEmvResultCallback(this, startEmvResult, ksn));
    }

    protected final void notifyDeviceInfo(Hashtable data) {
        Logger.log("[EmvSwipe] [onReturnDeviceInfo] deviceInfoTable : " + data);
        // While Constants.busy is set, device info is not passed on. The queue is cleared and busy
        // is set again instead.
        if (Constants.busy) {
            commandQueue.clear();
            Constants.setBusy(true);
            return;
        }
        mainHandler.post(new DeviceInfoCallback(this, data));
    }

    protected final void notifyCapkList(List data) {
        Logger.log("[EmvSwipe] [onReturnCAPKList] capkList : " + data);
        mainHandler.post(new CapkListCallback(this, data));
    }

    protected final void notifyCapkDetail(CAPK data) {
        Logger.log("[EmvSwipe] [onReturnCAPKDetail] capk : " + data);
        mainHandler.post(new CapkDetailCallback(this, data));
    }

    protected final void notifyCapkLocation(String location) {
        Logger.log("[EmvSwipe] [onReturnCAPKLocation] location : " + location);
        mainHandler.post(new CapkLocationCallback(this, location));
    }

    protected final void notifyUpdateCapkResult(boolean isSuccess) {
        Logger.log("[EmvSwipe] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
        mainHandler.post(new UpdateCapkResultCallback(this, isSuccess));
    }

    protected final void notifyEmvReportList(Hashtable emvReportList) {
        Logger.log("[EmvSwipe] [onReturnEmvReportList] data : " + emvReportList);
        mainHandler.post(new EmvReportListCallback(this, emvReportList));
    }

    protected final void notifyEmvReport(String emvReport) {
        Logger.log("[EmvSwipe] [onReturnEmvReport]");
        mainHandler.post(new EmvReportCallback(this, emvReport));
    }

    protected final void notifyTransactionResult(TransactionResult transactionResult, Hashtable decodeData) {
        Logger.log("[EmvSwipe] [onReturnTransactionResult] transResult : " + transactionResult);
        mainHandler.post(new TransactionResultCallback(this, transactionResult, decodeData));
    }

    protected final void notifyBatchData(String batchData) {
        Logger.log("[EmvSwipe] [onReturnBatchData]");
        mainHandler.post(new BatchDataCallback(this, batchData));
    }

    protected final void notifyTransactionLog(String transLog) {
        Logger.log("[EmvSwipe] [onReturnTransactionLog]");
        mainHandler.post(new TransactionLogCallback(this, transLog));
    }

    protected final void notifyReversalData(String tlv) {
        Logger.log("[EmvSwipe] [onReturnReversalData]");
        mainHandler.post(new ReversalDataCallback(this, tlv));
    }

    protected final void notifyPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        Logger.log("[EmvSwipe] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
        mainHandler.post(new PowerOnIccResultCallback(this, isSuccess, ksn, atr, atrLength));
    }

    protected final void notifyPowerOffIccResult(boolean isSuccess) {
        Logger.log("[EmvSwipe] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
        mainHandler.post(new PowerOffIccResultCallback(this, isSuccess));
    }

    protected final void notifyApduResult(boolean isSuccess, String apdu, int apduLength) {
        Logger.log("[EmvSwipe] [onReturnApduResult] isSuccess : " + isSuccess + ", apduLength : " + apduLength);
        mainHandler.post(new ApduResultCallback(this, isSuccess, apdu, apduLength));
    }

    protected final void notifyApduResultWithPadding(boolean isSuccess, String apdu) {
        Logger.log("[EmvSwipe] [onReturnApduResultWithPkcs7Padding] isSuccess : " + isSuccess);
        mainHandler.post(new ApduResultWithPkcs7PaddingCallback(this, isSuccess, apdu));
    }

    protected final void notifyViposApduResult(String apdu) {
        Logger.log("[EmvSwipe] [onReturnViposExchangeApduResult]");
        mainHandler.post(new ViposExchangeApduResultCallback(this, apdu));
    }

    protected final void notifyViposBatchApduResult(Hashtable data) {
        Logger.log("[EmvSwipe] [onReturnViposBatchExchangeApduResult]");
        mainHandler.post(new ViposBatchExchangeApduResultCallback(this, data));
    }

    protected final void notifyEmvCardBalance(boolean isSuccess, String tlv) {
        Logger.log("[EmvSwipe] [onReturnEmvCardBalance] isSuccess : " + isSuccess);
        mainHandler.post(new EmvCardBalanceCallback(this, isSuccess, tlv));
    }

    protected final void notifyEmvCardData(boolean isSuccess, String tlv) {
        Logger.log("[EmvSwipe] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);
        // getEmvCardNumber's task sets useLegacyCardData, which routes later card-data results to
        // the card-number-from-result callback instead.
        if (!useLegacyCardData) {
            mainHandler.post(new EmvCardDataResultCallback(this, isSuccess, tlv));
        }
        else {
            mainHandler.post(new EmvCardNumberFromResultCallback(this, isSuccess, tlv));
        }
    }

    protected final void notifyEmvCardNumber(String cardNumber) {
        Logger.log("[EmvSwipe] [onReturnEmvCardNumber]");
        mainHandler.post(new EmvCardNumberCallback(this, cardNumber));
    }

    protected final void notifyEmvLoadLog(String[] loadLog) {
        Logger.log("[EmvSwipe] [onReturnEmvLoadLog] loadLogs : " + loadLog);
        mainHandler.post(new EmvLoadLogCallback(this, loadLog));
    }

    protected final void notifyEmvTransactionLog(String[] transLog) {
        Logger.log("[EmvSwipe] [onReturnEmvTransactionLog] transactionLogs : " + transLog);
        mainHandler.post(new EmvTransactionLogCallback(this, transLog));
    }

    protected final void notifyPowerOnNfcResult(boolean isSuccess, String ksn, int ksnLength) {
        Logger.log("[EmvSwipe] [onReturnPowerOnNfcResult] isSuccess : " + isSuccess + ", responseLength : " + ksnLength);
        mainHandler.post(new PowerOnNfcResultCallback(this, isSuccess, ksn, ksnLength));
    }

    protected final void notifyPowerOffNfcResult(boolean isSuccess) {
        Logger.log("[EmvSwipe] [onReturnPowerOffNfcResult] isSuccess : " + isSuccess);
        mainHandler.post(new PowerOffNfcResultCallback(this, isSuccess));
    }

    protected final void notifyNfcDataResult(NfcDataExchangeStatus nfcDataResult, String result, int resultLength) {
        Logger.log("[EmvSwipe] [onReturnNfcDataResult] nfcDataExchangeStatus : " + nfcDataResult + ", dataLength : " + resultLength);
        mainHandler.post(new NfcDataResultCallback(this, nfcDataResult, result, resultLength));
    }

    protected final void notifyFelicaCardDataResult(final NfcDataExchangeStatus nfcDataExchangeStatus, final String cardData) {
        Logger.log("[EmvSwipe] [onReturnFelicaCardDataResult] nfcDataExchangeStatus : " + nfcDataExchangeStatus);
        mainHandler.post(new NoOpTask(this));
    }

    protected final void notifyKsn(Hashtable ksnResult) {
        Logger.log("[EmvSwipe] [onReturnKsn] ksnTable : " + ksnResult);
        mainHandler.post(new KsnCallback(this, ksnResult));
    }

    protected final void notifyUpdateTerminalSettingResult(TerminalSettingStatus updateTerminalSettingResult) {
        Logger.log("[EmvSwipe] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + updateTerminalSettingResult);
        mainHandler.post(new UpdateTerminalSettingResultCallback(this, updateTerminalSettingResult));
    }

    protected final void notifyReadTerminalSettingResult(TerminalSettingStatus readTerminalSettingResult, String value) {
        Logger.log("[EmvSwipe] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + readTerminalSettingResult + ", value : " + value);
        mainHandler.post(new ReadTerminalSettingResultCallback(this, readTerminalSettingResult, value));
    }

    protected final void notifyInjectMasterKeyResult(boolean isSuccess, Hashtable injectMasterKeyResult) {
        Logger.log("[EmvSwipe] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
        mainHandler.post(new InjectMasterKeyResultCallback(this, isSuccess, injectMasterKeyResult));
    }

    protected final void notifyKeyExchangeResult(boolean isSuccess, Hashtable keyExchangeResult) {
        Logger.log("[EmvSwipe] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);
        mainHandler.post(new KeyExchangeResultCallback(this, isSuccess, keyExchangeResult));
    }

    protected final void notifyIntegrityCheckResult(boolean isSuccess) {
        Logger.log("[EmvSwipe] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        mainHandler.post(new IntegrityCheckResultCallback(this, isSuccess));
    }

    protected final void notifySelectApplication(ArrayList appList) {
        Logger.log("[EmvSwipe] [onRequestSelectApplication] appList : " + appList);
        // Saved so selectApplication can reject an index outside the list just offered.
        appCount = appList.size();
        mainHandler.post(new NotifySelectApplicationTask(this, appList));
    }

    protected final void notifySetAmountRequest() {
        Logger.log("[EmvSwipe] [onRequestSetAmount]");
        // With a type already stored, the amount goes to the reader at once. Otherwise audio mode
        // records that the reader is waiting, so the next valid setTransactionParams sends
        // immediately.
        if (transactionType != null) {
            triggerTransaction();
        }
        else {
            if (!usbMode) {
                amountPending = true;
            }
            mainHandler.post(new SetAmountRequestTask(this));
        }
    }

    protected final void notifyPinEntryRequest() {
        Logger.log("[EmvSwipe] [onRequestPinEntry]");
        mainHandler.post(new PinEntryRequestTask(this));
    }

    protected final void notifyVerifyIdRequest(String tlv) {
        Logger.log("[EmvSwipe] [onRequestVerifyID]");
        mainHandler.post(new VerifyIdRequestTask(this, tlv));
    }

    protected final void notifyCheckServerConnectivity() {
        Logger.log("[EmvSwipe] [onRequestCheckServerConnectivity]");
        mainHandler.post(new CheckServerConnectivityTask(this));
    }

    protected final void notifyOnlineProcessRequest(String tlv) {
        Logger.log("[EmvSwipe] [onRequestOnlineProcess]");
        mainHandler.post(new OnlineProcessRequestTask(this, tlv));
    }

    protected final void notifyTerminalTimeRequest() {
        Logger.log("[EmvSwipe] [onRequestTerminalTime]");
        mainHandler.post(new TerminalTimeRequestTask(this));
    }

    protected final void notifyDisplayText(DisplayText displayText) {
        Logger.log("[EmvSwipe] [onRequestDisplayText] displayText : " + displayText);
        // ENTER_AMOUNT and ENTER_PIN prompts are logged but never reach the listener.
        if (displayText == DisplayText.ENTER_AMOUNT || displayText == DisplayText.ENTER_PIN) return;
        mainHandler.post(new DisplayTextRequestTask(this, displayText));
    }

    protected final void notifyClearDisplay() {
        Logger.log("[EmvSwipe] [onRequestClearDisplay]");
        mainHandler.post(new ClearDisplayTask(this));
    }

    protected final void notifyReferProcess(String pan) {
        Logger.log("[EmvSwipe] [onRequestReferProcess]");
        mainHandler.post(new ReferProcessTask(this, pan));
    }

    protected final void notifyAdviceProcess(String adviceProcess) {
        Logger.log("[EmvSwipe] [onRequestAdviceProcess]");
        mainHandler.post(new AdviceProcessTask(this, adviceProcess));
    }

    protected final void notifyFinalConfirm() {
        Logger.log("[EmvSwipe] [onRequestFinalConfirm]");
        mainHandler.post(new FinalConfirmTask(this));
    }

    protected final void notifyAutoConfigProgress(double percentage) {
        Logger.log("[EmvSwipe] [onAutoConfigProgressUpdate] percentage : " + percentage);
        // The progress is stored only in audio mode. startAutoConfig resets it to zero.
        if (!usbMode) {
            autoConfigProgress = percentage;
        }
        mainHandler.post(new AutoConfigProgressTask(this, percentage));
    }

    protected final void notifyAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        Logger.log("[EmvSwipe] [onAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
        mainHandler.post(new AutoConfigCompletedTask(this, isDefaultSettings, autoConfigSettings));
    }

    protected final void notifyAutoConfigError(AutoConfigError err) {
        Logger.log("[EmvSwipe] [onAutoConfigError] autoConfigError : " + err);
        // While autoConfigActive is set, the error is not posted. The flag is cleared and
        // emvController.startAmountEntry is called instead.
        if (autoConfigActive) {
            autoConfigActive = false;
            emvController.startAmountEntry();
            return;
        }
        mainHandler.post(new AutoConfigErrorTask(this, err));
    }

    protected final void notifyBatteryLow(BatteryStatus batteryStatus) {
        Logger.log("[EmvSwipe] [onBatteryLow] batteryStatus : " + batteryStatus);
        mainHandler.post(new BatteryLowTask(this, batteryStatus));
    }

    protected final void notifyNoDeviceDetected() {
        Logger.log("[EmvSwipe] [onNoDeviceDetected]");
        mainHandler.post(new NoDeviceDetectedTask(this));
    }

    protected final void notifyDevicePlugged() {
        Logger.log("[EmvSwipe] [onDevicePlugged]");
        mainHandler.post(new DevicePluggedTask(this));
    }

    protected final void notifyDeviceUnplugged() {
        Logger.log("[EmvSwipe] [onDeviceUnplugged]");
        // Unplugging ends any OTA session through the OTA controller, and any failure there is
        // ignored. The queue is then cleared so no queued frame outlives the device.
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        }
        catch (Throwable th) { }
        commandQueue.clear();
        mainHandler.post(new DeviceUnpluggedTask(this));
    }

    protected final void notifyDeviceHere(boolean isHere) {
        Logger.log("[EmvSwipe] [onDeviceHere] isHere : " + isHere);
        mainHandler.post(new NotifyDeviceHereTask(this, isHere));
    }

    /**
     * A COMM_ERROR clears the queue and wakes any thread blocked in requestFirmwareVersion(). The
     * listed error kinds also end a running OTA session, with a message for the unsupported and
     * timeout cases.
     */
    protected final void notifyError(Error errorState, String errorMessage) {
        Logger.log("[EmvSwipe] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
        if (errorState == Error.COMM_ERROR) {
            // Clearing the queue and notifying the lock lets a thread blocked in
            // requestFirmwareVersion return false instead of waiting forever.
            commandQueue.clear();
            synchronized (EmvSwipeDriver.lock) {
                EmvSwipeDriver.lock.notify();
            }
        }
        if (errorState == Error.COMM_ERROR || errorState == Error.CRC_ERROR || errorState == Error.DEVICE_BUSY || errorState == Error.INPUT_INVALID || errorState == Error.UNKNOWN) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
            }
            catch (Throwable th) { }
        }
        if (errorState == Error.CMD_NOT_AVAILABLE) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
            }
            catch (Throwable th) { }
        }
        if (errorState == Error.TIMEOUT) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
            }
            catch (Throwable th) { }
        }
        mainHandler.post(new NotifyErrorTask(this, errorState, errorMessage));
    }

    protected final void notifyPowerDown() {
        Logger.log("[EmvSwipe] [onPowerDown]");
        // A power-down while busy only clears the busy state and reaches no listener.
        if (Constants.busy) {
            Constants.setBusy(false);
        }
        else {
            mainHandler.post(new NotifyPowerDownTask(this));
        }
    }

    protected final void notifyUsbConnected() {
        Logger.log("[EmvSwipe] [onUsbConnected]");
        mainHandler.post(new NotifyUsbConnectedTask(this));
    }

    protected final void notifyUsbDisconnected() {
        Logger.log("[EmvSwipe] [onUsbDisconnected]");
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
        }
        catch (Throwable th) { }
        mainHandler.post(new NotifyUsbDisconnectedTask(this));
    }

    protected static void noOp() {
    }

    /**
     * This is the guard most request methods share. Mode NONE reports COMM_LINK_UNINITIALIZED. In
     * audio mode a deleted driver throws, a missing headset reports no device and a busy reader
     * reports DEVICE_BUSY. USB mode skips those audio checks. The work runs on a new thread, so
     * the method returns before the reader answers.
     */
    protected final void getDeviceInfo() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new GetDeviceInfoTask(this)).start();
    }

    protected final void getCapkList() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new GetCapkListTask(this)).start();
    }

    protected final void getCapkDetail(String location) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new GetCapkDetailTask(this, location)).start();
    }

    protected final void findCapkLocation(Hashtable data) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new FindCapkLocationTask(this, data)).start();
    }

    protected final void startCapkUpdate(CAPK capk) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new CapkLoadTask(this, capk)).start();
    }

    protected final void getEmvReportList() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new GetEmvReportListTask(this)).start();
    }

    protected final void getEmvReport(String applicationIndex) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new GetEmvReportTask(this, applicationIndex)).start();
    }

    /**
     * In USB mode the raw strings and the converted kind go straight to the device controller, and
     * an unconvertible type is INPUT_INVALID. In audio mode an empty amount becomes "0", commas
     * become dots, and the currency is left-padded to four hex digits that must decode to two
     * bytes. The currency must be in the table. Amounts must match the decimal pattern, and the
     * type rules must hold. Only then are the statics written.
     */
    protected final boolean setTransactionParams(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {

        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return false;
        }
        // The parameters shadow the static fields of the same names. Until the class-qualified
        // assignments at the end, only the local copies change.
        if (usbMode) {
            Hashtable params = new Hashtable<>();
            params.put("amount", amount);
            params.put("cashbackAmount", cashbackAmount);
            params.put("currencyCode", currencyCode);
            TransactionKind txType = EmvSwipeConverter.toSdkTransactionType(transactionType);
            if (txType == null) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
            params.put("transactionType", txType);
            return emvController.startTransactionWithResult(params);
        }
        ensureNotDeleted();
        if (amount == null || amount.equals("")) {
            amount = "0";
        }
        if (cashbackAmount == null || cashbackAmount.equals("")) {
            cashbackAmount = "0";
        }
        String checkedAmount = amount.replaceAll(",", ".");
        String checkedCashbackAmount = cashbackAmount.replaceAll(",", ".");
        // Example: "840" becomes "0840", which decodes to two bytes. A non-hex code fails in
        // hexToBytes or gives the wrong length, and is reported as INPUT_INVALID.
        while (currencyCode.length() < 4) {
            currencyCode = "0" + currencyCode;
        }
        try {
            if (HexUtil.hexToBytes(currencyCode).length != 2) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
        }
        catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return false;
        }
        if (transactionType == null) {
            notifyError(Error.INPUT_INVALID, "");
            return false;
        }
        if (EmvSwipeConverter.codeCategories.containsKey(currencyCode)) {
            int decimalPointsNum = (Integer) EmvSwipeConverter.codeCategories.get(currencyCode);
            String pattern;
            if (decimalPointsNum > 0) {
                // With two decimals the pattern allows 1 to 10 integer digits and an optional
                // point with 1 or 2 digits. "1,5" becomes "1.5" and passes, while "12.505" or ".5"
                // fail with INPUT_INVALID_FORMAT.
                pattern = "\\d{1," + (12 - decimalPointsNum) + "}(\\.\\d{1," + decimalPointsNum + "})?";
            }
            else {
                pattern = "\\d{1,12}";
            }
            if (!Pattern.matches(pattern, checkedAmount)) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }
            double amountNum = Double.parseDouble(checkedAmount);
            if (!Pattern.matches(pattern, checkedCashbackAmount)) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }
            double cashbackNum = Double.parseDouble(checkedCashbackAmount);
            // These types need a positive amount and reject any cashback. CASHBACK needs both
            // amounts positive. INQUIRY accepts zeros.
            if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
                if (amountNum <= 0.0d) {
                    notifyError(Error.INPUT_INVALID, "");
                    return false;
                }
                else if (cashbackNum > 0.0d) {
                    notifyError(Error.CASHBACK_NOT_SUPPORTED, "");
                    return false;
                }
            }
            else if (transactionType == TransactionType.CASHBACK && (amountNum <= 0.0d || cashbackNum <= 0.0d)) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
            // Zero values are stored as "0" whatever their written form, so "0.00" becomes "0".
            if (amountNum == 0.0d) {
                checkedAmount = "0";
            }
            if (cashbackNum == 0.0d) {
                checkedCashbackAmount = "0";
            }
            EmvSwipeDriver.amount = checkedAmount;
            EmvSwipeDriver.cashbackAmount = checkedCashbackAmount;
            EmvSwipeDriver.currencyCode = currencyCode;
            EmvSwipeDriver.transactionType = transactionType;
            // If the reader already asked for an amount, the transaction is sent now instead of
            // waiting for another request.
            if (amountPending) {
                triggerTransaction();
            }
            return true;
        }
        notifyError(Error.INPUT_INVALID, "");
        return false;
    }

    protected final void cancelSetAmount() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
        }
        else if (usbMode) {
            emvController.startFirmwareUpdate();
        }
        else {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
            // In audio mode the stored transaction is cleared before command 4 is sent, so a later
            // amount request will call the listener again.
            amountPending = false;
            amount = "0";
            cashbackAmount = "0";
            currencyCode = "";
            transactionType = null;
            if (!sendCommand(new DeviceCommand((byte) 4, new byte[]{-12}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    protected final void checkCard() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new SwipeOrInsertTask(this)).start();
    }

    /**
     * The mode may be a CheckCardMode or one of the strings "SWIPE", "INSERT", "TAP" or
     * "SWIPE_INSERT", and it defaults to SWIPE_OR_INSERT. The parameter values are cast to String
     * inside a try, so a wrong type is INPUT_INVALID. The timeout must parse as an integer from 0
     * to 65535. A missing timeout makes parseInt fail, which is also INPUT_INVALID.
     */
    protected final void startCheckCardWithOptions(Hashtable params) {
        CardInputMode cardMode;
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (params.containsKey("checkCardMode")) {
            Object checkCardMode = params.get("checkCardMode");
            if (checkCardMode instanceof CheckCardMode) {
                cardMode = EmvSwipeConverter.toSdkCardMode((CheckCardMode) checkCardMode);
                if (cardMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }
            else if (checkCardMode instanceof String) {
                // This method spells the combined mode "SWIPE_INSERT", while startEmvTransaction
                // expects "SWIPE_OR_INSERT".
                if (((String) checkCardMode).equals("SWIPE")) {
                    cardMode = CardInputMode.SWIPE;
                }
                else if (((String) checkCardMode).equals("INSERT")) {
                    cardMode = CardInputMode.INSERT;
                }
                else if (((String) checkCardMode).equals("TAP")) {
                    cardMode = CardInputMode.TAP;
                }
                else {
                    if (!((String) checkCardMode).equals("SWIPE_INSERT")) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                    cardMode = CardInputMode.SWIPE_OR_INSERT;
                }
            }
            else {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
        }
        else {
            cardMode = CardInputMode.SWIPE_OR_INSERT;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        String checkCardTimeout;
        String orderID;
        String randomNumber;
        String encPinKey;
        String encDataKey;
        String encMacKey;
        String amount2;
        try {
            checkCardTimeout = (String) params.get("checkCardTimeout");
            orderID = (String) params.get("orderID");
            randomNumber = (String) params.get("randomNumber");
            encPinKey = (String) params.get("encPinKey");
            encDataKey = (String) params.get("encDataKey");
            encMacKey = (String) params.get("encMacKey");
            amount2 = (String) params.get("amount");
        }
        catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        if (randomNumber != null && (checkCardTimeout == null || randomNumber == null)) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        int timeout;
        try {
            timeout = Integer.parseInt(checkCardTimeout);
        }
        catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        if (timeout >= 0 && timeout <= 65535) {
            new Thread(new StartCheckCardWithOptionsTask(this, cardMode, checkCardTimeout, orderID, randomNumber, encPinKey, encDataKey, encMacKey, amount2, timeout)).start();
            return;
        }
        notifyError(Error.INPUT_OUT_OF_RANGE, "");
    }

    protected final void cancelCheckCard() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new CancelCheckCardTask(this)).start();
    }

    /**
     * The PAN must be 13 to 19 characters and the PIN 4 to 12, both checked only after the
     * connection guard. Both strings and their lengths go unchanged to the task.
     */
    protected final void encryptPin(String pin, String pan) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        int panLen = pan.length();
        int pinLen = pin.length();
        if (panLen < 13 || panLen > 19) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        else if (pinLen < 4 || pinLen > 12) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        new Thread(new EncryptPinTask(this, pin, pan, panLen, pinLen)).start();
    }

    /**
     * The parameters are read before the guard and checked against the same PAN and PIN ranges as
     * encryptPin. They are then right-padded with '0': a 16-digit PAN gains four zeros to reach
     * 20, and a 4-digit PIN gains eight to reach 12. The original lengths go to the task beside
     * the padded values.
     */
    protected final void startEncryptPinBlock(Hashtable startEncryptPinBlockParams) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        String pin = (String) startEncryptPinBlockParams.get("pin");
        String pan = (String) startEncryptPinBlockParams.get("pan");
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        int panLen = pan.length();
        int pinLen = pin.length();
        if (panLen < 13 || panLen > 19) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        else if (pinLen < 4 || pinLen > 12) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        while (pan.length() < 20) {
            pan = pan + "0";
        }
        while (pin.length() < 12) {
            pin = pin + "0";
        }
        new Thread(new PinBlockTask(this, startEncryptPinBlockParams, pan, pin, panLen, pinLen)).start();
    }

    protected final void encryptData(String data) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // The hex length must be a multiple of 16, which is whole 8-byte blocks. Example: 48
        // characters become 24 bytes, sent as one chunk.
        if (data.length() % 16 != 0) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        dataToSend = HexUtil.hexToBytes(data);
        // Restarting at chunk 0 and storing the bytes in the shared buffer replaces any earlier
        // encryption still in progress.
        chunkIndex = 0;
        sendDataChunk(null);
    }

    protected final void encryptDataWithSettings(Hashtable sendDataParams) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // The hex must be under the key "data", and the whole table goes along with every chunk.
        if (!sendDataParams.containsKey("data")) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        String command;
        try {
            command = (String) sendDataParams.get("data");
        }
        catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        if (command.length() % 16 != 0) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        dataToSend = HexUtil.hexToBytes(command);
        chunkIndex = 0;
        sendDataChunk(sendDataParams);
    }

    protected final void startEmv(EmvOption emvOption) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new StartEmvTask(this, emvOption)).start();
    }

    protected final void startEmvWithTerminalTime(EmvOption emvOption, String terminalTime) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // The time must be 12 characters. Each pair is parsed as a decimal number, not hex, so
        // "123456789012" becomes the bytes 12, 34, 56, 78, 90, 12, and a pair such as "1A" is
        // INPUT_INVALID_FORMAT.
        if (terminalTime.length() != 12) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
            return;
        }
        byte[] terminalTimeBytes;
        try {
            terminalTimeBytes = new byte[(terminalTime.length() / 2)];
            int i = 0;
            while (i < terminalTime.length() - 1) {
                terminalTimeBytes[i / 2] = (byte) Integer.parseInt(terminalTime.substring(i, i + 2));
                i += 2;
            }
        }
        catch (Exception e) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
            return;
        }
        new Thread(new StartEmvWithTerminalTimeTask(this, emvOption, terminalTime, terminalTimeBytes)).start();
    }

    /**
     * Parses every option before the connection guard, so bad input is reported ahead of
     * DEVICE_BUSY or no device. The amount fields are validated as in setTransactionParams, but
     * written straight into the statics. emvOption defaults to START and checkCardMode to INSERT.
     * The six timeouts must be given all together or not at all, each from 0 to 65535. Absent
     * timeouts reach the task as -1.
     */
    protected final void startEmvTransaction(Hashtable startEmvTransactionParams) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        EmvOption emvOption;
        CheckCardMode checkCardMode;
        String terminalTime = (String) startEmvTransactionParams.get("terminalTime");
        String checkCardTimeout = (String) startEmvTransactionParams.get("checkCardTimeout");
        String setAmountTimeout = (String) startEmvTransactionParams.get("setAmountTimeout");
        String selectApplicationTimeout = (String) startEmvTransactionParams.get("selectApplicationTimeout");
        String finalConfirmTimeout = (String) startEmvTransactionParams.get("finalConfirmTimeout");
        String onlineProcessTimeout = (String) startEmvTransactionParams.get("onlineProcessTimeout");
        String pinEntryTimeout = (String) startEmvTransactionParams.get("pinEntryTimeout");
        String orderID = (String) startEmvTransactionParams.get("orderID");
        String randomNumber = (String) startEmvTransactionParams.get("randomNumber");
        Object result;

        try {
            // The amount block runs only when all four keys are present, and otherwise the stored
            // amount state stays as it was.
            if (startEmvTransactionParams.containsKey("amount") && startEmvTransactionParams.containsKey("cashbackAmount") && startEmvTransactionParams.containsKey("currencyCode") && startEmvTransactionParams.containsKey("transactionType")) {
                EmvSwipeDriver.amount = (String) startEmvTransactionParams.get("amount");
                cashbackAmount = (String) startEmvTransactionParams.get("cashbackAmount");
                currencyCode = (String) startEmvTransactionParams.get("currencyCode");
                TransactionType requestedType = (TransactionType) startEmvTransactionParams.get("transactionType");
                // The type is cleared first and set only after every check passes. A rejected
                // amount therefore leaves no type stored, though the amount statics may already
                // hold the new strings.
                transactionType = null;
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
                    if (HexUtil.hexToBytes(currencyCode).length != 2) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                }
                catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                if (requestedType == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                // Here an unknown currency is rejected before the pattern step.
                // setTransactionParams checks the same thing only at its end.
                if (!EmvSwipeConverter.codeCategories.containsKey(currencyCode)) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                int decimalPointsNum = (Integer) EmvSwipeConverter.codeCategories.get(currencyCode);
                String pattern;
                if (decimalPointsNum > 0) {
                    pattern = "\\d{1," + (12 - decimalPointsNum) + "}(\\.\\d{1," + decimalPointsNum + "})?";
                }
                else {
                    pattern = "\\d{1,12}";
                }
                if (!Pattern.matches(pattern, amount)) {
                    notifyError(Error.INPUT_INVALID_FORMAT, "");
                    return;
                }
                double amountNum = Double.parseDouble(amount);
                if (!Pattern.matches(pattern, cashbackAmount)) {
                    notifyError(Error.INPUT_INVALID_FORMAT, "");
                    return;
                }
                double cashbackNum = Double.parseDouble(cashbackAmount);
                if (requestedType == TransactionType.GOODS || requestedType == TransactionType.SERVICES || requestedType == TransactionType.TRANSFER || requestedType == TransactionType.PAYMENT || requestedType == TransactionType.REFUND) {
                    if (amountNum <= 0.0d) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                    else if (cashbackNum > 0.0d) {
                        notifyError(Error.CASHBACK_NOT_SUPPORTED, "");
                        return;
                    }
                }
                else if (requestedType == TransactionType.CASHBACK && (amountNum <= 0.0d || cashbackNum <= 0.0d)) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                transactionType = requestedType;
            }
        }
        catch (Exception e) {
            amount = "";
            cashbackAmount = "";
            currencyCode = "";
            transactionType = null;
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        if (startEmvTransactionParams.get("emvOption") == null) {
            emvOption = EmvOption.START;
        }
        else if (startEmvTransactionParams.get("emvOption") instanceof EmvOption) {
            emvOption = (EmvOption) startEmvTransactionParams.get("emvOption");
        }
        else if (startEmvTransactionParams.get("emvOption") instanceof String) {
            // An empty string counts as START. Any other string except "START_WITH_FORCE_ONLINE"
            // is rejected.
            if (startEmvTransactionParams.get("emvOption").equals("") || startEmvTransactionParams.get("emvOption").equals("START")) {
                emvOption = EmvOption.START;
            }
            else if (startEmvTransactionParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                emvOption = EmvOption.START_WITH_FORCE_ONLINE;
            }
            else {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
        }
        else {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        if (startEmvTransactionParams.get("checkCardMode") == null) {
            checkCardMode = CheckCardMode.INSERT;
        }
        else if (startEmvTransactionParams.get("checkCardMode") instanceof CheckCardMode) {
            checkCardMode = (CheckCardMode) startEmvTransactionParams.get("checkCardMode");
        }
        else if (startEmvTransactionParams.get("checkCardMode") instanceof String) {
            if (startEmvTransactionParams.get("checkCardMode").equals("SWIPE")) {
                checkCardMode = CheckCardMode.SWIPE;
            }
            else if (startEmvTransactionParams.get("checkCardMode").equals("INSERT")) {
                checkCardMode = CheckCardMode.INSERT;
            }
            else if (startEmvTransactionParams.get("checkCardMode").equals("TAP")) {
                checkCardMode = CheckCardMode.TAP;
            }
            else if (startEmvTransactionParams.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
                checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
            }
            else if (startEmvTransactionParams.get("checkCardMode").equals("")) {
                // An empty string gives a null mode, which the task receives as is.
                checkCardMode = null;
            }
            else {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
        }
        else {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        // enableDisplayText is passed to the task unchecked, whatever its type.
        result = startEmvTransactionParams.get("enableDisplayText");
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        if (terminalTime != null && terminalTime.length() != 12) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
            return;
        }
        int checkCardTimeoutValue = -1;
        int setAmountTimeoutValue = -1;
        int selectApplicationTimeoutValue = -1;
        int finalConfirmTimeoutValue = -1;
        int onlineProcessTimeoutValue = -1;
        // Supplying any one timeout requires all six. Example: giving only checkCardTimeout is
        // INPUT_INVALID.
        if (checkCardTimeout != null || setAmountTimeout != null || selectApplicationTimeout != null || onlineProcessTimeout != null || finalConfirmTimeout != null || pinEntryTimeout != null) {
            if (checkCardTimeout == null || setAmountTimeout == null || selectApplicationTimeout == null || onlineProcessTimeout == null || finalConfirmTimeout == null || pinEntryTimeout == null) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            try {
                checkCardTimeoutValue = Integer.parseInt(checkCardTimeout);
            }
            catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }
            try {
                setAmountTimeoutValue = Integer.parseInt(setAmountTimeout);
            }
            catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }
            try {
                selectApplicationTimeoutValue = Integer.parseInt(selectApplicationTimeout);
            }
            catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }
            try {
                finalConfirmTimeoutValue = Integer.parseInt(finalConfirmTimeout);
            }
            catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }
            try {
                onlineProcessTimeoutValue = Integer.parseInt(onlineProcessTimeout);
            }
            catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }
            int pinEntryTimeoutValue;
            try {
                pinEntryTimeoutValue = Integer.parseInt(pinEntryTimeout);
            }
            catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }
            if (checkCardTimeoutValue < 0 || checkCardTimeoutValue > 65535 || setAmountTimeoutValue < 0 || setAmountTimeoutValue > 65535 || selectApplicationTimeoutValue < 0 || selectApplicationTimeoutValue > 65535 || finalConfirmTimeoutValue < 0 || finalConfirmTimeoutValue > 65535 || onlineProcessTimeoutValue < 0 || onlineProcessTimeoutValue > 65535 || pinEntryTimeoutValue < 0 || pinEntryTimeoutValue > 65535) {
                notifyError(Error.INPUT_OUT_OF_RANGE, "");
                return;
            }
        }
        // Converted with the same decimal-pair rule as startEmvWithTerminalTime. It stays null
        // when no time was given.
        byte[] terminalTimeBytes = null;
        if (terminalTime != null) {
            try {
                terminalTimeBytes = new byte[(terminalTime.length() / 2)];
                int i = 0;
                while (i < terminalTime.length() - 1) {
                    terminalTimeBytes[i / 2] = (byte) Integer.parseInt(terminalTime.substring(i, i + 2));
                    i += 2;
                }
            }
            catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }
        }
        new Thread(new StartEmvTransactionWithOptionsTask(this, emvOption, checkCardMode, terminalTime, checkCardTimeout, setAmountTimeout, selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout, pinEntryTimeout, orderID, randomNumber, result, startEmvTransactionParams, terminalTimeBytes, setAmountTimeoutValue, checkCardTimeoutValue, selectApplicationTimeoutValue, finalConfirmTimeoutValue, onlineProcessTimeoutValue)).start();
    }

    protected final void selectApplication(int selection) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // An out-of-range choice is reported and the application selection is cancelled.
        if (selection < 0 || selection >= appCount) {
            notifyError(Error.INPUT_OUT_OF_RANGE, "");
            cancelSelectApplication();
        }
        else {
            new Thread(new SelectApplicationTask(this, selection)).start();
        }
    }

    protected final void cancelSelectApplication() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new CancelSelectApplicationTask(this)).start();
    }

    protected final void sendPinEntryResult(String digits) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // The PIN must be 4 to 12 digits. An invalid one is reported and the PIN entry is
        // cancelled.
        if (!Pattern.matches("\\d{4,12}", digits)) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
            cancelPinEntry();
            return;
        }
        new Thread(new SendPinEntryResultTask(this, digits)).start();
    }

    protected final void bypassPinEntry() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new BypassPinEntryTask(this)).start();
    }

    protected final void cancelPinEntry() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new CancelPinEntryTask(this)).start();
    }

    protected final void sendFinalConfirmResult(boolean isConfirmed) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new FinalConfirmResultTask(this, isConfirmed)).start();
    }

    protected final void sendServerConnectivity(boolean isConnected) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new ServerConnectivityTask(this, isConnected)).start();
    }

    protected final void sendOnlineProcessResult(String tlv) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new OnlineProcessResultTask(this, tlv)).start();
    }

    @Deprecated
    protected final void sendReferProcessResult(ReferralResult referralResult) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new ReferProcessResultTask(this, referralResult)).start();
    }

    @Deprecated
    protected final void cancelReferProcess() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new CancelReferProcessTask(this)).start();
    }

    protected final void sendTerminalTime(String terminalTime) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // Same 12-character, decimal-pair conversion as startEmvWithTerminalTime.
        if (terminalTime.length() != 12) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
            return;
        }
        byte[] terminalTimeBytes;
        try {
            terminalTimeBytes = new byte[(terminalTime.length() / 2)];
            int i = 0;
            while (i < terminalTime.length() - 1) {
                terminalTimeBytes[i / 2] = (byte) Integer.parseInt(terminalTime.substring(i, i + 2));
                i += 2;
            }
        }
        catch (Exception e) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
            return;
        }
        new Thread(new TerminalTimeTask(this, terminalTime, terminalTimeBytes)).start();
    }

    protected final void sendVerifyIdResult(boolean isSuccess) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new VerifyIdResultTask(this, isSuccess)).start();
    }

    protected final void powerOnIcc() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new PowerOnIccTask(this)).start();
    }

    protected final void powerOffIcc() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new PowerOffIccTask(this)).start();
    }

    protected final void sendApdu(String apdu, int apduLength) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // The length must be 1 to 65535, so 0 or 65536 is INPUT_OUT_OF_RANGE.
        if (apduLength > 0 && apduLength < 65536) {
            new Thread(new ApduExchangeTask(this, apdu, apduLength)).start();
            return;
        }
        notifyError(Error.INPUT_OUT_OF_RANGE, "");
    }

    protected final void sendApduWithPkcs7Padding(String apdu) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new Pkcs7ApduTask(this, apdu)).start();
    }

    protected final void viposExchangeApdu(String apdu) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // Clearing extraTags makes onLoadResponse report this answer through the single-APDU
        // callback instead of the batch one.
        extraTags = null;
        new Thread(new ViposExchangeApduTask(this, apdu)).start();
    }

    /**
     * Only mode NONE is checked here, and the audio checks happen in exchangeNextTag. Keys are
     * sorted and later cast to Integer, so they must be Integers. Each value is a String array of
     * at least three non-empty parts. Exactly three are allowed unless the type is "15". Part 0
     * has 2 characters, part 1 has 14, and part 2 and any extras have an even length. tagTable and
     * extraTags are reset even when the input is rejected.
     */
    protected final void viposBatchExchangeApdu(Hashtable apduTable) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        tagTable = apduTable;
        extraTags = null;
        if (apduTable == null || apduTable.size() == 0) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        ArrayList list = new ArrayList<>();
        Object[] keys = apduTable.keySet().toArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            String[] entry = (String[]) apduTable.get(keys[i]);
            if (entry == null || entry.length < 3) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            if (!entry[0].equalsIgnoreCase("15") && entry.length != 3) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            for (int j = 0; j < entry.length; j++) {
                String part = entry[j];
                if (part == null || part.length() == 0) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }
            if (entry[0].length() != 2) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            if (entry[1].length() != 14) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            if (entry[2].length() % 2 != 0) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            // Entries of type "15" carry extra APDUs after the first three fields
            if (entry[0].equalsIgnoreCase("15")) {
                extraTags = new String[entry.length - 3];
                for (int j = 0; j < extraTags.length; j++) {
                    if (entry[j + 3].length() % 2 != 0) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                    extraTags[j] = entry[j + 3];
                }
            }
            // Example: {"01", a 14-character field, "00A4"} is stored as one string, "01" + field
            // + "00A4".
            list.add(entry[0] + entry[1] + entry[2]);
        }
        tagIndex = 0;
        loadIndex = 0;
        tagIds = new int[list.size()];
        // keys and list have the same length here, since every key added exactly one entry before
        // reaching this point.
        for (int i = 0; i < keys.length; i++) {
            tagIds[i] = (Integer) keys[i];
        }
        tagValues = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            tagValues[i] = (String) list.get(i);
        }
        responseTable = new Hashtable<>();
        exchangeNextTag();
    }

    protected final void getEmvCardBalance(Hashtable params) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new EmvCardBalanceTask(this, params)).start();
    }

    protected final void getEmvCardData() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new EmvCardDataTask(this)).start();
    }

    protected final void getEmvCardNumber() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // EmvCardNumberTask also sets useLegacyCardData in audio mode, which changes how later
        // card-data results are reported.
        new Thread(new EmvCardNumberTask(this)).start();
    }

    protected final void getEmvLoadLog(Hashtable params) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // EmvLoadLogTask reports CMD_NOT_AVAILABLE outside USB mode, so this audio guard only
        // decides which error comes first.
        new Thread(new EmvLoadLogTask(this, params)).start();
    }

    protected final void getEmvTransactionLog(Hashtable params) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new EmvTransactionLogTask(this, params)).start();
    }

    protected final void powerOnNfc(String data) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new PowerOnNfcTask(this, data)).start();
    }

    protected final void powerOffNfc() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new PowerOffNfcTask(this)).start();
    }

    protected final void nfcDataExchange(String data, int dataLength) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        // Same 1 to 65535 range as sendApdu, checked after the connection guard.
        if (dataLength > 0 && dataLength < 65536) {
            new Thread(new NfcDataExchangeTask(this, dataLength, data)).start();
            return;
        }
        notifyError(Error.INPUT_OUT_OF_RANGE, "");
    }

    protected final void getKsn() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new KsnTask(this)).start();
    }

    /**
     * Accepts at most 480 hex characters (240 bytes) of even length, decoding to no more than one
     * TLV. A tag outside the allowed list gives a TAG_NOT_WRITTEN_CORRECTLY result instead of an
     * error. Some tags have a fixed value length, counted in hex characters, twice the byte count
     * in the messages. Example: "5F360102" holds 5F36 with value "02", two characters, which
     * passes. 9F4E and the DF82 tags have no length check.
     */
    protected final void setTerminalSettings(String tlvTable) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        if (tlvTable.length() > 480) {
            notifyError(Error.INPUT_OUT_OF_RANGE, "");
        }
        else if (tlvTable.length() % 2 != 0) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
        }
        else if (EmvSwipeConverter.isHex(tlvTable)) {
            Hashtable tlvTableParsed = LengthEncoder.decode(tlvTable);
            if (tlvTableParsed.size() > 1) {
                notifyError(Error.INPUT_INVALID, "Multiple TLV");
                return;
            }
            Object[] key = tlvTableParsed.keySet().toArray();
            Arrays.sort(key);
            for (Object obj : key) {
                String tag = (String) obj;
                if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A") && !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16") && !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272") && !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277")) {
                    notifyUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY);
                    return;
                } else {
                    String tagValue = (String) tlvTableParsed.get(tag);
                    if (tag.equalsIgnoreCase("9F01")) {
                        if (tagValue.length() != 12) {
                            notifyError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
                            return;
                        }
                    }
                    else if (tag.equalsIgnoreCase("9F1A")) {
                        if (tagValue.length() != 4) {
                            notifyError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
                            return;
                        }
                    }
                    else if (tag.equalsIgnoreCase("5F2A")) {
                        if (tagValue.length() != 4) {
                            notifyError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
                            return;
                        }
                    }
                    else if (tag.equalsIgnoreCase("5F36")) {
                        if (tagValue.length() != 2) {
                            notifyError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                            return;
                        }
                    }
                    else if (!tag.equalsIgnoreCase("9F4E")) {
                        if (tag.equalsIgnoreCase("9F16")) {
                            if (tagValue.length() != 30) {
                                notifyError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
                                return;
                            }
                        }
                        else if (tag.equalsIgnoreCase("9F1C")) {
                            if (tagValue.length() != 16) {
                                notifyError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
                                return;
                            }
                        }
                    }
                }
            }
            new Thread(new SetTerminalSettingsTask(this, tlvTable)).start();
        }
        else {
            notifyError(Error.INPUT_INVALID, "Invalid HEX string");
        }
    }

    /**
     * The tag must be non-empty, even-length hex and a single tag. A tag outside the allowed list
     * gives a TAG_NOT_ALLOWED_TO_CHANGE result with an empty value, not an error.
     */
    protected final void readTerminalSetting(String tag) {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        if (tag.length() == 0 || tag.length() % 2 != 0) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
        }
        else if (EmvSwipeConverter.isHex(tag)) {
            if (EmvSwipeConverter.splitTlv2Array(tag).size() > 1) {
                notifyError(Error.INPUT_INVALID, "Multiple Tags");
                return;
            } else if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A") && !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16") && !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272") && !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277")) {
                notifyReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, "");
                return;
            } else {
                new Thread(new ReadTerminalSettingTask(this, tag)).start();
            }
        }
        else {
            notifyError(Error.INPUT_INVALID, "Invalid HEX string");
        }
    }

    /**
     * Unlike most requests there is no connection-mode check. Only the audio checks apply.
     */
    protected final void injectTerminalKey(String keyHex) {
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new InjectTerminalKeyTask(this, keyHex)).start();
    }

    protected final void readSerial() {
        if (!usbMode) {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new ReadSerialTask(this)).start();
    }

    /**
     * In mode NONE this both reports COMM_LINK_UNINITIALIZED and returns false. In audio mode the
     * answer is the headset state.
     */
    protected final boolean isConnected() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            return false;
        }
        else if (usbMode) {
            return emvController.isConnectionAlive();
        }
        else {
            ensureNotDeleted();
            return headsetReceiver.headsetPlugged;
        }
    }

    protected final void startDeviceReset() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
        }
        else if (usbMode) {
            emvController.initialize();
        }
        else {
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
            new Thread(new DeviceResetTask(this)).start();
        }
    }

    protected final void startAutoConfig() {
        // Auto-config requires the AUDIO connection mode. Other modes get
        // INVALID_FUNCTION_IN_CURRENT_MODE.
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
        }
        else if (this.connectionMode != ConnectionMode.AUDIO) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
        else {
            autoConfigProgress = 0.0d;
            if (usbMode) {
                emvController.startAmountEntry();
                return;
            }
            ensureNotDeleted();
            if (!headsetReceiver.headsetPlugged) {
                notifyNoDeviceDetected();
                return;
            }
            if (Constants.busy) {
                notifyError(Error.DEVICE_BUSY, "");
                return;
            }
            // Resets the response handler and restarts the queue (stop, then start) before
            // auto-config starts on its own thread.
            responseHandler.reset();
            commandQueue.stop();
            commandQueue.start();
            new Thread(new AutoConfigTask(this)).start();
        }
    }

    protected final void stopAutoConfig() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
        }
        else if (this.connectionMode != ConnectionMode.AUDIO) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
        else if (usbMode) {
            emvController.startCardSearch();
        }
        else {
            ensureNotDeleted();
            // Stopping only acts while busy, by clearing the queue and releasing busy. When idle
            // nothing is sent.
            if (Constants.busy) {
                commandQueue.clear();
                Constants.release();
            }
        }
    }

    /**
     * No connection-mode check. The settings task starts unless Constants.busy is set.
     */
    protected final void setAutoConfigSettings(String autoConfigSettings) {
        if (usbMode) {
            emvController.setKeyName(autoConfigSettings);
        }
        else {
            ensureNotDeleted();
        }

        if (!Constants.busy) {
            new Thread(new SetAutoConfigSettingsTask(this, autoConfigSettings)).start();
        }
        else {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

    protected final void resetConfig() {
        if (this.connectionMode == ConnectionMode.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
        }
        else {
            if (usbMode) {
                emvController.setKeyName("");
            }
            else {
                ensureNotDeleted();
            }
            // The status text is cleared before settings are reloaded with reset set.
            // refreshSettings then reloads the helper or queue whose mode changed.
            Constants.statusText = "";
            refreshSettings(true);
        }
    }

    protected static String getSdkVersion() {
        return "2.12.4";
    }

    protected final ConnectionMode getConnectionMode() {
        return this.connectionMode;
    }

    protected final void clearConnectionMode() {
        this.connectionMode = ConnectionMode.NONE;
    }

    protected final void stopAudio() {
        if (this.connectionMode == ConnectionMode.AUDIO) {

            // With audioLocked set, any OTA session is left running and the mode stays AUDIO.
            // startAudio, which needs NONE, is then refused until the mode is cleared.
            if (!audioLocked) {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
                }
                catch (Throwable th) { }
            }
            if (usbMode) {
                emvController.stopAudio();
                this.connectionMode = ConnectionMode.NONE;
                return;
            }
            ensureNotDeleted();
            // The queue worker is stopped here because startAudio() started it for the whole audio
            // session.
            commandQueue.stop();
            audioHelper.stop();
            // Busy is released unless auto-config is running, so stopping audio does not leave the
            // driver stuck busy.
            if (Constants.busy && !autoConfigActive) {
                Constants.release();
            }

            if (!audioLocked) {
                this.connectionMode = ConnectionMode.NONE;
            }

        }
        else {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Audio can start only from NONE. On failure the queue worker is stopped and the mode reverts to
     * NONE, so a retry is possible.
     */
    protected final void startAudio() {
        if (this.connectionMode == ConnectionMode.NONE) {
            this.connectionMode = ConnectionMode.AUDIO;
            if (usbMode) {
                emvController.startAudio();
                return;
            }
            ensureNotDeleted();
            // The queue worker starts before the audio helper, and the failure path stops it
            // again.
            commandQueue.start();

            try {
                audioHelper.start();
            }
            catch (Exception e) {
                commandQueue.stop();
                this.connectionMode = ConnectionMode.NONE;
                notifyError(Error.FAIL_TO_START_AUDIO, "");
            }

        }
        else {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Unlike startAudio there is no USB branch. Storing the given version means
     * requestFirmwareVersion will not ask the reader for one.
     */
    protected final void startAudioWithFirmwareVersion(byte[] version) {
        if (this.connectionMode == ConnectionMode.NONE) {
            this.connectionMode = ConnectionMode.AUDIO;
            ensureNotDeleted();
            commandQueue.start();
            try {
                audioHelper.start();
            }
            catch (Exception e) {
                commandQueue.stop();
                this.connectionMode = ConnectionMode.NONE;
                notifyError(Error.FAIL_TO_START_AUDIO, "");
            }
            // The supplied version is stored and waiters are woken whether or not audio started.
            onFirmwareVersion(version);
        }
        else {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Stops whichever transport the device controller reports, then releases and drops it. Later
     * USB calls need a new controller from startUsb.
     */
    protected final void closeDeviceConnection() {
        if (emvController != null) {
            if (emvController.getCurrentMode() == ConnectionType.AUDIO) {
                emvController.stopAudio();
            }
            else if (emvController.getCurrentMode() == ConnectionType.USB) {
                emvController.stopUsb();
            }
            emvController.release();
            emvController = null;
        }
    }

    /**
     * USB needs API level 15 or higher and the USB host feature. The empty version array means
     * requestFirmwareVersion() never asks for a version in USB mode.
     */
    protected final void startUsb() {
        if (Build.VERSION.SDK_INT < 15 || !appContext.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
            notifyError(Error.USB_NOT_SUPPORTED, "");
        }
        else if (this.connectionMode == ConnectionMode.NONE) {
            this.connectionMode = ConnectionMode.USB;
            // Any previous controller is closed first, so only one device controller is live.
            closeDeviceConnection();
            ControllerListener readyListener = new ControllerListener(this);
            firmwareVersion = new byte[0];
            usbMode = true;
            emvController = new BBDeviceController(appContext, readyListener);
            emvController.setHeadsetInserted(false);
            emvController.startUsb();
        }
        else {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    protected final void stopUsb() {
        if (Build.VERSION.SDK_INT < 15 || !appContext.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
            notifyError(Error.USB_NOT_SUPPORTED, "");
        }
        else if (this.connectionMode == ConnectionMode.USB) {
            closeDeviceConnection();
        }
        else {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Setting cancelled makes handleResponse and dispatchCommand drop every frame until the next
     * sendCommand clears it. The queue is emptied too.
     */
    protected final void cancelPendingCommand() {
        if (!usbMode) {
            ensureNotDeleted();
        }
        cancelled = true;
        commandQueue.clear();
    }

    static boolean volumeBoosted = false;

    /**
     * In audio mode the volume is limited only on a change from off to on while a headset and
     * microphone are detected. The flag is stored either way. In USB mode the flag is passed on as
     * the headset state instead.
     */
    protected final void setVolumeBoost(boolean enabled) {
        if (!usbMode) {
            ensureNotDeleted();
            if (volumeBoosted != enabled && enabled && headsetReceiver.headsetDetected && headsetReceiver.micConnected) {
                applyVolumeLimit();
            }
            volumeBoosted = enabled;
        }
        else {
            emvController.setHeadsetInserted(enabled);
        }
    }

    protected final boolean isVolumeBoosted() {
        ensureNotDeleted();
        return volumeBoosted;
    }

    /**
     * In USB mode a failed release becomes IllegalStateException. In audio mode a second destroy
     * throws through ensureNotDeleted. Otherwise the queue and audio stop, the receiver is
     * unregistered, the saved volume is restored and busy is released unless auto-config runs.
     * Setting headsetReceiver to null is what marks the driver deleted.
     */
    protected final void destroy() {
        if (usbMode) {
            try {
                emvController.release();
                emvController = null;
            }
            catch (Exception e) {
                throw new IllegalStateException("EmvSwipeController has been deleted already");
            }
            usbMode = false;
        }
        else {
            ensureNotDeleted();
        }
        commandQueue.stop();
        audioHelper.stop();

        try {
            appContext.unregisterReceiver(headsetReceiver);
        }
        catch (Exception e) {
        }
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        headsetReceiver = null;
        if (Constants.busy && !autoConfigActive) {
            Constants.release();
        }
    }

    protected static Hashtable parseTlv(String tlv) {
        return LengthEncoder.decode(tlv);
    }

    /**
     * Keeps only the listed tags, in input order, each written as tag, length and value as parsed.
     * Example: "9F270180" followed by a 5A element yields "9F270180", since 5A is not listed. An
     * input with none of the tags yields an empty string.
     */
    protected static String buildTagString(String tlvString) {
        String result = "";
        List<TlvNode> nodes = LengthEncoder.parseTlv(tlvString);
        for (int i = 0; i < nodes.size(); i++) {
            TlvNode node = nodes.get(i);
            if (node.tag.equalsIgnoreCase("9F26") || node.tag.equalsIgnoreCase("9F27") || node.tag.equalsIgnoreCase("9F10") || node.tag.equalsIgnoreCase("9F37") || node.tag.equalsIgnoreCase("9F36") || node.tag.equalsIgnoreCase("95") || node.tag.equalsIgnoreCase("9A") || node.tag.equalsIgnoreCase("9C") || node.tag.equalsIgnoreCase("9F02") || node.tag.equalsIgnoreCase("5F2A") || node.tag.equalsIgnoreCase("82") || node.tag.equalsIgnoreCase("9F1A") || node.tag.equalsIgnoreCase("9F03") || node.tag.equalsIgnoreCase("9F33") || node.tag.equalsIgnoreCase("9F34") || node.tag.equalsIgnoreCase("9F35") || node.tag.equalsIgnoreCase("9F1E") || node.tag.equalsIgnoreCase("84") || node.tag.equalsIgnoreCase("9F09") || node.tag.equalsIgnoreCase("9F41") || node.tag.equalsIgnoreCase("91") || node.tag.equalsIgnoreCase("71") || node.tag.equalsIgnoreCase("72") || node.tag.equalsIgnoreCase("DF31") || node.tag.equalsIgnoreCase("9F74") || node.tag.equalsIgnoreCase("9F63")) {
                result = result + node.tag + node.length + node.value;
            }
        }
        return result;
    }

    // Set by the APDU tasks: true while the last APDU went out without its length field
    static boolean apduWithoutLength = false;

    // Start-EMV data that readers older than 070963 do not take in the start frame
    static byte[] pendingExtraData;

    /**
     * Orders firmware versions byte by byte as unsigned values; a missing version is older than any.
     */
    protected static int compareBytes(byte[] first, byte[] second) {
        if (first == null) {
            return -1;
        }
        // Only the common prefix is compared, so a version whose bytes all match the start of a
        // longer one compares equal. Masking with 0xff makes 0x80 rank above 0x7F. Example: {1, 2,
        // 3} against {1, 3, 0} returns -1 at the second byte.
        for (int i = 0; i < first.length && i < second.length; i++) {
            if ((first[i] & 0xff) != (second[i] & 0xff)) {
                return (first[i] & 0xff) > (second[i] & 0xff) ? 1 : -1;
            }
        }
        return 0;
    }

    protected static void setTransactionType(TransactionType type) {
        transactionType = type;
    }

    protected static void setAmountPending(boolean pending) {
        amountPending = pending;
    }

    protected static void setPendingExtraData(byte[] data) {
        pendingExtraData = data;
    }

    /**
     * True maps to the unplugged notice and false to the plugged one. The unplugged path also
     * clears the queue and ends any OTA session.
     */
    protected final void notifyDevicePlugState(boolean disconnected) {
        if (disconnected) {
            notifyDeviceUnplugged();
        } else {
            notifyDevicePlugged();
        }
    }
}
