/*
 * Acts as the app's single entry point to a card reader linked by audio jack, Bluetooth 2.0,
 * Bluetooth 4.0 or serial port. Each public command goes one of two ways. When the static
 * wisePadController exists, the command is translated for it or rejected with CMD_NOT_SUPPORT;
 * otherwise it goes to DeviceHandler, which tracks the current DeviceMode, and start or connect
 * calls proceed only from NONE. Events coming back from the link layers enter through the
 * protected on/notify methods, which post to the Handler made in the constructor, so
 * ControllerListener callbacks run on that thread. A non-null headsetReceiver marks the controller
 * as live, and releaseResources clears it, restoring the music volume saved at construction.
 */
package com.bbpos.app.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.controller.DeviceConfig;
import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.wisepad.WisePadController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

public final class BBDeviceController {

    /**
     * Application context taken in the constructor; it is used for the audio service, the headset
     * receiver and the serial driver constructors.
     */
    Context context;
    /**
     * Host callbacks; the methods below reach it only inside runnables or tasks posted to handler,
     * never directly on the calling thread.
     */
    ControllerListener listener;

    BluetoothManager bluetoothManager;
    /**
     * Owns the current DeviceMode and the cancelled and waitingForDevice flags that several
     * methods here reset before notifying the listener.
     */
    DeviceHandler deviceHandler;
    /**
     * Started and stopped together with the two native drivers in serial mode.
     */
    private SerialManager serialManager;

    /**
     * The serial and POS drivers and their listeners are static, so they are built once, when
     * null, and then reused by every controller instance in the process.
     */
    private static SerialPortDriver serialPort;
    private static SerialListener serialListener;
    /**
     * While non-null, most public commands are routed to it instead of deviceHandler. The task
     * posted by waitForWisePad creates it, and stopBluetooth2 or stopBluetooth4 clear it only when
     * its connection mode matches.
     */
    protected static WisePadController wisePadController;
    /**
     * startEmvSwipeAndWait waits for this to be set; stopAudio and stopAudioMode stop it, delete
     * it and null it.
     */
    protected static EmvSwipeController audioHelper;
    private static PosDriver posPort;
    private static PosListener posListener;

    /**
     * Doubles as the liveness marker: checkNotReleased throws once releaseResources has set it to
     * null.
     */
    private HeadsetReceiver headsetReceiver;
    /**
     * Music stream level read in the constructor before any change, written back by
     * releaseResources.
     */
    private int originalVolume = 0;

    /**
     * Last value passed to setHeadsetPlugged, so that only a change of state triggers work.
     */
    boolean headsetPlugged = false;

    /**
     * Created with new Handler(), so it is bound to the Looper of the thread that runs the
     * constructor. Every listener callback is delivered on that thread.
     */
    Handler handler;

    /**
     * The constructor must run on a thread with a Looper, since new Handler() requires one.
     */
    public BBDeviceController(Context context, ControllerListener listener) {
        this.handler = new Handler();
        // Only the application context is kept, so the headset receiver is registered on it and
        // can be unregistered there in releaseResources.
        this.context = context.getApplicationContext();
        this.listener = listener;

        this.deviceHandler = new DeviceHandler(this);
        // BluetoothManager is given the context exactly as passed in, not the application context
        // stored above.
        this.bluetoothManager = new BluetoothManager(context, this);
        this.serialManager = new SerialManager(this);

        // AudioState holds a static reference, so the last controller constructed is the one it
        // points at.
        AudioState.controller = this;

        // save the original volume level to restore it back later
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Read before any volume change so releaseResources can restore the user's level.
        originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // headset plugged state receiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.headsetReceiver = new HeadsetReceiver(this);
        // Registering before initDevice matters: checkNotReleased treats a null headsetReceiver as
        // released and would throw.
        this.context.registerReceiver(this.headsetReceiver, intentFilter);

        // Runs last because it goes through checkNotReleased, which passes only once
        // headsetReceiver is assigned.
        initDevice();
    }

    /**
     * headsetReceiver is the only state checked, so every guarded method throws
     * IllegalStateException after releaseResources.
     */
    private void checkNotReleased() {
        if(headsetReceiver == null) {
            throw new IllegalStateException("BBDeviceController has been deleted already");
        }
    }

    /**
     * Sets the music stream volume to 0 (mute) or to the maximum minus the volume offset
     */
    final void applyVolumeLevel() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // For this one model the level is first forced to 0. Because the following if is not an
        // else, one of the branches below then still runs.
        if(Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        // Target is max minus AudioState.volumeOffset; with max 15 and offset 3 the stream goes to
        // 12, set 300 ms later on the handler.
        if (AudioState.delayVolume) {
            handler.postDelayed(() -> am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioState.volumeOffset, 0), 300);
        } else if(Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            if(am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                handler.post(() -> am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0));
            }
        } else {
            // Default path sets max minus offset. If the read-back level differs, one further
            // attempt is posted to the handler; there is no loop beyond that.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioState.volumeOffset, 0);
            if(am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioState.volumeOffset) {
                handler.post(() -> am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioState.volumeOffset, 0));
            }
        }
    }

    /**
     * Posts ConnectTask, which starts the EmvSwipe engine with the reader's version bytes, and
     * blocks the calling thread, polling every 10 ms, until audioHelper exists and the posted task
     * reports finished. It then waits a further 500 ms. This must not be called on the handler's
     * own thread: the posted task could never run, and the loop would never end. An interrupt is
     * printed and the wait continues.
     */
    protected final void startEmvSwipeAndWait(byte[] version) {
        // The loop below reads this forwarder's finished flag, so the same object is handed to
        // ConnectTask.
        final EventForwarder task = new EventForwarder(this);
        handler.post(new ConnectTask(this, task, version));
        // Both conditions must hold: the helper exists and the task has reported finished; either
        // alone keeps the loop spinning.
        while (audioHelper == null || !task.finished) {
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
     * Blocks, polling every 10 ms, until the posted task has created wisePadController. The same
     * rule applies as for startEmvSwipeAndWait: calling this on the handler's thread would never
     * return.
     */
    protected final void waitForWisePad() {
        // The loop below ends only when the posted task assigns the static wisePadController;
        // nothing else here sets it.
        handler.post(new InitControllerTask(this));
        while(wisePadController == null){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected final Context getContext() {
        return context;
    }

    protected final void startSerial(InputStream inputStream, OutputStream outputStream) {
        // startMode's argument slots, in order: mode, Bluetooth socket, GATT, characteristic,
        // DeviceConfig, a boolean, write lock, audio params, input stream, output stream. Serial
        // uses only the two streams.
        deviceHandler.startMode(DeviceMode.SERIAL, null, null, null, null, false, null, null, inputStream, outputStream);
    }

    protected final void startBluetooth2(BluetoothSocket socket, boolean isDevice) {
        // Only the socket slot is filled; the isDevice argument is not passed on.
        deviceHandler.startMode(DeviceMode.BLUETOOTH_2, socket, null, null, null, false, null, null, null, null);
    }

    protected final void startBluetooth4Command(BluetoothGatt gatt, BluetoothGattCharacteristic bbpos_characteristic, DeviceConfig config, boolean isDevice, Object writeLock) {
        // Fills the GATT, characteristic, DeviceConfig and write-lock slots; the socket and stream
        // slots stay null.
        deviceHandler.startMode(DeviceMode.BLUETOOTH_4, null, gatt, bbpos_characteristic, config, false, writeLock, null, null, null);
    }

    protected final void onDevicesFound(List<BluetoothDevice> foundDevices){
        // The found list is handed to a ListHoldTask, which runs on the handler's thread.
        handler.post(new ListHoldTask(this, foundDevices));
    }

    /**
     * waitingForDevice is cleared right away on the calling thread; the listener hears of the link
     * later on the handler.
     */
    protected final void onBTv2Connected() {
        deviceHandler.waitingForDevice = false;
        handler.post(() -> listener.onBTv2Connected());
    }

    /**
     * Stop Bluetooth 2.0 connection
     */
    protected final void stopBluetooth2() {
        try {
            // Any Throwable from internalFunction1 is swallowed, so the teardown below runs even
            // if that call fails.
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch (Throwable t) {

        }
        if (wisePadController != null) {
            // Only a WisePad link in Bluetooth 2.0 mode is stopped and cleared; one in another
            // mode keeps routing commands.
            if (wisePadController.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_2) {
                wisePadController.stopBTv2();
                wisePadController = null;
            }
        }
        // onDisconnected is posted whether or not a WisePad link existed.
        handler.post(() -> listener.onDisconnected());
    }

    protected final void onBTv4Connected() {
        // Clears waitingForDevice on the calling thread before the callback is queued, as
        // onBTv2Connected does.
        deviceHandler.waitingForDevice = false;
        handler.post(() -> listener.onBTv4Connected());
    }

    /**
     * Stop Bluetooth 4.0 connection
     */
    protected final void stopBluetooth4() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch (Throwable t) {

        }
        if (wisePadController != null) {
            // Only a Bluetooth 4.0 WisePad link is disconnected and cleared here.
            if (wisePadController.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_4) {
                wisePadController.disconnectBTv4();
                wisePadController = null;
            }
        }
        // Unlike stopBluetooth2, this posts a NoopDispatchTask instead of calling onDisconnected
        // directly.
        handler.post(new NoopDispatchTask(this));
    }

    protected final void onAudioReady() {
        // The ready signals for audio, serial and check-card mode are handed to small task objects
        // posted to the handler.
        handler.post(new SignalDoneTask(this));
    }

    protected final void onSerialReady() {
        handler.post(new SignalEndTask(this));
    }

    protected final void notifyCheckCardMode(CheckCardMode mode) {
        handler.post(new DeliverModeTask(this, mode));
    }

    protected final void onPosReady() {
        handler.post(() -> listener.f());
    }

    protected final void onPinEntryDone() {
        handler.post(() -> listener.onPinEntryDone());
    }

    protected final void onCardDataReady() {
        handler.post(() -> listener.g());
    }

    protected final void onRequestClearDisplay() {
        handler.post(() -> listener.onRequestClearDisplay());
    }

    protected final void onRequestDisplayText(ConnectionHandler displayText) {
        // The enum value names the text the reader wants shown; it is passed through unchanged.
        handler.post(() -> listener.onRequestDisplayText(displayText));
    }

    protected final void onRequestPrinterData(int index) {
        handler.post(() -> listener.onRequestPrinterData(index));
    }

    protected final void onRequestFinalConfirm() {
        handler.post(() -> listener.onRequestFinalConfirm());
    }

    protected final void onRequestOnlineProcess(String tlv) {
        // The TLV string goes to a DeliverStringTask on the handler's thread, not to a lambda.
        handler.post(new DeliverStringTask(this, tlv));
    }

    protected final void onRequestPinEntry(ReaderEvent pinEntryMode) {
        handler.post(() -> listener.onRequestPinEntry(pinEntryMode));
    }

    public final void onRequestPrinterData(int index, boolean done) {
        handler.post(() -> listener.onRequestPrinterData(index));
    }

    protected final void onRequestSelectApplication(List<String> result, boolean isEnabled) {
        handler.post(() -> listener.onRequestSelectApplication(result));
    }

    protected final void onRequestSetAmount() {
        handler.post(() -> listener.onRequestSetAmount());
    }

    protected final void onRequestTerminalTime() {
        handler.post(() -> listener.onRequestTerminalTime());
    }

    protected final void onRequestVerifyID(String result) {
        handler.post(() -> listener.onRequestVerifyID(result));
    }

    protected final void onReturnAmount(Hashtable<String, String> decodeData) {
        handler.post(() -> listener.onReturnAmount(decodeData));
    }

    protected final void onReturnAmountConfirmResult(boolean result) {
        handler.post(() -> listener.onReturnAmountConfirmResult(result));
    }

    protected final void onReturnApduResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        handler.post(() -> listener.onReturnApduResult(isSuccess, decodeData));
    }

    protected final void onReturnBatchData(String result) {
        handler.post(() -> listener.onReturnBatchData(result));
    }

    protected final void onReturnCancelCheckCardResult(boolean result) {
        handler.post(() -> listener.onReturnCancelCheckCardResult(result));
    }

    protected final void onReturnCAPKDetail(CardRecord record) {
        handler.post(() -> listener.onReturnCAPKDetail(record));
    }

    protected final void onReturnCAPKList(List<CardRecord> records) {
        // From here down, most results are wrapped in task objects that carry the arguments and
        // are posted to the handler. The listener therefore sees them in posting order on the
        // handler's thread.
        handler.post(new DeliverListTask(this, records));
    }

    protected final void notifyResponseText(String text) {
        handler.post(() -> listener.d(text));
    }

    protected final void onReturnCheckCardResult(CardEvent result, Hashtable<String, String> data) {
        // Both the CardEvent and its data table travel in one task so they arrive together.
        handler.post(new DeliverCardEventTask(this, result, data));
    }

    protected final void onReturnDeviceInfo(Hashtable<String, String> data) {
        handler.post(new DeliverTableTask(this, data));
    }

    protected final void onReturnDisableInputAmountResult(boolean flag) {
        handler.post(new DeliverFlagTask(this, flag));
    }

    protected final void onReturnEmvCardBalance(boolean isSuccess, String data) {
        handler.post(new DeliverFlagTextTask(this, isSuccess, data));
    }

    protected final void onReturnEmvCardDataResult(boolean isSuccess, String data) {
        handler.post(new DeliverFlagTextAltTask(this, isSuccess, data));
    }

    protected final void onReturnEmvCardNumber(String cardNumber) {
        handler.post(new DeliverTextTask(this, cardNumber));
    }

    protected final void onReturnEmvLoadLog(String[] log) {
        handler.post(new DeliverStringArrayTask(this, log));
    }

    protected final void notifyMessageText(String message) {
        handler.post(new DeliverMessageTask(this, message));
    }

    protected final void onReturnEmvReportList(Hashtable<String, String> data) {
        handler.post(new DeliverMapTask(this, data));
    }

    protected final void onReturnEmvTransactionLog(String[] result) {
        handler.post(new DeliverArrayTask(this, result));
    }

    protected final void onReturnEnableInputAmountResult(boolean result) {
        handler.post(new DeliverStatusTask(this, result));
    }

    protected final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> resultMap) {
        handler.post(new DeliverFlagMapTask(this, isSuccess, resultMap));
    }

    protected final void onReturnKsn(Hashtable<String, String> resultMap) {
        handler.post(new DeliverResultMapTask(this, resultMap));
    }

    protected final void onNoOp() {
        handler.post(new NoOpTask(this));
    }

    protected final void onReturnEncryptPinResult(Hashtable<String, String> data) {
        handler.post(new DeliverHeadersTask(this, data));
    }

    protected final void onReturnMagStripeCardNumber(CardEvent result, String cardInfo) {
        handler.post(new DeliverCardTextTask(this, result, cardInfo));
    }

    protected final void onReturnPhoneNumber(SecurityEvent result, String message) {
        handler.post(new DeliverTypedTextTask(this, result, message));
    }

    protected final void onReturnPinEntryResult(KeyEvent signal, Hashtable<String, String> responseMap) {
        handler.post(new DeliverTypedMapTask(this, signal, responseMap));
    }

    protected final void onReturnUpdateCAPKResult(boolean isEnabled) {
        handler.post(new DeliverEnabledTask(this, isEnabled));
    }

    protected final void notifyStateMap(boolean isSuccess, Hashtable<String, String> result) {
        // notifyStateMap and the result methods below follow the same pattern: capture the
        // arguments, post, return at once.
        handler.post(new DeliverStateMapTask(this, isSuccess, result));
    }

    protected final void onReturnPrinterResult(TerminalState result) {
        handler.post(new StateHoldTask(this, result));
    }

    protected final void onReturnReadTerminalSettingResult(OptionType optionType, String errorMessage) {
        handler.post(new EventHoldTask(this, optionType, errorMessage));
    }

    protected final void onReturnReversalData(String result) {
        handler.post(new DeliverUpdateTask(this, result));
    }

    protected final void onReturnTransactionResult(TransactionEvent transactionResult) {
        handler.post(new DeliverResultTask(this, transactionResult));
    }

    protected final void onReturnPowerOffIccResult(boolean isStopped) {
        handler.post(new DeliverStopTask(this, isStopped));
    }

    protected final void onReturnUpdateTerminalSettingResult(OptionType optionType) {
        handler.post(new EventNoopTask(this, optionType));
    }

    protected final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> map) {
        handler.post(new DeliverInfoMapTask(this, map));
    }

    protected final void onReturnViposExchangeApduResult(String apduResult) {
        handler.post(() -> listener.onReturnViposExchangeApduResult(apduResult));
    }

    protected final void onPrinterOperationEnd() {
        handler.post(() -> listener.onPrinterOperationEnd());
    }

    protected final void onBatteryLow(BatteryEvent statusCode) {
        handler.post(() -> listener.onBatteryLow(statusCode));
    }

    protected final void onNoAudioDeviceDetected() {
        handler.post(() -> listener.onAudioDeviceNotFound());
    }

    protected final void resetStateFlags() {
        // Both flags are cleared on the calling thread before onDevicePlugged is queued, so a new
        // operation can start immediately.
        deviceHandler.cancelled = false;
        deviceHandler.waitingForDevice = false;
        handler.post(() -> listener.onDevicePlugged());

    }

    /**
     * Releases the audio helper and restarts Audio Mode when it is the current mode
     */
    protected final void stopAudio() {
        try {
            // As in the Bluetooth stops, a failure in internalFunction1 is ignored so the audio
            // teardown still happens.
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch (Throwable t) {

        }
        // Cleared before the helper check, so it is reset even when no audio helper exists.
        deviceHandler.cancelled = false;
        if (audioHelper != null) {
            audioHelper.stopAudio();
            audioHelper.deleteEmvSwipeController();
            audioHelper = null;
            // Audio mode is restarted only when a helper was running and the mode is still AUDIO.
            // releaseMode must come first, because startAudio does nothing unless the mode is
            // NONE.
            if (getCurrentMode() == DeviceMode.AUDIO) {
                deviceHandler.releaseMode(DeviceMode.AUDIO);
                startAudio();
            }
        }
        // onDisconnected is posted in every case, including when no helper existed.
        handler.post(() -> listener.onDisconnected());
    }

    protected final void notifyError(ErrorCode result) {
        // Ten codes trigger internalFunction1 first: UNKNOWN, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT,
        // TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR, FIRMWARE_NOT_SUPPORTED and
        // WAITING_FOR_DEVICE. Mode and start failures such as FAIL_TO_START_AUDIO skip it.
        if (result == ErrorCode.CMD_NOT_AVAILABLE || result == ErrorCode.CMD_NOT_SUPPORT || result == ErrorCode.COMM_ERROR || result == ErrorCode.CRC_ERROR
                || result == ErrorCode.DEVICE_BUSY || result == ErrorCode.FIRMWARE_NOT_SUPPORTED || result == ErrorCode.INPUT_INVALID
                || result == ErrorCode.TIMEOUT || result == ErrorCode.WAITING_FOR_DEVICE || result == ErrorCode.UNKNOWN) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
            } catch (Throwable t) {

            }
        }
        // cancelled is reset for every code before the error is queued, so the next command is not
        // treated as cancelled.
        deviceHandler.cancelled = false;
        handler.post(() -> listener.onError(result));
    }

    protected final void onSerialDisconnected() {
        handler.post(() -> listener.onSerialDisconnected());
    }

    protected final void notifyInfoString(String result) {
        handler.post(() -> listener.onDebugMessage(result));
    }



    public final void checkCard() {
        // Typical routing: with a WisePad link this command has no equivalent, so the caller gets
        // CMD_NOT_SUPPORT through onError instead of an exception.
        if (wisePadController != null) {
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        // The release check comes after the WisePad branch, so the WisePad path still runs on a
        // released controller while wisePadController is set.
        checkNotReleased();
        deviceHandler.checkCard();
    }

    /**
     * Cancel Check Card
     */
    public final void cancelCheckCard() {
        if (wisePadController != null) {
            // Cancel requests with a WisePad equivalent are forwarded as-is and skip deviceHandler
            // entirely.
            wisePadController.cancelCheckCard();
            return;
        }
        checkNotReleased();
        deviceHandler.cancelCheckCard();
    }

    /**
     * Cancel Get Phone Number
     */
    public final void cancelGetPhoneNumber() {
        if (wisePadController != null) {
            wisePadController.cancelGetPhoneNumber();
            return;
        }
        checkNotReleased();
        deviceHandler.cancelGetPhoneNumber();
    }

    public final void getSerialNumber() {
        if (wisePadController != null) {
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.getSerialNumber();
    }

    /**
     * Cancel Select Application
     */
    public final void cancelSelectApplication() {
        if (wisePadController != null) {
            wisePadController.cancelSelectApplication();
            return;
        }
        checkNotReleased();
        deviceHandler.cancelSelectApplication();
    }

    /**
     * Cancel Set Amount
     */
    public final void cancelSetAmount() {
        if (wisePadController != null) {
            wisePadController.cancelSetAmount();
            return;
        }
        checkNotReleased();
        deviceHandler.cancelSetAmount();
    }

    /**
     * Start Check Card
     *
     * @param config <li>Hashtable</li>
     *               <li>Key   : "checkCardMode" : value CheckCardMode</li>
     */
    public final void startCheckCard(Hashtable<String, Object> config) {
        if (wisePadController != null) {
            // A null config throws NullPointerException here. A missing key or a value of another
            // type falls to INPUT_INVALID.
            Object o = config.get("checkCardMode");
            if (o instanceof CheckCardMode) {
                CheckCardMode mode = (CheckCardMode) o;
                // The ordinal is looked up in a switch map and the value picks the mode: 1 SWIPE,
                // 2 INSERT, 3 TAP, 4 SWIPE_OR_INSERT, anything else null. For example, INSERT maps
                // through the table value 2 to WisePadController.CheckCardMode.INSERT.
                WisePadController.CheckCardMode checkCardMode = mode == null ? null : EnumSwitchMaps.getCheckCardModeMap()[mode.ordinal()] != 1 ? EnumSwitchMaps.getCheckCardModeMap()[mode.ordinal()] != 2 ? EnumSwitchMaps.getCheckCardModeMap()[mode.ordinal()] != 3 ? EnumSwitchMaps.getCheckCardModeMap()[mode.ordinal()] != 4 ? null : WisePadController.CheckCardMode.SWIPE_OR_INSERT : WisePadController.CheckCardMode.TAP : WisePadController.CheckCardMode.INSERT : WisePadController.CheckCardMode.SWIPE;
                // The caller's table is changed in place and now holds the WisePad enum under the
                // same key.
                config.put("checkCardMode", checkCardMode);
                wisePadController.checkCard(config);
            } else {
                notifyError(ErrorCode.INPUT_INVALID);
            }
            return;
        }
        checkNotReleased();
        deviceHandler.startCheckCard(config);
    }

    /**
     * Parse the given string into a Hashtable
     *
     * @param tlvString string to parse
     * @return Hashtable
     */
    public static Hashtable<String, String> parseTable(String tlvString) {
        // Static and free of instance state, so it works before construction and after release
        // alike.
        return PosListener.parseTable(tlvString);
    }

    /**
     * Disable Amount Input
     */
    public final void disableInputAmount() {
        if (wisePadController != null) {
            wisePadController.disableInputAmount();
            return;
        }
        checkNotReleased();
        deviceHandler.disableInputAmount();
    }

    /**
     * Enable Amount Input
     *
     * @param config <li>Hashtable</li>
     *               <li>Key   : "currencyCharacters" : value CurrencyCharacter[]</li>
     */
    public final void enableInputAmount(Hashtable<String, Object> config) {
        if (wisePadController != null) {
            // Requires a CurrencyCharacter array; any other type or a missing key reports
            // INPUT_INVALID.
            Object o = config.get("currencyCharacters");
            if (o instanceof CurrencyCharacter[]) {
                CurrencyCharacter[] currencyCharacters = (CurrencyCharacter[]) o;
                // Replaces the array in the caller's table with the converted WisePad array before
                // forwarding.
                config.put("currencyCharacters", EnumSwitchMaps.convertCurrencyCharacters(currencyCharacters));
                wisePadController.enableInputAmount(config);
            } else {
                notifyError(ErrorCode.INPUT_INVALID);
            }
            return;
        }
        checkNotReleased();
        deviceHandler.enableInputAmount(config);
    }

    /**
     * Encrypt Data
     *
     * <li>Hashtable</li>
     * <li>Key   : "data" : value String</li>
     */
    public final void encryptData(Hashtable<String, Object> config) {
        if (wisePadController != null) {
            try {
                // A missing "data" key reports INPUT_INVALID. A non-String value throws
                // ClassCastException, which is caught and reported the same way.
                if (config.containsKey("data")) {
                    wisePadController.encryptData((String) config.get("data"));
                    return;
                }
            } catch (Exception e) {
            }
            notifyError(ErrorCode.INPUT_INVALID);
            return;
        }
        checkNotReleased();
        deviceHandler.encryptData(config);
    }

    /**
     * Get Device Info
     */
    public final void getDeviceInfo() {
        if (wisePadController != null) {
            wisePadController.getDeviceInfo();
            return;
        }
        checkNotReleased();
        deviceHandler.getDeviceInfo();
    }

    /**
     * Update Device Settings
     *
     * @param config <li>Hashtable</li>
     */
    public final void updateDeviceSettings(Hashtable<String, Object> config) {
        if (wisePadController != null) {
            // Device settings, options, parameters and operation cancel have no WisePad form and
            // always report CMD_NOT_SUPPORT on that path.
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.updateDeviceSettings(config);
    }

    /**
     * Get EMV Card Data
     */
    public final void getEmvCardData() {
        if (wisePadController != null) {
            wisePadController.getEmvCardData();
            return;
        }
        checkNotReleased();
        deviceHandler.getEmvCardData();
    }

    /**
     * Get EMV Card Number
     */
    public final void getEmvCardNumber() {
        if (wisePadController != null) {
            wisePadController.getEmvCardNumber();
            return;
        }
        checkNotReleased();
        deviceHandler.getEmvCardNumber();
    }

    /**
     * Set Device Option
     *
     * @param config <li>Hashtable</li>
     */
    public final void setDeviceOption(Hashtable<String, Object> config) {
        if (wisePadController != null) {
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.setDeviceOption(config);
    }

    /**
     * Set Device Parameter
     *
     * @param config <li>Hashtable</li>
     */
    public final void setDeviceParam(Hashtable<String, Object> config) {
        if (wisePadController != null) {
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.setDeviceParam(config);
    }

    /**
     * Cancel Operation
     */
    public final void cancelOperation() {
        if (wisePadController != null) {
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.cancelOperation();
    }

    /**
     * init Device
     */
    public final void initDevice() {
        // There is no WisePad branch; initialisation always goes to deviceHandler and is also
        // called at the end of the constructor.
        checkNotReleased();
        deviceHandler.initDevice();
    }

    /**
     * Select Application
     *
     * @param index index of the application to use
     */
    public final void selectApplication(int index) {
        if (wisePadController != null) {
            // The index is forwarded unchanged; no range check is made here.
            wisePadController.selectApplication(index);
            return;
        }
        checkNotReleased();
        deviceHandler.selectApplication(index);
    }

    /**
     * Send Final Confirm Result
     *
     * @param confirmFlag confirmation result
     */
    public final void sendFinalConfirmResult(boolean confirmFlag) {
        if (wisePadController != null) {
            wisePadController.sendFinalConfirmResult(confirmFlag);
            return;
        }
        checkNotReleased();
        deviceHandler.sendFinalConfirmResult(confirmFlag);
    }

    /**
     * Send Online Process Result
     *
     * @param result online process result
     */
    public final void sendOnlineProcessResult(String result) {
        if (wisePadController != null) {
            wisePadController.sendOnlineProcessResult(result);
            return;
        }
        checkNotReleased();
        deviceHandler.sendOnlineProcessResult(result);
    }

    /**
     * Send Command to device
     *
     * @param string (The command to be sent to the device)
     */
    public final void sendCommandString(String string) {
        if (wisePadController != null) {
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.sendCommandString(string);
    }

    /**
     * Send Terminal Time
     *
     * @param terminalTime Terminal time
     */
    public final void sendTerminalTime(String terminalTime) {
        if (wisePadController != null) {
            wisePadController.sendTerminalTime(terminalTime);
            return;
        }
        checkNotReleased();
        deviceHandler.sendTerminalTime(terminalTime);
    }

    /**
     * Send Verify ID Result
     */
    public final void sendVerifyIDResult(boolean result) {
        if (wisePadController != null) {
            wisePadController.sendVerifyIDResult(result);
            return;
        }
        checkNotReleased();
        deviceHandler.sendVerifyIDResult(result);
    }

    /**
     * set Amount
     *
     * @param data <li>Hashtable</li>
     *             <li>Key   : "amount"</li>
     *             <li>Key   : "cashbackAmount"</li>
     *             <li>Key   : "currencyCode" : value String</li>
     *             <li>Key   : "transactionType" : value TransactionType</li>
     *             <li>Key   : "currencyCharacters" : value CurrencyCharacter[]</li>
     */
    public final boolean setAmount(Hashtable<String, Object> data) {
        if (wisePadController != null) {
            WisePadController.TransactionType transactionType;
            WisePadController.CurrencyCharacter[] currencyCharacters;

            String amount;
            String cashbackAmount;
            String currencyCode;
            TransactionType type;
            try {
                // String concatenation turns any value into text: an Integer 1500 becomes "1500",
                // and a missing key becomes the four letters "null" rather than failing.
                amount = data.get("amount") + "";
                cashbackAmount = data.get("cashbackAmount") + "";
                // A currency code of another type, or a transactionType that is not this enum,
                // throws ClassCastException and ends in INPUT_INVALID with a false return.
                currencyCode = (String) data.get("currencyCode");
                type = (TransactionType) data.get("transactionType");
                // Switch-map values pick the WisePad type: 1 GOODS, 2 SERVICES, 3 CASHBACK, 4
                // INQUIRY, 5 TRANSFER, 6 PAYMENT, 7 REFUND, others null. A null type gives null
                // directly.
                transactionType = type == null ? null : EnumSwitchMaps.getTransactionTypeMap()[type.ordinal()] != 1 ? EnumSwitchMaps.getTransactionTypeMap()[type
                        .ordinal()] != 2 ? EnumSwitchMaps.getTransactionTypeMap()[type.ordinal()] != 3 ? EnumSwitchMaps.getTransactionTypeMap()[type.ordinal()] != 4 ? EnumSwitchMaps.getTransactionTypeMap()[type
                        .ordinal()] != 5 ? EnumSwitchMaps.getTransactionTypeMap()[type.ordinal()] != 6 ? EnumSwitchMaps.getTransactionTypeMap()[type.ordinal()] != 7 ? null
                        : WisePadController.TransactionType.REFUND : WisePadController.TransactionType.PAYMENT : WisePadController.TransactionType.TRANSFER : WisePadController.TransactionType.INQUIRY
                        : WisePadController.TransactionType.CASHBACK : WisePadController.TransactionType.SERVICES : WisePadController.TransactionType.GOODS;
                // Any exception while converting the currency characters is also caught below and
                // reported as INPUT_INVALID.
                currencyCharacters = EnumSwitchMaps.convertCurrencyCharacters((CurrencyCharacter[]) data.get("currencyCharacters"));
            } catch (Exception e) {
                // Unlike the void commands, this one also tells the caller directly by returning
                // false.
                notifyError(ErrorCode.INPUT_INVALID);
                return false;
            }
            // The caller's table is left unchanged on this path. The return value is whatever
            // WisePad setAmount reports.
            return wisePadController.setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
        }
        checkNotReleased();
        // On the reader path the boolean comes from deviceHandler.setAmount.
        return deviceHandler.setAmount(data);
    }

    /**
     * Send data string
     *
     * @param data
     */
    public final void sendDataString(String data) {
        // There is no WisePad branch; the string always goes to deviceHandler's setDataString.
        checkNotReleased();
        deviceHandler.setDataString(data);
    }

    /**
     * Start EMV Flow
     *
     * @param startConfig <li>Hashtable</li>
     *                    <li>Key   : "emvOption" : value EmvOption</li>
     */
    public final void startEmv(Hashtable<String, Object> startConfig) {
        if (wisePadController != null) {
            // Same pattern as startCheckCard: a missing key or wrong type reports INPUT_INVALID,
            // and the table is updated in place before forwarding.
            Object o = startConfig.get("emvOption");
            if (o instanceof EmvOption) {
                EmvOption option = (EmvOption) o;
                // Switch-map value 1 gives START, 2 gives START_WITH_FORCE_ONLINE, and any other
                // value gives null.
                WisePadController.EmvOption emvOption = option == null ? null : EnumSwitchMaps.getEmvOptionMap()[option.ordinal()] != 1 ? EnumSwitchMaps.getEmvOptionMap()[option
                        .ordinal()] != 2 ? null : WisePadController.EmvOption.START_WITH_FORCE_ONLINE : WisePadController.EmvOption.START;
                startConfig.put("emvOption", emvOption);
                wisePadController.startEmv(startConfig);
            } else {
                notifyError(ErrorCode.INPUT_INVALID);
            }
            return;
        }
        checkNotReleased();
        deviceHandler.startEmv(startConfig);
    }

    /**
     * Start Get Phone Number
     */
    public final void startGetPhoneNumber() {
        if (wisePadController != null) {
            wisePadController.startGetPhoneNumber();
            return;
        }
        checkNotReleased();
        deviceHandler.startGetPhoneNumber();
    }

    /**
     * Start PIN Entry
     *
     * @param startConfig <li>Hashtable</li>
     */
    public final void startPinEntry(Hashtable<String, Object> startConfig) {
        if (wisePadController != null) {
            // The PIN entry table is forwarded as given, with no key conversion, unlike
            // startCheckCard and startEmv.
            wisePadController.startPinEntry(startConfig);
            return;
        }
        checkNotReleased();
        deviceHandler.startPinEntry(startConfig);
    }

    /**
     * Set Indexed Arrays
     *
     * @param dataMap <li>Hashtable</li>
     */
    public final void setIndexedArrays(Hashtable<Integer, String[]> dataMap) {
        if (wisePadController != null) {
            // Indexed arrays and raw card commands exist only on the reader path; WisePad callers
            // get CMD_NOT_SUPPORT.
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.setIndexedArrays(dataMap);
    }

    /**
     * Send Card Command
     */
    public final void sendCardCommand(String commandString) {
        if (wisePadController != null) {
            notifyError(ErrorCode.CMD_NOT_SUPPORT);
            return;
        }
        checkNotReleased();
        deviceHandler.sendCardCommand(commandString);
    }

    /**
     * Start Audio Mode with default audio parameters (only used in Audio Mode)
     */
    public final void startAudio() {
        checkNotReleased();
        // Only NONE starts audio mode. Calling this while already in AUDIO does nothing, and any
        // other mode reports INVALID_FUNCTION_IN_CURRENT_MODE.
        if (deviceHandler.getCurrentMode() == DeviceMode.NONE) {
            try {
                deviceHandler.startMode(DeviceMode.AUDIO, null, null, null, null, false, null, null, null, null);
                // If the headset receiver is not ready, the mode stays started but the volume is
                // left alone.
                if (!isConnectionReady()) {
                    return;
                }
                // The stream is raised only after the mode is running and the jack is ready.
                applyVolumeLevel();
            } catch (Exception e) {
                // Any exception from startMode or the volume change is reported as
                // FAIL_TO_START_AUDIO.
                notifyError(ErrorCode.FAIL_TO_START_AUDIO);
            }
        } else if (deviceHandler.getCurrentMode() != DeviceMode.AUDIO) {
            notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /**
     * Start Audio Mode with audio parameters (only used in Audio Mode)
     *
     * @param params <li>Hashtable - Audio parameters</li>
     */
    public final void startAudioWithParams(Hashtable<String, String> params) {
        checkNotReleased();
        if (deviceHandler.getCurrentMode() == DeviceMode.NONE) {
            try {
                // The params table goes in startMode's eighth slot. Unlike startAudio, this path
                // neither checks readiness nor sets the volume.
                deviceHandler.startMode(DeviceMode.AUDIO, null, null, null, null, false,
                        null, params, null, null);
            } catch (Exception e) {
                notifyError(ErrorCode.FAIL_TO_START_AUDIO);
            }
        } else if (deviceHandler.getCurrentMode() != DeviceMode.AUDIO) {
            notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /**
     * Stop Audio Mode (only used in Audio Mode)
     */
    public final void stopAudioMode() {
        checkNotReleased();
        // In AUDIO the helper is torn down and the mode released, with no restart and no
        // onDisconnected. This is unlike stopAudio.
        if (deviceHandler.getCurrentMode() == DeviceMode.AUDIO) {
            if (audioHelper != null) {
                audioHelper.stopAudio();
                audioHelper.deleteEmvSwipeController();
                audioHelper = null;
            }
            deviceHandler.releaseMode(DeviceMode.AUDIO);
        } else if (deviceHandler.getCurrentMode() == DeviceMode.NONE) {
            notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /* BluetoothManager */

    /**
     * Start Bluetooth 2.0 connection (only used in Bluetooth 2.0 Mode)
     *
     * @param device device to connect
     * @param socket socket of the connection
     */
    public final void connectBluetooth2(BluetoothDevice device, BluetoothSocket socket) {
        checkNotReleased();
        // Connecting is allowed only from NONE; an active mode of any kind reports
        // INVALID_FUNCTION_IN_CURRENT_MODE.
        if (deviceHandler.getCurrentMode() == DeviceMode.NONE) {
            bluetoothManager.connectBluetooth2(device, socket);
        } else {
            notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /**
     * Stop Bluetooth 2.0 connection (only used in Bluetooth 2.0 Mode)
     */
    public final void disconnectBluetooth2() {
        checkNotReleased();
        // There is no mode check: the manager is stopped and BLUETOOTH_2 released whatever mode is
        // current.
        bluetoothManager.stopBluetooth2();
        deviceHandler.releaseMode(DeviceMode.BLUETOOTH_2);
    }

    /**
     * Api to Start Bluetooth 4.0 connection (only used in Bluetooth 4.0 Mode)
     *
     * @param gatt              instance of BluetoothGatt
     * @param characteristic    instance of BluetoothGattCharacteristic
     * @param deviceConfig      instance of DeviceConfig
     * @param writeLock         the object the app notifies when a characteristic write completes
     */
    public final void connectBluetooth4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, DeviceConfig deviceConfig, Object writeLock) {
        checkNotReleased();
        if (deviceHandler.getCurrentMode() == DeviceMode.NONE) {
            // Hands the GATT objects and the write lock to BluetoothManager, which takes over the
            // link setup.
            bluetoothManager.connectBluetooth4(gatt, characteristic, deviceConfig, writeLock);
        } else {
            notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    public final void disconnectBluetooth4Api() {
        // Bluetooth 4.0 counterpart of disconnectBluetooth2, likewise releasing the mode without
        // checking it first.
        checkNotReleased();
        bluetoothManager.stopBluetooth4();
        deviceHandler.releaseMode(DeviceMode.BLUETOOTH_4);
    }

    /**
     * Start SerialPort Mode (only used in SerialPort Mode)
     */
    public final void startSerialMode() {
        checkNotReleased();

        // Libraries are checked before the mode test, so a library failure reports
        // FAIL_TO_START_SERIAL even when another mode is active.
        InitResult result = loadNativeLibraries();
        if (result != InitResult.OK) {
            notifyError(ErrorCode.FAIL_TO_START_SERIAL);
            return;
        }

        if (deviceHandler.getCurrentMode() == DeviceMode.NONE) {
            try {
                // loadNativeLibraries already creates both drivers when they are null, so these
                // checks find them set after an OK result.
                if (serialPort == null) {
                    serialListener = new SerialListener(this);
                    serialPort = new SerialPortDriver(context, serialListener);
                }
                if (posPort == null) {
                    posListener = new PosListener(this);
                    posPort = new PosDriver(context, posListener);
                }

                // The manager starts first, then the serial driver, then the POS driver. The POS
                // driver runs reader, polling, command and heartbeat in that sequence.
                serialManager.start();

                serialPort.start();

                posPort.start();
                posPort.startReader();
                posPort.startPolling();
                posPort.startCommand();
                posPort.startHeartbeat();

            } catch (Exception e) {
                notifyError(ErrorCode.FAIL_TO_START_SERIAL);
            }
        } else {
            notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
        }
    }

    /**
     * Stop SerialPort mode (only used in SerialPort Mode)
     */
    public final void stopSerialMode() {
        checkNotReleased();

        // The drivers are stopped only if the libraries load and both status checks pass. SERIAL
        // is released in either case.
        if (loadNativeLibraries() == InitResult.OK) {
            serialManager.stop();
            serialPort.stop();
            posPort.stop();
        }
        deviceHandler.releaseMode(DeviceMode.SERIAL);
    }

    /**
     * Loads both libraries, creates the drivers if needed and asks each for its status. The first
     * failing step decides the result.
     */
    private InitResult loadNativeLibraries() {
        try {
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError e) {
            // A missing serial_port library is reported before the pos library is tried.
            return InitResult.SERIAL_PORT_LIB_NOT_FOUND;
        }
        try {
            System.loadLibrary("pos");
        } catch (UnsatisfiedLinkError e) {
            return InitResult.POS_LIB_NOT_FOUND;
        }

        // The drivers are built here, after both libraries loaded, since their status checks below
        // need them.
        if (serialPort == null) {
            serialListener = new SerialListener(this);
            serialPort = new SerialPortDriver(context, serialListener);
        }
        if (posPort == null) {
            posListener = new PosListener(this);
            posPort = new PosDriver(context, posListener);
        }

        int serialStatus = serialPort.checkStatus();
        int posStatus = posPort.checkStatus();

        // Only a status of 1 from both drivers counts as OK. When both differ, the serial error
        // wins because it is tested first.
        if (serialStatus == 1 && posStatus == 1) {
            return InitResult.OK;
        } else if (serialStatus != 1) {
            return InitResult.SERIAL_PORT_LIB_ERROR;
        } else {
            return InitResult.POS_LIB_ERROR;
        }
    }

    /**
     * Get current connection mode
     *
     * @return current mode
     */
    public final DeviceMode getCurrentMode() {
        // Many methods call this repeatedly, so each call re-checks the released state.
        checkNotReleased();
        return deviceHandler.getCurrentMode();
    }

    /**
     * Inform the controller if headset has been plugged in or unplugged
     *
     * @param isPlugged boolean indicating if headset has been plugged in
     */
    public final void setHeadsetPlugged(boolean isPlugged) {
        checkNotReleased();
        // Only a change from the last reported value matters. Unplugging just records false;
        // plugging in triggers the steps below.
        if (headsetPlugged != isPlugged) {
            if (isPlugged) {
                // The receiver must be registered. Its connected flag then chooses between
                // resuming audio and stopping it.
                if (headsetReceiver.registered) {
                    if (headsetReceiver.connected) {
                        // In audio mode the volume is re-applied before resetStateFlags queues
                        // onDevicePlugged.
                        if (getCurrentMode() != null) {
                            if (getCurrentMode() == DeviceMode.AUDIO) {
                                applyVolumeLevel();
                            }
                        }
                        resetStateFlags();
                    } else {
                        // A plug event that the receiver does not see as connected tears down the
                        // audio helper and posts onDisconnected.
                        stopAudio();
                    }
                }
            }
        }
        // Recorded on every call, including when nothing above ran.
        headsetPlugged = isPlugged;
    }

    /**
     * Clean up resources, including unregistering broadcast receiver and
     * restoring volume to original level, etc
     */
    public final void releaseResources() {
        // A serial mode is stopped as stopSerialMode does, since that throws once released. This
        // method calls getCurrentMode, which checks the released state, so a second call throws
        // IllegalStateException.
        if (getCurrentMode() == DeviceMode.AUDIO
                || getCurrentMode() == DeviceMode.BLUETOOTH_2
                || getCurrentMode() == DeviceMode.BLUETOOTH_4) {
            deviceHandler.releaseMode(getCurrentMode());
        } else if (getCurrentMode() == DeviceMode.SERIAL) {
            stopSerialMode();
        }
        // Any exception from unregistering, such as a receiver that is not registered, is ignored
        // so the volume is still restored.
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Puts back the music level read in the constructor, whatever audio mode set meanwhile.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        // Must be last: the getCurrentMode and stopSerialMode calls above need checkNotReleased to
        // pass.
        headsetReceiver = null;
    }

    public final boolean isConnectionReady() {
        checkNotReleased();
        if (getCurrentMode() == DeviceMode.AUDIO) {
            // Audio readiness depends on the headset receiver. The three other link modes count as
            // ready once active, and NONE gives false.
            return HeadsetReceiver.isReady(headsetReceiver);
        } else if (getCurrentMode() == DeviceMode.BLUETOOTH_2) {
            return true;
        } else if (getCurrentMode() == DeviceMode.BLUETOOTH_4) {
            return true;
        } else if (getCurrentMode() == DeviceMode.SERIAL) {
            return true;
        }
        return false;
    }

    /**
     * The host's callbacks. Results and requests of the jobs reach it on the handler's thread.
     */
    public interface ControllerListener {
        void onBTv2Connected(); // Bluetooth 2.0 link up
        void onDisconnected(); // link down
        void onBTv4Connected(); // Bluetooth 4.0 link up
        void onSerialConnected(); // serial link up
        void onSerialDisconnected(); // serial link ended
        void onWaitingForCard(CheckCardMode mode); // waiting for a card
        void onReturnTransactionResult(TransactionEvent result); // transaction result
        void f(); // audio event DF3C
        void g(); // audio event DF3D
        void onPinEntryDone(); // PIN entry done
        void onRequestClearDisplay(); // request: clear display
        void onRequestPrinterData(int value); // request: printer data, by index
        void onRequestDisplayText(ConnectionHandler displayText); // request: display text
        void onRequestFinalConfirm(); // request: final confirm
        void onRequestOnlineProcess(String tlv); // request: online process
        void onRequestPinEntry(ReaderEvent source); // request: PIN entry, with its source
        void onRequestSelectApplication(List<String> applications); // request: select application
        void onRequestSetAmount(); // request: set amount
        void onRequestTerminalTime(); // request: terminal time
        void onRequestVerifyID(String data); // request: verify ID
        void onReturnAmount(Hashtable<String, String> amount); // amount entered on the pad
        void onReturnAmountConfirmResult(boolean confirmed); // amount confirmation
        void onReturnApduResult(boolean success, Hashtable<String, String> data); // APDU result: "apdu", "apduLength"
        void onReturnBatchData(String batchData); // batch data
        void onReturnCancelCheckCardResult(boolean result); // cancel check card result
        void onReturnCAPKDetail(CardRecord record);
        void onReturnCAPKList(List<CardRecord> records);
        void d(String text);
        void onReturnCheckCardResult(CardEvent result, Hashtable<String, String> data); // check card result
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo); // device info
        void onReturnDisableInputAmountResult(boolean result); // disable input amount result
        void onReturnEmvCardBalance(boolean success, String data); // EMV card balance
        void onReturnEmvCardDataResult(boolean success, String data); // EMV card data
        void onReturnEmvCardNumber(String cardNumber); // EMV card number
        void onReturnEmvLoadLog(String[] log); // EMV load log
        void f(String text);
        void onReturnEmvReportList(Hashtable<String, String> data);
        void onReturnEmvTransactionLog(String[] log); // EMV transaction log
        void onReturnEnableInputAmountResult(boolean result); // enable input amount result
        void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data); // encrypt data result
        void onReturnKsn(Hashtable<String, String> data);
        void onReturnEncryptPinResult(Hashtable<String, String> data);
        void onReturnMagStripeCardNumber(CardEvent result, String cardNumber); // mag stripe card number
        void onReturnPhoneNumber(SecurityEvent result, String phoneNumber); // phone number entry result
        void onReturnPinEntryResult(KeyEvent result, Hashtable<String, String> data); // PIN entry result
        void onReturnUpdateCAPKResult(boolean flag);
        void c(boolean success, Hashtable<String, String> data);
        void onReturnReversalData(String reversalData); // reversal data
        void onReturnPowerOffIccResult(boolean flag);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> results); // batch APDU results
        void onReturnViposExchangeApduResult(String apduResult); // APDU result
        void onBatteryLow(BatteryEvent level); // battery low
        void onPrinterOperationEnd(); // printing ended
        void onAudioDeviceNotFound(); // no audio device
        void onDevicePlugged(); // audio reader plugged in
        void onError(ErrorCode error); // error
        void onDebugMessage(String message); // debug text
    }

    /**
     * NONE is the only mode from which the start and connect methods proceed.
     */
    public enum DeviceMode { NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL }

    /**
     * Reported to onError. notifyError runs the extra internalFunction1 step only for the ten
     * codes it lists.
     */
    public enum ErrorCode {
        UNKNOWN, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR,
        COMM_LINK_UNINITIALIZED, FIRMWARE_NOT_SUPPORTED, WAITING_FOR_DEVICE, VOLUME_WARNING_NOT_ACCEPTED, BTV4_NOT_SUPPORTED,
        INVALID_FUNCTION_IN_CURRENT_MODE, ILLEGAL_STATE, FAIL_TO_START_AUDIO, FAIL_TO_START_BTV2, FAIL_TO_START_SERIAL
    }

    /**
     * Translated to WisePadController.CheckCardMode through the switch map in startCheckCard.
     */
    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

    /** Card check results; the order is the protocol's (DF51). */
    public enum CardEvent { NO_CARD, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE }

    /**
     * Translated to WisePadController.TransactionType through the switch map in setAmount.
     */
    public enum TransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND }

    /** Transaction results; the order is the protocol's (DF52). */
    public enum TransactionEvent {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, ICC_CARD_REMOVED, NO_EMV_APPS, APPLICATION_BLOCKED,
        CONDITION_NOT_SATISFIED, NOT_ACCEPTED
    }

    /** The texts the reader asks the host to show; the order is the protocol's (DF53). */
    public enum ConnectionHandler {
        APPROVED, APPROVED_PLEASE_SIGN, AMOUNT, AMOUNT_OK_OR_NOT, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER,
        CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD,
        INSERT_OR_SWIPE_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY,
        MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD,
        PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN,
        TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
    }

    /**
     * Tells onRequestPinEntry where the PIN is to be entered.
     */
    public enum ReaderEvent { KEYPAD, PHONE }

    /**
     * Result type delivered with the phone number by onReturnPhoneNumber.
     */
    public enum SecurityEvent { ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_LENGTH }

    /**
     * Result type delivered with the response table by onReturnPinEntryResult.
     */
    public enum KeyEvent { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN }

    /**
     * Passed through to onBatteryLow unchanged.
     */
    public enum BatteryEvent { LOW, CRITICALLY_LOW }

    /** Result of a terminal setting update or read. */
    public enum OptionType { SUCCESS, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_FOUND, BOOTLOADER_NOT_SUPPORT, TAG_INCORRECT }

    /** Result of a print job on the reader's printer. */
    public enum TerminalState { SUCCESS, NO_PAPER, WRONG_CMD }

    /**
     * Arrays of these are converted for WisePad by EnumSwitchMaps.convertCurrencyCharacters in
     * enableInputAmount and setAmount.
     */
    public enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, SPACE, DOT, SLASH_AND_DOT, DOLLAR,
        EURO, POUND, YEN, YUAN, WON, RUPEE, RIYAL, RIYAL_2, DIRHAM
    }

    public enum EncryptionMethod { TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2 }

    public enum EncryptionKeySource {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY
    }

    public enum EncryptionKeyUsage { TEK, TAK, TPK }

    public enum EncryptionPaddingMethod { ZERO_PADDING, PKCS7 }

    /** Outcome of loading the serial port's native libraries. */
    enum InitResult { OK, SERIAL_PORT_LIB_NOT_FOUND, POS_LIB_NOT_FOUND, SERIAL_PORT_LIB_ERROR, POS_LIB_ERROR }
}
