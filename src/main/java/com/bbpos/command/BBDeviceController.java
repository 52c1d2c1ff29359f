/*
 * Acts as the public entry point for a card reader. It owns the Android-side resources: the
 * application context, a headset-plug receiver, a Handler bound to the constructing thread, and
 * the saved music volume. Most requests go to the static currentDevice controller when one is
 * attached, and to the AudioRouting dispatcher otherwise. Events raised by the transports come
 * back through the notify and on methods, and nearly all of them post a task to mainHandler, so
 * ReaderHandler callbacks run on the thread that built the controller. Several fields are static
 * and so are shared by every instance. After release() clears headsetReceiver, guarded calls throw
 * IllegalStateException.
 */
package com.bbpos.command;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bluetooth.CardEntryMode;
import com.bbpos.bluetooth.CurrencyCharacter;
import com.bbpos.bluetooth.StartMode;
import com.bbpos.bluetooth.TransactionType;
import com.bbpos.bluetooth.WisePadController;
import com.bbpos.emvswipe.EmvSwipeController;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Declared final, so subclasses cannot change its behaviour. Its protected members are reachable
 * only from this package and are the hooks the transport classes call.
 */
public final class BBDeviceController {
    /**
     * Every ReaderHandler callback is made on this object from inside a task posted to
     * mainHandler. It is set once in the constructor and never replaced.
     */
    ReaderHandler listener;
    protected Context applicationContext;
    /**
     * The four static serial objects are created lazily by whichever controller first reaches
     * startSerial or initNativeLibraries, with that controller passed to their constructors. Every
     * later controller in the process then reuses them, because the null checks skip creation.
     */
    private static StatusChecker serialPort;
    private static Config serialPortConfig;
    private static SerialConnection serialConnection;
    private static SerialDataHandler serialDataHandler;
    /**
     * While this is non-null, the public commands either forward to it or report CMD_NOT_SUPPORT.
     * It is static, waitForDeviceReady waits for it to appear, and the Bluetooth disconnect paths
     * set it back to null.
     */
    protected static WisePadController currentDevice;
    /**
     * Static. sendBytesBlocking waits for this to appear, notifyAmount records the amount only
     * while it is null, and stopAudio and onAudioUnplugged delete it and null it.
     */
    protected static EmvSwipeController emvSwipeController;
    private UsbController usbController;
    protected ConfigHolder bluetoothController;
    /**
     * Written by notifyAmount only while emvSwipeController is null, and reset to 0.0 by
     * startAmountEntry before auto configuration starts.
     */
    protected static double transactionAmount;
    AudioRouting dispatcher;
    private SerialLink serialController;
    private HeadsetReceiver headsetReceiver;
    /**
     * Music-stream volume read in the constructor and written back by release(), so the levels set
     * by adjustVolume are undone on release.
     */
    private int savedVolume;
    /**
     * Last plug state passed to setHeadsetInserted. It lets that method spot a change from false
     * to true.
     */
    boolean headsetInserted;
    protected CommandMode commandMode;
    /**
     * When true, the next notifyAction clears it and starts auto configuration on
     * emvSwipeController instead of posting the action event.
     */
    protected static boolean autoConfigPending;
    /**
     * Bound to the Looper of the thread that runs the constructor. The blocking waits below rely
     * on this thread staying free to run posted tasks while another thread waits.
     */
    Handler mainHandler;

    public BBDeviceController(Context context, ReaderHandler readerHandler) {
        savedVolume = 0;
        headsetInserted = false;
        commandMode = CommandMode.GENERAL;
        // A no-argument Handler needs a Looper on the current thread and throws without one, so
        // the controller must be built on a Looper thread such as the main thread.
        mainHandler = new Handler();
        // Keeping the application context rather than the passed context means an Activity given
        // here is not held. The headset receiver is registered on the same application context.
        applicationContext = context.getApplicationContext();
        listener = readerHandler;
        dispatcher = new AudioRouting(this);
        bluetoothController = new ConfigHolder(context, this);
        serialController = new SerialLink(this);
        usbController = new UsbController(context, this);
        // RuntimeFlags.owner is a single static slot, so building a second controller replaces the
        // first one here.
        RuntimeFlags.owner = this;
        AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        // Read before any volume change, so release() can restore the level the user had.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        IntentFilter audioIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // headsetReceiver must be assigned before initialize() runs. notReleased() inside
        // initialize() throws while it is still null.
        this.headsetReceiver = new HeadsetReceiver(this);
        applicationContext.registerReceiver(headsetReceiver, audioIntentFilter);
        initialize();
    }

    /**
     * headsetReceiver doubles as the released marker. It is set in the constructor and cleared
     * only by release(), so every guarded call made after release() throws.
     */
    private void notReleased() {
        if (headsetReceiver == null) {
            throw new IllegalStateException("BBDeviceController has been deleted already");
        }
    }

    /**
     * Sets the music stream to a target of maximum minus RuntimeFlags.volumeOffset, for example 15
     * - 2 = 13; on the model matched at the else branch the target is 0 instead. The last argument
     * of setStreamVolume is 0, so no flags, such as showing the volume UI, are passed.
     */
    final void adjustVolume() {
        AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        // On this model the stream is first forced to 0. Unless delayedVolumeAdjust is set, the
        // branch below then raises it to the normal target, so the final level is the target and
        // not 0.
        if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        if(RuntimeFlags.delayedVolumeAdjust) {
            // With delayedVolumeAdjust, the target is applied 300 ms later on mainHandler instead
            // of at once. The maximum and the offset are read when the task runs, so an offset
            // changed in the meantime is used.
            mainHandler.postDelayed(() -> audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - RuntimeFlags.volumeOffset, 0), 300);
        }else{
            if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                // The level is read back, and if the device did not take 0 the same call is
                // retried once as a task on mainHandler.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                    mainHandler.post(() -> audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0));
                }
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - RuntimeFlags.volumeOffset, 0);
                // Worked case: a maximum of 15 and an offset of 1 give 14. If the read-back
                // returns anything else, one more attempt is posted to mainHandler.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - RuntimeFlags.volumeOffset) {
                    mainHandler.post(() -> audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - RuntimeFlags.volumeOffset, 0));
                }
            }
        }
    }

    private void disconnectWisePad() {
        try {
            // The OTA controller is told first. Any Throwable from getInstance or from the call is
            // swallowed, so the disconnect handling always goes on.
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth 2.0 Disconnected");
        } catch (Throwable e) {
        }
        // The attached device is dropped only when WisePadController reports BLUETOOTH_2, so a
        // BLUETOOTH_4 device survives a classic Bluetooth disconnect.
        if (currentDevice != null && WisePadController.getCurrentMode() == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2) {
            currentDevice.disconnect();
            currentDevice = null;
        }
        // CheckTask is posted even when no device was attached or the mode did not match.
        mainHandler.post(new CheckTask(this));
    }

    private void disconnectWisePad4() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth Low Energy disconnected");
        } catch (Throwable e) {
        }
        // Mirrors the classic path, except that only a BLUETOOTH_4 device is dropped and
        // StopRunnable is posted afterwards.
        if (currentDevice != null && WisePadController.getCurrentMode() == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4) {
            currentDevice.disconnect();
            currentDevice = null;
        }
        mainHandler.post(new StopRunnable(this));
    }

    /**
     * Blocks the caller until InitEmvSwipeRunnable, run on mainHandler, has produced
     * emvSwipeController and the bridge reports devicePlugged. There is no time limit. Calling
     * this on mainHandler's own thread would stall for good, because the posted runnable cannot
     * run while that thread spins.
     */
    protected final void sendBytesBlocking(byte[] theBytes) {
        ControllerCallbackBridge callbackAdapter = new ControllerCallbackBridge(this);
        mainHandler.post(new InitEmvSwipeRunnable(this, callbackAdapter, theBytes));

        // Wait until the swipe controller exists and the callback reports the device.
        while (emvSwipeController == null || !callbackAdapter.devicePlugged) {
            try {
                // InterruptedException is printed and the loop keeps polling every 10 ms, so
                // interrupting the caller does not end the wait.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // A fixed 500 ms pause follows once both conditions hold, before control returns to
            // the caller.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    protected final void waitForDeviceReady() {
        // Posts ConnectBluetoothRunnable and then polls in 10 ms steps until currentDevice is
        // non-null. The same thread rule and the same lack of a time limit apply as in
        // sendBytesBlocking.
        mainHandler.post(new ConnectBluetoothRunnable(this));

        while (currentDevice == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    protected final Context getContext() {
        return applicationContext;
    }

    protected final void connectUsbStreams(PipedInputStream pipedInputStream, PipedOutputStream pipedOutputStream) {
        // Each connect helper hands startConnection one transport's objects and leaves every other
        // slot null. The slots, in order, are: type, socket, GATT, characteristic, transaction,
        // flag, extra object, table, the two plain streams, and the two piped streams.
        dispatcher.startConnection(ConnectionType.USB, (BluetoothSocket) null, (BluetoothGatt) null, (BluetoothGattCharacteristic) null, (Transaction) null, false, (Object) null, (Hashtable) null, (InputStream) null, (OutputStream) null, pipedInputStream, pipedOutputStream);
    }

    protected final void connectSerialStreams(InputStream inputStream, OutputStream outputStream) {
        dispatcher.startConnection(ConnectionType.SERIAL, (BluetoothSocket) null, (BluetoothGatt) null, (BluetoothGattCharacteristic) null, (Transaction) null, false, (Object) null, (Hashtable) null, inputStream, outputStream, (PipedInputStream) null, (PipedOutputStream) null);
    }

    protected final void connectBluetoothSocket(BluetoothSocket bluetoothSocket, boolean secure) {
        // The secure argument is not passed on; startConnection receives only the socket in its
        // slot.
        dispatcher.startConnection(ConnectionType.BLUETOOTH_2, bluetoothSocket, (BluetoothGatt) null, (BluetoothGattCharacteristic) null, (Transaction) null, false, (Object) null, (Hashtable) null, (InputStream) null, (OutputStream) null, (PipedInputStream) null, (PipedOutputStream) null);
    }

    protected final void connectBluetoothLeDevice(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, Transaction transaction, boolean autoConnect, Object theObject) {
        // autoConnect is not forwarded, and the flag slot receives false. The GATT,
        // characteristic, transaction and extra object are passed through as given.
        dispatcher.startConnection(ConnectionType.BLUETOOTH_4, (BluetoothSocket) null, bluetoothGatt, bluetoothGattCharacteristic, transaction, false, theObject, (Hashtable) null, (InputStream) null, (OutputStream) null, (PipedInputStream) null, (PipedOutputStream) null);
    }

    protected final void notifyListResult(List list) {
        // The notify and on methods from here down are called from the transport side. Each posts
        // to mainHandler, so listener calls happen on the constructing thread in the order they
        // were posted, even when the event was raised on a worker thread.
        mainHandler.post(new CommandListTask(this, list));
    }

    protected final void onBluetoothConnected(BluetoothDevice bluetoothDevice) {
        // btConnectPending is cleared on the calling thread before the post, so it is already
        // false by the time the listener hears of the connection.
        AudioRouting.btConnectPending = false;
        mainHandler.post(new BluetoothDeviceTask(this, bluetoothDevice));
    }

    protected final void onBluetoothDisconnected() {
        disconnectWisePad();
    }

    protected final void onBleConnected(BluetoothDevice bluetoothDevice) {
        // Same order as the classic connect: the pending flag is cleared first, then
        // ConnectDeviceRunnable is posted with the device.
        AudioRouting.btConnectPending = false;
        mainHandler.post(new ConnectDeviceRunnable(this, bluetoothDevice));
    }

    protected final void onBleDisconnected() {
        disconnectWisePad4();
    }

    protected final void notifyReaderIdle() {
        mainHandler.post(new ReleaseTask(this));
    }

    protected final void notifyReaderBusy() {
        mainHandler.post(new StartTask(this));
    }

    protected final void notifyPowerOff() {
        mainHandler.post(new HeadTask(this));
    }

    protected final void notifyCardRemoved() {
        mainHandler.post(new CancelTask(this));
    }

    protected final void notifyInputMode(CardInputMode cardInputMode) {
        // The lambda captures the mode and calls the listener directly, while most other notify
        // methods wrap the call in a named task class.
        mainHandler.post(() -> listener.onRequestCheckCardMode(cardInputMode));
    }

    protected final void notifyCardInserted() {
        mainHandler.post(new ResumeTask(this));
    }

    protected final void notifyCardSwiped() {
        // Swipe and tap notices carry an empty Hashtable as decode data, so the listener sees no
        // keys for these results.
        mainHandler.post(() -> listener.onReturnCheckCardResult(CardCheckResult.MCR, new Hashtable()));
    }

    protected final void notifyTapDetected() {
        mainHandler.post(() -> listener.onReturnCheckCardResult(CardCheckResult.TAP_CARD_DETECTED, new Hashtable()));
    }

    protected final void notifyPinRequested() {
        // Always reports KEYPAD as the source. notifyInputSource further down passes a
        // caller-chosen source to the same callback.
        mainHandler.post(() -> listener.onRequestPinEntry(InputSource.KEYPAD));
    }

    protected final void notifyPinTimeout() {
        mainHandler.post(new PauseTask(this));
    }

    protected final void notifyDisplayMessage(DisplayMessage displayMessage) {
        mainHandler.post(() -> listener.onRequestDisplayText(displayMessage));
    }

    protected final void notifyProgress(int progress) {
        mainHandler.post(() -> listener.onAutoConfigProgressUpdate(progress));
    }

    protected final void notifyFirmwareUpdated() {
        mainHandler.post(new UpdateTask(this));
    }

    protected final void notifyMessage(String text) {
        mainHandler.post(() -> listener.onRequestOnlineProcess(text));
    }

    protected final void notifyReset() {
        mainHandler.post(new ResetTask(this));
    }

    protected final void notifyInputSource(InputSource inputSource) {
        mainHandler.post(() -> listener.onRequestPinEntry(inputSource));
    }

    public final void notifyVolumeChange(int volume, boolean flag) {
        // The two values reach onPinDigitEntered as the submitted PIN length and the last-try
        // flag.
        mainHandler.post(() -> listener.onPinDigitEntered(volume, flag));
    }

    protected final void notifyListWithFlag(List list, boolean flag) {
        // The boolean is dropped; only the list reaches onRequestSelectApplication.
        mainHandler.post(() -> listener.onRequestSelectApplication(list));
    }

    protected final void notifyKeyPressed() {
        mainHandler.post(() -> listener.onRequestSetAmount());
    }

    protected final void notifyAmountRequested() {
        mainHandler.post(() -> listener.onRequestTerminalTime());
    }

    protected final void notifyDataString(String text) {
        mainHandler.post(() -> listener.onRequestVerifyId(text));
    }

    protected final void notifyResultTable(Hashtable table) {
        mainHandler.post(new HashtableRunner(this, table));
    }

    protected final void notifyBooleanState(boolean flag) {
        mainHandler.post(new ToggleFlagRunnable(this, flag));
    }

    protected final void notifyFlagAndTable(boolean flag, Hashtable table) {
        mainHandler.post(new ToggleFlagWithTableRunnable(this, flag, table));
    }

    protected final void notifyCardNumber(String text) {
        mainHandler.post(new SendTextRunnable(this, text));
    }

    protected final void notifyConnected(boolean flag) {
        mainHandler.post(new SetBooleanRunnable(this, flag));
    }

    protected final void notifyEmvEvent(CapkRecord capkRecord) {
        mainHandler.post(new SendCommandRunnable(this, capkRecord));
    }

    protected final void notifyDataList(List list) {
        mainHandler.post(new SendListRunnable(this, list));
    }

    protected final void notifyPinData(String text) {
        mainHandler.post(new SendTextAltRunnable(this, text));
    }

    protected final void notifyCardCheck(CardCheckResult result, Hashtable table) {
        mainHandler.post(new SendEventRunnable(this, result, table));
    }

    protected final void notifyTableResult(Hashtable table) {
        mainHandler.post(new SendTableRunnable(this, table));
    }

    protected final void notifyFlagResult(boolean flag) {
        mainHandler.post(new SetFlagRunnable(this, flag));
    }

    protected final void notifyFlagString(boolean flag, String text) {
        mainHandler.post(new SendFlagTextRunnable(this, flag, text));
    }

    protected final void notifyFlagTextResult(boolean flag, String text) {
        mainHandler.post(new NotifyFlagTextRunnable(this, flag, text));
    }

    protected final void notifyTextOnly(String text) {
        mainHandler.post(new SendTextOnlyRunnable(this, text));
    }

    protected final void notifyStringArray(String[] texts) {
        mainHandler.post(new SendTextArrayRunnable(this, texts));
    }

    protected final void notifyTextForm(String text) {
        mainHandler.post(new SendTextFormRunnable(this, text));
    }

    protected final void notifyTableOnly(Hashtable table) {
        mainHandler.post(new SendTableOnlyRunnable(this, table));
    }

    protected final void notifyAlternateStringArray(String[] texts) {
        mainHandler.post(new SendTextArrayAltRunnable(this, texts));
    }

    protected final void notifyStopFlag(boolean flag) {
        mainHandler.post(new SetFlagStopRunnable(this, flag));
    }

    protected final void notifyDirectFlag(boolean flag) {
        mainHandler.post(new SetFlagDirectRunnable(this, flag));
    }

    protected final void notifyFlagWithTable(boolean flag, Hashtable table) {
        mainHandler.post(new SetFlagWithTableRunnable(this, flag, table));
    }

    protected final void notifyProcessTable(Hashtable table) {
        mainHandler.post(new ProcessTableTask(this, table));
    }

    protected final void notifyProcessFlagTable(boolean flag, Hashtable table) {
        mainHandler.post(new ProcessFlagTableTask(this, flag, table));
    }

    protected final void notifyApplyFlagTable(boolean flag, Hashtable table) {
        mainHandler.post(new ApplyFlagTableTask(this, flag, table));
    }

    protected final void notifyApplyFlag(boolean flag) {
        mainHandler.post(new ApplyFlagTask(this, flag));
    }

    protected final void notifyAlternateApplyFlagTable(boolean flag, Hashtable table) {
        mainHandler.post(new ApplyFlagTableAltTask(this, flag, table));
    }

    protected final void notifyReleaseFlag(boolean flag) {
        mainHandler.post(new ReleaseFlagTask(this, flag));
    }

    protected final void notifyAlternateProcessTable(Hashtable table) {
        mainHandler.post(new ProcessTableAltTask(this, table));
    }

    protected final void notifyCardCheckMessage(CardCheckResult result, String text) {
        mainHandler.post(new SendEventKeyTask(this, result, text));
    }

    protected final void notifySetFlag(boolean flag) {
        mainHandler.post(new SetFlagTask(this, flag));
    }

    protected final void notifyParam(ParamKind paramKind, String key) {
        mainHandler.post(new SendParamKeyTask(this, paramKind, key));
    }

    protected final void notifyPinEntryResult(PinEntryResult result, Hashtable table) {
        mainHandler.post(new SendTableKindTask(this, result, table));
    }

    protected final void notifyHeadsetFlag(boolean flag) {
        mainHandler.post(new SetHeadsetFlagTask(this, flag));
    }

    protected final void notifySetFlagTable(boolean flag, Hashtable table) {
        mainHandler.post(new SetFlagTableTask(this, flag, table));
    }

    protected final void notifyPrinterStatus(PrinterStatus printerStatus) {
        mainHandler.post(new SendPrinterStatusTask(this, printerStatus));
    }

    protected final void notifyAlternateSetFlagTable(boolean flag, Hashtable table) {
        mainHandler.post(new SetFlagTableAltTask(this, flag, table));
    }

    protected final void notifyTerminalSetting(TerminalSettingResult result, String text) {
        mainHandler.post(new SendTerminalSettingKeyTask(this, result, text));
    }

    protected static void resetState() {
    }

    protected final void notifyOtherSetFlagTable(boolean flag, Hashtable table) {
        mainHandler.post(new SetFlagTableOtherTask(this, flag, table));
    }

    protected final void notifyString(String text) {
        mainHandler.post(new SendStringTask(this, text));
    }

    protected final void notifyTransactionResult(TransactionResult result) {
        mainHandler.post(new SendTransactionResultTask(this, result));
    }

    protected final void notifyFlagOnly(boolean flag) {
        mainHandler.post(new SetFlagOnlyTask(this, flag));
    }

    protected final void notifyPairedFlagTable(boolean flag, Hashtable table) {
        mainHandler.post(new SetFlagTableTwoTask(this, flag, table));
    }

    protected final void notifyTerminalSettingResult(TerminalSettingResult result) {
        mainHandler.post(new SendTerminalSettingTask(this, result));
    }

    protected static void clearSession() {
    }

    protected final void notifyTableFlag(boolean flag, Hashtable table) {
        mainHandler.post(new SetTableFlagTask(this, flag, table));
    }

    protected final void notifyProcessedTable(Hashtable table) {
        mainHandler.post(new ProcessTableThirdTask(this, table));
    }

    protected final void notifyTextMessage(String text) {
        mainHandler.post(new NotifyTextTask(this, text));
    }

    protected final void notifyFlagKey(boolean flag, String text) {
        mainHandler.post(new SendFlagKeyTask(this, flag, text));
    }

    protected final void notifyAction(ActionKind actionKind) {
        // The flag is cleared before auto configuration starts, so a second notifyAction posts
        // SendActionKindTask as usual. This branch calls emvSwipeController on the caller's
        // thread, so it needs that controller to be non-null.
        if (autoConfigPending) {
            autoConfigPending = false;
            emvSwipeController.startAutoConfig();
        } else {
            mainHandler.post(new SendActionKindTask(this, actionKind));
        }

    }

    protected final void notifyAmount(double amount) {
        // The amount is stored only while no swipe controller exists. SetValueTask is posted in
        // both cases.
        if (emvSwipeController == null) {
            transactionAmount = amount;
        }

        mainHandler.post(new SetValueTask(this, amount));
    }

    protected final void notifyCardError() {
        mainHandler.post(() -> listener.onReturnCheckCardResult(CardCheckResult.BAD_SWIPE, new Hashtable()));
    }

    protected final void notifyCardInvalid() {
        mainHandler.post(() -> listener.onReturnCheckCardResult(CardCheckResult.NOT_ICC, new Hashtable()));
    }

    protected final void notifyBatteryLevel(BatteryLevel batteryLevel) {
        mainHandler.post(new SendBatteryLevelTask(this, batteryLevel));
    }

    protected final void notifyReady() {
        mainHandler.post(new RefreshTask(this));
    }

    protected final void notifyAudioFlag(boolean flag) {
        // audioPending is cleared before the post, as notifyStop and reportErrorCode also do, so
        // the flag is already false when the listener runs.
        AudioRouting.audioPending = false;
        mainHandler.post(new ToggleFlagTask(this, flag));
    }

    protected final void notifyStop() {
        AudioRouting.audioPending = false;
        AudioRouting.btConnectPending = false;
        // StopTask is built with the dispatcher, not with this controller.
        mainHandler.post(new StopTask(dispatcher));
    }

    protected final void onAudioUnplugged() {
        try {
            // The same best-effort OTA notice as the Bluetooth disconnects, with any Throwable
            // ignored.
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Audio device unplugged");
        } catch (Throwable e) {
        }

        AudioRouting.audioPending = false;
        // A present swipe controller is stopped, deleted and nulled. If the mode still reads
        // AUDIO, setMode(AUDIO) is called and startAudio() follows. startAudio connects only if
        // the mode then reads NONE, does nothing if it still reads AUDIO, and reports
        // INVALID_FUNCTION_IN_CURRENT_MODE otherwise. getCurrentMode() here throws after release.
        if (emvSwipeController != null) {
            emvSwipeController.stopAudio();
            emvSwipeController.deleteEmvSwipeController();
            emvSwipeController = null;
            if (getCurrentMode() == ConnectionType.AUDIO) {
                AudioRouting.setMode(ConnectionType.AUDIO);
                startAudio();
            }
        }

        // The unplug callback is posted whether or not a swipe controller existed.
        mainHandler.post(() -> listener.onAudioDeviceUnplugged());
    }

    protected final void reportErrorCode(ErrorCode errorCode, String message) {
        // Codes fall into three groups, each with its own OTA notice: the six listed here, the
        // unsupported-command codes, and TIMEOUT. Every notice is best-effort, with any Throwable
        // ignored. Codes outside these groups, such as USB_NOT_SUPPORTED, skip the OTA notice.
        if (errorCode == ErrorCode.COMM_ERROR || errorCode == ErrorCode.CRC_ERROR || errorCode == ErrorCode.DEVICE_BUSY || errorCode == ErrorCode.INPUT_INVALID || errorCode == ErrorCode.WAITING_FOR_DEVICE || errorCode == ErrorCode.UNKNOWN) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device error");
            } catch (Throwable e) {
            }
        }

        if (errorCode == ErrorCode.CMD_NOT_AVAILABLE || errorCode == ErrorCode.CMD_NOT_SUPPORT || errorCode == ErrorCode.FIRMWARE_NOT_SUPPORTED) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
            } catch (Throwable e) {
            }
        }

        if (errorCode == ErrorCode.TIMEOUT) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
            } catch (Throwable e) {
            }
        }

        // Every code, whatever its group, clears audioPending and reaches the listener through
        // SendErrorCodeTask.
        AudioRouting.audioPending = false;
        mainHandler.post(new SendErrorCodeTask(this, errorCode, message));
    }

    protected final void notifyDone() {
        mainHandler.post(new NoOpTask(this));
    }

    protected final void notifyTextResult(String text) {
        mainHandler.post(new SendTextTask(this, text));
    }

    protected final void notifyTableUpdate(Hashtable table) {
        mainHandler.post(new NotifyTableTask(this, table));
    }

    protected final void notifyFlagState(boolean flag) {
        mainHandler.post(new NotifyFlagTask(this, flag));
    }

    protected final void notifyTextReply(String text) {
        mainHandler.post(new NotifyStringTask(this, text));
    }

    protected final void notifySession(SessionType sessionType, String text) {
        mainHandler.post(new SendSessionTypeTask(this, sessionType, text));
    }

    protected final void notifySessionDetail(SessionType sessionType, SessionDetail sessionDetail, String text) {
        // SessionDetail and the text are not used. BLUETOOTH_2 leads to onBtv2ScanTimeout, and any
        // other value, null included, leads to onBtv4ScanTimeout.
        mainHandler.post(() -> { if (sessionType == SessionType.BLUETOOTH_2) { listener.onBtv2ScanTimeout(); } else { listener.onBtv4ScanTimeout(); } });
    }

    protected final void notifySessionFlag(SessionType sessionType, boolean flag) {
        mainHandler.post(new StartSessionRunnable(this, sessionType, flag));
    }

    public final void resetDevice() {
        // The public commands share one shape. With currentDevice attached they either forward to
        // it or report CMD_NOT_SUPPORT through the listener. Otherwise notReleased() runs and the
        // dispatcher is called. Here the attached path is unsupported and the dispatcher path
        // powers off the ICC. The attached path never calls notReleased(), so it still works after
        // release.
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.powerOffIcc();
        }

    }

    public final void startCardSearch() {
        // The USB check comes first, and getCurrentMode() calls notReleased(), so after release
        // this throws before any other check. In USB mode the request is refused even when a
        // device is attached.
        if (getCurrentMode() == ConnectionType.USB) {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else {
            if (currentDevice != null) {
                reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
            } else {
                notReleased();
                // The search is started through a static AudioRouting method rather than through
                // the dispatcher instance.
                AudioRouting.startAudioSearch();
            }

        }
    }

    public final void abortTransaction() {
        if (currentDevice != null) {
            // Both paths cancel the card check, so this command works with an attached device too.
            currentDevice.cancelCheckCard();
        } else {
            notReleased();
            dispatcher.cancelCheckCard();
        }

    }

    public final void cancelOperation() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // The dispatcher path issues bypassPin; an attached device gets CMD_NOT_SUPPORT.
            dispatcher.bypassPin();
        }

    }

    public final void stopCommand() {
        if (currentDevice != null) {
            // Both paths cancel application selection.
            currentDevice.cancelSelectApplication();
        } else {
            notReleased();
            dispatcher.cancelSelectApplication();
        }

    }

    public final void startFirmwareUpdate() {
        if (currentDevice != null) {
            // Whichever path runs, the call made is cancelSetAmount.
            currentDevice.cancelSetAmount();
        } else {
            notReleased();
            dispatcher.cancelSetAmount();
        }

    }

    public final void cancelPinEntry() {
        if (currentDevice != null) {
            // Both paths request the EMV card data.
            currentDevice.getEmvCardData();
        } else {
            notReleased();
            dispatcher.getEmvCardData();
        }

    }

    public final void stopScan() {
        if (currentDevice != null) {
            // Both paths request device information; the answer arrives later through a listener
            // callback.
            currentDevice.getDeviceInfo();
        } else {
            notReleased();
            dispatcher.getDeviceInfo();
        }

    }

    public final void powerOn() {
        if (currentDevice != null) {
            // Both paths request the EMV card number.
            currentDevice.getEmvCardNumber();
        } else {
            notReleased();
            dispatcher.getEmvCardNumber();
        }

    }

    public final void startKeyEntry() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Only the dispatcher path powers on the ICC.
            dispatcher.powerOnIcc();
        }

    }

    public final void stopKeyEntry() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // The dispatcher path requests the KSN.
            dispatcher.getKsn();
        }

    }

    /** The CAPK stored at a location (onReturnCapkDetail). */
    public final void sendCapkLocation(String location) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.getCapkDetail(location);
        }
    }

    public final void startSleep() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // The dispatcher path requests the CAPK list.
            dispatcher.getCapkList();
        }

    }

    public final void stopSleep() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // The dispatcher path requests the EMV report list.
            dispatcher.getEmvReportList();
        }

    }

    public final void initialize() {
        // Also called at the end of the constructor. A later call runs dispatcher.initialize()
        // again on the same dispatcher.
        notReleased();
        dispatcher.initialize();
    }

    public final void checkCard(Hashtable hashtable) {
        if (currentDevice != null) {
            // checkCardMode must hold a CardInputMode. A missing key gives null, which fails
            // instanceof and reports INPUT_INVALID.
            Object result = hashtable.get("checkCardMode");
            if (result instanceof CardInputMode) {
                // The caller's table is changed in place: the entry is replaced by the matching
                // CardEntryMode. currentDevice.checkCard() then takes no arguments, so the table
                // itself is not sent to it.
                hashtable.put("checkCardMode", BBDeviceController.convertCardInputMode((CardInputMode) result));
                currentDevice.checkCard();
            } else {
                reportErrorCode(ErrorCode.INPUT_INVALID, "");
            }
        } else {
            notReleased();
            // The dispatcher receives the table unchanged, with any CardInputMode value still
            // inside.
            dispatcher.checkCard(hashtable);
        }

    }

    public static void configureAudio(int sampleRate, int channelConfig) {
        // Neither argument is used; UsbController.configure always receives the same two fixed
        // values.
        UsbController.configure(5538, 257);
    }

    public static Hashtable parseTagString(String tagString) {
        // Parsing is delegated entirely to SerialDataHandler.parseTable, including how malformed
        // input is handled.
        return SerialDataHandler.parseTable(tagString);
    }

    public static String buildSignatureString(Hashtable table) {
        String signatureResult = "";
        // Keys are sorted so the output does not depend on Hashtable iteration order. Sorting or
        // the String casts below throw ClassCastException if any key is not a String.
        Object[] keysArray = table.keySet().toArray();
        Arrays.sort(keysArray);
        Object[] keysArrayAlt = keysArray;
        int length = keysArray.length;

        for (int i = 0; i < length; ++i) {
            Object key = keysArrayAlt[i];
            String keyString = (String) key;
            if (ByteUtil.isValid(keyString)) {
                String val = (String) table.get(keyString);
                if (ByteUtil.isValid(val)) {
                    // Each kept pair appends the key, then ByteUtil.intToHex of half the value
                    // length, then the value; odd lengths round down. Example: {"5A": "1234",
                    // "4F": "A0"} sorts to 4F then 5A and yields "4F" + intToHex(1) + "A0" + "5A"
                    // + intToHex(2) + "1234". Pairs that ByteUtil.isValid rejects are skipped.
                    signatureResult = new StringBuilder(String.valueOf(signatureResult)).append(keyString).append(ByteUtil.intToHex(val.length() / 2)).append(val).toString();
                }
            }
        }

        // Locale.ENGLISH keeps the upper-casing free of locale-specific rules. An empty table, or
        // one whose pairs are all rejected, gives the empty string.
        return signatureResult.toUpperCase(Locale.ENGLISH);
    }

    public final void sendDataTable(Hashtable hashtable) {
        if (currentDevice != null) {
            // On the attached path, the data key must hold a String. A missing key, a non-String
            // value or any exception from encryptData all end in INPUT_INVALID, and only a
            // successful call returns early.
            if (hashtable.containsKey("data")) {
                try {
                    currentDevice.encryptData((String) hashtable.get("data"));
                    return;
                } catch (Exception e) {
                }
            }

            reportErrorCode(ErrorCode.INPUT_INVALID, "");
        } else {
            notReleased();
            // The dispatcher receives the whole table, not just the data entry.
            dispatcher.encryptData(hashtable);
        }

    }

    public final void startTransactionTable(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // With an attached device this reports CMD_NOT_SUPPORT through the listener rather
            // than throwing. Otherwise the table goes to checkCardWithOptions.
            dispatcher.checkCardWithOptions(hashtable);
        }

    }

    public final void startPinTable(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the table is used to look up a CAPK location.
            dispatcher.findCapkLocation(hashtable);
        }

    }

    public final void startTextCommand(String command) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.getEmvReport(command);
        }

    }

    public final void cancelPinEntryCommand() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.cancelPinEntryCommand();
        }

    }

    public final void startCapture(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the table drives a batch exchange.
            dispatcher.batchExchange(hashtable);
        }

    }

    public final void sendOnlineResult(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.selectApplicationWithOptions(hashtable);
        }

    }

    public final void sendTextToDevice(String text) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the text is exchanged as an APDU, while startStringReceive below
            // sends it with sendApdu.
            dispatcher.exchangeApdu(text);
        }

    }

    public final void startStringReceive(String text) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.sendApdu(text);
        }

    }

    public final void startEmvSwipe() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only; the call takes no arguments.
            dispatcher.enableSwitch();
        }

    }

    public final void startSwipeTable(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the second of the two select-application-with-options calls.
            dispatcher.selectApplicationWithOptions2(hashtable);
        }

    }

    public final void setDeviceName(String name) {
        if (currentDevice != null) {
            currentDevice.readTerminalSetting(name);
        } else {
            notReleased();
            // commandMode is reset only on the dispatcher path. The enum has the single constant
            // GENERAL, so it stays GENERAL. The attached path reads a terminal setting by name,
            // while the dispatcher path reads a tag.
            commandMode = CommandMode.GENERAL;
            dispatcher.readTag(name);
        }

    }

    public final void setTimeout(int timeout) {
        if (currentDevice != null) {
            // The int goes to selectApplication on both paths.
            currentDevice.selectApplication(timeout);
        } else {
            notReleased();
            dispatcher.selectApplication(timeout);
        }

    }

    public final void startPinEntryTable(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.encryptPin(hashtable);
        }

    }

    public final void setLedEnabled(boolean enabled) {
        if (currentDevice != null) {
            // The boolean is forwarded as the final-confirm result on both paths.
            currentDevice.sendFinalConfirmResult(enabled);
        } else {
            notReleased();
            dispatcher.sendFinalConfirmResult(enabled);
        }

    }

    public final void sendStringToDevice(String data) {
        if (currentDevice != null) {
            // The text is forwarded as the online process result on both paths.
            currentDevice.sendOnlineProcessResult(data);
        } else {
            notReleased();
            dispatcher.sendOnlineProcessResult(data);
        }

    }

    public final void startStringCommand(String data) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the text is sent as the PIN entry result.
            dispatcher.sendPinEntryResult(data);
        }

    }

    public final void sendStringAsync(String data) {
        if (currentDevice != null) {
            // The text is forwarded as the terminal time on both paths.
            currentDevice.sendTerminalTime(data);
        } else {
            notReleased();
            dispatcher.sendTerminalTime(data);
        }

    }

    public final void setBeepEnabled(boolean enabled) {
        if (currentDevice != null) {
            // The boolean is forwarded as the verify-ID result on both paths.
            currentDevice.sendVerifyIdResult(enabled);
        } else {
            notReleased();
            dispatcher.sendVerifyIdResult(enabled);
        }

    }

    public final boolean startTransactionWithResult(Hashtable hashtable) {
        if (currentDevice != null) {
            // result starts false, so invalid input returns false once INPUT_INVALID has been
            // reported.
            boolean result = false;

            String amount;
            String cashbackAmount;
            String currencyCode;
            TransactionType transactionType;
            CurrencyCharacter[] currencyCharacters;
            try {
                // StringBuilder.append(Object) turns a missing key into the text "null" instead of
                // throwing. For example, an amount stored as the Double 10.5 becomes "10.5", and
                // an absent cashbackAmount becomes "null".
                amount = new StringBuilder().append(hashtable.get("amount")).toString();
                cashbackAmount = new StringBuilder().append(hashtable.get("cashbackAmount")).toString();
                // These casts throw ClassCastException on wrong types, which the catch turns into
                // INPUT_INVALID and a false return. Null values pass the casts, and
                // convertTransactionType maps null to null.
                currencyCode = (String) hashtable.get("currencyCode");
                transactionType = convertTransactionType((TransactionKind) hashtable.get("transactionType"));
                currencyCharacters = EnumMappings.convertSymbols((ExtCurrencyCode[]) hashtable.get("currencyCharacters"));
            } catch (Exception e) {
                reportErrorCode(ErrorCode.INPUT_INVALID, "");
                return result;
            }

            // The attached device's own boolean becomes the return value.
            result = currentDevice.setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
            return result;
        } else {
            notReleased();
            // On the dispatcher path, the dispatcher's boolean is returned after the released
            // check.
            return dispatcher.setAmount(hashtable);
        }
    }

    public final void setKeyName(String keyName) {
        notReleased();
        AudioRouting.setKeyName(keyName);
    }

    public final void startAmountEntry() {
        // The same ordering as startCardSearch: the USB refusal comes first, and getCurrentMode()
        // throws after release.
        if (getCurrentMode() == ConnectionType.USB) {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else {
            if (currentDevice != null) {
                reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
            } else {
                notReleased();
                // The pending amount is cleared before auto configuration starts.
                transactionAmount = 0.0;
                dispatcher.startAutoConfig();
            }

        }
    }

    public final void startEmvWithOption(Hashtable hashtable) {
        if (currentDevice != null) {
            // emvOption must hold an EmvOptionEnum. It is replaced in the caller's table by the
            // matching StartMode, and the whole table then goes to startEmv. A missing or wrong
            // value reports INPUT_INVALID.
            Object option = hashtable.get("emvOption");
            if (option instanceof EmvOptionEnum) {
                hashtable.put("emvOption", BBDeviceController.convertEmvOption((EmvOptionEnum) option));
                currentDevice.startEmv(hashtable);
            } else {
                reportErrorCode(ErrorCode.INPUT_INVALID, "");
            }
        } else {
            notReleased();
            dispatcher.startEmvWithOption(hashtable);
        }

    }

    public final void startKeyEntryWithInfo(CapkRecord info) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.updateCapk(info);
        }

    }

    public final void sendCommandText(String command) {
        if (currentDevice != null) {
            currentDevice.updateTerminalSetting(command);
        } else {
            notReleased();
            // As in setDeviceName, commandMode is reset only on the dispatcher path.
            commandMode = CommandMode.GENERAL;
            dispatcher.updateTerminalSetting(command);
        }

    }

    public final void startDataTable(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the plural update takes a table, while sendCommandText above sends
            // a single string.
            dispatcher.updateTerminalSettings(hashtable);
        }

    }

    /** Loads a terminal key (hex) into the reader (onReturnInjectMasterKeyResult). */
    public final void injectTerminalKey(String keyHex) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.injectTerminalKey(keyHex);
        }
    }

    /** The inserted card's balance (onReturnEmvCardBalance); the table's hex tags and values go with the request. */
    public final void getEmvCardBalance(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.getEmvCardBalance(hashtable);
        }
    }

    /** The inserted card's load log (onReturnEmvLoadLog, one entry a record). */
    public final void getEmvLoadLog(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.getEmvLoadLog(hashtable);
        }
    }

    /** The inserted card's transaction log (onReturnEmvTransactionLog, one entry a record). */
    public final void getEmvTransactionLog(Hashtable hashtable) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            dispatcher.getEmvTransactionLog(hashtable);
        }
    }

    public final void sendTextCommand(String command) {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the text is passed on as raw data.
            dispatcher.sendRawData(command);
        }

    }

    public final void startFirmwareCheck() {
        if (currentDevice != null) {
            reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            notReleased();
            // Dispatcher only: the device-info request here takes no caller arguments.
            dispatcher.getDeviceInfoWithFlag();
        }

    }

    public final void startAudio() {
        notReleased();
        // A connection is opened only from NONE. In AUDIO mode the call does nothing, and any
        // other mode reports INVALID_FUNCTION_IN_CURRENT_MODE.
        if (AudioRouting.getMode() == ConnectionType.NONE) {
            try {
                dispatcher.startConnection(ConnectionType.AUDIO, (BluetoothSocket) null, (BluetoothGatt) null, (BluetoothGattCharacteristic) null, (Transaction) null, false, (Object) null, (Hashtable) null, (InputStream) null, (OutputStream) null, (PipedInputStream) null, (PipedOutputStream) null);
                // If the link is not reported alive, which in AUDIO mode comes from
                // HeadsetReceiver.isReady, the method returns without adjusting the volume and
                // without reporting an error.
                if (!isConnectionAlive()) {
                    return;
                }

                adjustVolume();
            } catch (Exception e) {
                // An exception from startConnection or from adjustVolume becomes
                // FAIL_TO_START_AUDIO.
                reportErrorCode(ErrorCode.FAIL_TO_START_AUDIO, "");
            }
        } else if (AudioRouting.getMode() != ConnectionType.AUDIO) {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }

    }

    public final void startAudioWithTable(Hashtable hashtable) {
        notReleased();
        if (AudioRouting.getMode() == ConnectionType.NONE) {
            try {
                // Same mode rules as startAudio, with the table passed in the eighth slot. No
                // liveness check or volume adjustment follows.
                dispatcher.startConnection(ConnectionType.AUDIO, (BluetoothSocket) null, (BluetoothGatt) null, (BluetoothGattCharacteristic) null, (Transaction) null, false, (Object) null, hashtable, (InputStream) null, (OutputStream) null, (PipedInputStream) null, (PipedOutputStream) null);
            } catch (Exception e) {
                reportErrorCode(ErrorCode.FAIL_TO_START_AUDIO, "");
            }
        } else if (AudioRouting.getMode() != ConnectionType.AUDIO) {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }

    }

    public final void stopAudio() {
        notReleased();
        // Only in AUDIO mode is the swipe controller torn down, setMode(AUDIO) called, and
        // RuntimeFlags stopped if started. NONE reports INVALID_FUNCTION_IN_CURRENT_MODE, and
        // other modes return without any action or error.
        if (AudioRouting.getMode() == ConnectionType.AUDIO) {
            if (emvSwipeController != null) {
                emvSwipeController.stopAudio();
                emvSwipeController.deleteEmvSwipeController();
                emvSwipeController = null;
            }

            AudioRouting.setMode(ConnectionType.AUDIO);
            if (RuntimeFlags.started) {
                RuntimeFlags.stop();
            }
        } else if (AudioRouting.getMode() == ConnectionType.NONE) {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }

    }

    public final void connectBluetoothDevice(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
        notReleased();
        // A socket connection is attempted only from NONE; any other mode reports an error.
        if (AudioRouting.getMode() == ConnectionType.NONE) {
            bluetoothController.connect(bluetoothDevice, bluetoothSocket);
        } else {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }

    }

    public final void startBluetooth() {
        String error = "";
        // The permission check comes before notReleased(), so a released controller without
        // location permission reports BLUETOOTH_PERMISSION_DENIED instead of throwing. No mode
        // check is made: setMode(BLUETOOTH_2) is called whatever the current mode.
        if (!hasLocationPermission()) {
            reportErrorCode(ErrorCode.BLUETOOTH_PERMISSION_DENIED, error);
        } else {
            notReleased();
            bluetoothController.start();
            AudioRouting.setMode(ConnectionType.BLUETOOTH_2);
        }

    }

    public final void startBluetoothLe(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, Transaction transaction, Object object) {
        notReleased();
        // An LE connection is attempted only from NONE.
        if (AudioRouting.getMode() == ConnectionType.NONE) {
            bluetoothController.connectLe(bluetoothGatt, bluetoothGattCharacteristic, transaction, object);
        } else {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }

    }

    public final void startBluetoothLeScan() {
        String error = "";
        // Same order as startBluetooth: the permission check first, then start, then
        // setMode(BLUETOOTH_4) without any mode check.
        if (!hasLocationPermission()) {
            reportErrorCode(ErrorCode.BLUETOOTH_PERMISSION_DENIED, error);
        } else {
            notReleased();
            bluetoothController.startLe();
            AudioRouting.setMode(ConnectionType.BLUETOOTH_4);
        }

    }

    public final void startSerial() {
        notReleased();
        // initNativeLibraries() runs before the mode check. The libraries are loaded and the
        // static serial objects created even when the call is then refused for the current mode.
        LibraryStatus status = initNativeLibraries();
        if (status != LibraryStatus.OK) {
            reportErrorCode(ErrorCode.FAIL_TO_START_SERIAL, "");
        } else if (AudioRouting.getMode() == ConnectionType.NONE) {
            try {
                if (serialPort == null) {
                    serialPortConfig = new Config(this);
                    serialPort = new StatusChecker(serialPortConfig);
                }

                if (serialConnection == null) {
                    serialDataHandler = new SerialDataHandler(this);
                    serialConnection = new SerialConnection(applicationContext, serialDataHandler);
                }

                // The steps run in this order: the controller opens, the port is enabled, the
                // connection opens, then reading, writing, input and output start. An exception at
                // any step skips the rest and reports FAIL_TO_START_SERIAL. Steps already done are
                // not undone.
                serialController.open();
                serialPort.isEnabled();
                serialConnection.open();
                serialConnection.startReading();
                serialConnection.startWriting();
                serialConnection.startInput();
                serialConnection.startOutput();
            } catch (Exception e) {
                reportErrorCode(ErrorCode.FAIL_TO_START_SERIAL, "");
            }
        } else {
            reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }

    }

    public final void stopSerial() {
        notReleased();
        // Closing happens only when the libraries report OK. setMode(SERIAL) runs either way, and
        // there is no mode check, so this can be called in any mode.
        LibraryStatus status = initNativeLibraries();
        if (status == LibraryStatus.OK) {
            serialController.close();
            serialPort.isDisabled();
            serialConnection.close();
            serialConnection.stopReading();
        }

        AudioRouting.setMode(ConnectionType.SERIAL);
    }

    private LibraryStatus initNativeLibraries() {
        try {
            // System.loadLibrary does nothing for a library already loaded by the same loader, so
            // repeated calls are cheap. The first failure decides the result, so a missing
            // serial_port library is reported even when pos is also missing.
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError e) {
            return LibraryStatus.SERIAL_PORT_LIB_NOT_FOUND;
        }

        try {
            System.loadLibrary("pos");
        } catch (UnsatisfiedLinkError e) {
            return LibraryStatus.POS_LIB_NOT_FOUND;
        }

        // Because the static objects are created here, every caller that gets past both loads,
        // stopSerial included, finds them non-null.
        if (serialPort == null) {
            serialPortConfig = new Config(this);
            serialPort = new StatusChecker(serialPortConfig);
        }

        if (serialConnection == null) {
            serialDataHandler = new SerialDataHandler(this);
            serialConnection = new SerialConnection(applicationContext, serialDataHandler);
        }

        int serialPortState = serialPort.getState();
        int connectionState = serialConnection.checkStatus();
        // Both states must equal 1 for OK. Example: a port state of 1 with a connection state of 0
        // gives POS_LIB_ERROR, and a port state of 0 gives SERIAL_PORT_LIB_ERROR whatever the
        // connection reports.
        if (serialPortState == 1 && connectionState == 1) {
            return LibraryStatus.OK;
        } else {
            return serialPortState != 1 ? LibraryStatus.SERIAL_PORT_LIB_ERROR : LibraryStatus.POS_LIB_ERROR;
        }
    }

    public final void startUsb() {
        String error = "";
        // USB needs API level 15 or later and the USB host feature. That check comes before
        // notReleased(), so a phone without host support gets USB_NOT_SUPPORTED even after
        // release.
        if (VERSION.SDK_INT >= 15 && applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            notReleased();
            if (AudioRouting.getMode() == ConnectionType.NONE) {
                // Only a false result is reported here; when a device is found, this method
                // reports nothing itself.
                boolean result = usbController.findDevice();
                if (!result) {
                    reportErrorCode(ErrorCode.USB_DEVICE_NOT_FOUND, error);
                }
            } else {
                reportErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, error);
            }
        } else {
            reportErrorCode(ErrorCode.USB_NOT_SUPPORTED, error);
        }

    }

    public final void stopUsb() {
        String error = "";
        // Same platform check as startUsb. There is no mode check: close and setMode(USB) run
        // whenever USB host is supported.
        if (VERSION.SDK_INT >= 15 && applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            notReleased();
            usbController.close();
            AudioRouting.setMode(ConnectionType.USB);
        } else {
            reportErrorCode(ErrorCode.USB_NOT_SUPPORTED, error);
        }

    }

    public static String getVersion() {
        return "1.0.0-beta96 Build : 1114";
    }

    public final ConnectionType getCurrentMode() {
        // The mode is read through the static AudioRouting.getMode(), and this accessor throws
        // after release.
        notReleased();
        return AudioRouting.getMode();
    }

    public final void setHeadsetInserted(boolean plugged) {
        notReleased();
        // The volume is adjusted only on a change from unplugged to plugged, when the receiver has
        // seen a plug event and a microphone and the mode is AUDIO. Example: false then true under
        // those conditions adjusts, while true then true does not. The new state is stored in
        // every case.
        if (headsetInserted != plugged && plugged && headsetReceiver.plugEventSeen && headsetReceiver.micPresent && getCurrentMode() != null && getCurrentMode() == ConnectionType.AUDIO) {
            adjustVolume();
        }

        headsetInserted = plugged;
    }

    public final void release() {
        // getCurrentMode() runs first and calls notReleased(), so a second release() throws
        // IllegalStateException. setMode is called with the current mode for AUDIO, BLUETOOTH_2,
        // BLUETOOTH_4 and USB; SERIAL and NONE are skipped.
        if (getCurrentMode() == ConnectionType.AUDIO || getCurrentMode() == ConnectionType.BLUETOOTH_2 || getCurrentMode() == ConnectionType.BLUETOOTH_4 || getCurrentMode() == ConnectionType.USB) {
            AudioRouting.setMode(getCurrentMode());
        }

        try {
            // Errors from unregistering, such as a receiver that is not registered, are ignored so
            // that the rest of release still runs.
            applicationContext.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }

        AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        // Restores the music volume read in the constructor.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        // After this line, notReleased() throws. The static fields, such as currentDevice and
        // emvSwipeController, are not cleared here.
        headsetReceiver = null;

        if (RuntimeFlags.started) {
            RuntimeFlags.stop();
        }
    }

    public final boolean isConnectionAlive() {
        notReleased();
        // Only AUDIO depends on a live check. Bluetooth, serial and USB modes return true without
        // testing the link, and NONE returns false.
        if (getCurrentMode() == ConnectionType.AUDIO) {
            return HeadsetReceiver.isReady(this.headsetReceiver);
        } else if (getCurrentMode() == ConnectionType.BLUETOOTH_2) {
            return true;
        } else if (getCurrentMode() == ConnectionType.BLUETOOTH_4) {
            return true;
        } else if (getCurrentMode() == ConnectionType.SERIAL) {
            return true;
        } else {
            return getCurrentMode() == ConnectionType.USB;
        }
    }

    private boolean hasLocationPermission() {
        // Below API 23, permissions are granted at install time, so true is returned. From 23 on,
        // any result other than 0, the value of PackageManager.PERMISSION_GRANTED, means denied.
        if (VERSION.SDK_INT >= 23) {
            if (applicationContext.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
                return false;
            }
        }

        return true;
    }

    // Maps the controller's card input mode to the WisePad card entry mode.
    private static CardEntryMode convertCardInputMode(CardInputMode cardInputMode) {
        // Null maps to null, each of the four constants maps to the same-named CardEntryMode, and
        // the default branch also gives null.
        if (cardInputMode == null) {
            return null;
        }
        switch (cardInputMode) {
            case SWIPE:
                return CardEntryMode.SWIPE;
            case INSERT:
                return CardEntryMode.INSERT;
            case TAP:
                return CardEntryMode.TAP;
            case SWIPE_OR_INSERT:
                return CardEntryMode.SWIPE_OR_INSERT;
            default:
                return null;
        }
    }

    // Maps the controller's transaction kind to the WisePad transaction type.
    private static TransactionType convertTransactionType(TransactionKind transactionKind) {
        // Null in gives null out; otherwise each kind maps to the TransactionType of the same
        // name.
        if (transactionKind == null) {
            return null;
        }
        switch (transactionKind) {
            case GOODS:
                return TransactionType.GOODS;
            case SERVICES:
                return TransactionType.SERVICES;
            case CASHBACK:
                return TransactionType.CASHBACK;
            case INQUIRY:
                return TransactionType.INQUIRY;
            case TRANSFER:
                return TransactionType.TRANSFER;
            case PAYMENT:
                return TransactionType.PAYMENT;
            case REFUND:
                return TransactionType.REFUND;
            case VOID:
                return TransactionType.VOID;
            case REVERSAL:
                return TransactionType.REVERSAL;
            default:
                return null;
        }
    }

    // Maps the controller's EMV option to the WisePad start mode.
    private static StartMode convertEmvOption(EmvOptionEnum emvOption) {
        // Null in gives null out; the two options map to the StartMode constants of the same
        // names.
        if (emvOption == null) {
            return null;
        }
        switch (emvOption) {
            case START:
                return StartMode.START;
            case START_WITH_FORCE_ONLINE:
                return StartMode.START_WITH_FORCE_ONLINE;
            default:
                return null;
        }
    }

    /** The transport the controller is using. */
    public enum ConnectionType {
        /**
         * NONE is the only mode from which startAudio, the Bluetooth connect calls, startSerial
         * and startUsb open a transport.
         */
        NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
    }

    public enum ErrorCode {
        /**
         * The group a code falls in decides which OTA notice reportErrorCode sends. The public
         * methods here always pass an empty message.
         */
        UNKNOWN, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR,
        COMM_LINK_UNINITIALIZED, FIRMWARE_NOT_SUPPORTED, WAITING_FOR_DEVICE, VOLUME_WARNING_NOT_ACCEPTED,
        ILLEGAL_STATE, CHANNEL_BUFFER_FULL, INVALID_FUNCTION_IN_CURRENT_MODE, FAIL_TO_START_AUDIO,
        FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL, BLUETOOTH_PERMISSION_DENIED,
        USB_NOT_SUPPORTED, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED
    }

    public enum CardInputMode {
        /**
         * Converted one-to-one to CardEntryMode when a device is attached.
         */
        SWIPE, INSERT, TAP, SWIPE_OR_INSERT
    }

    public enum CardCheckResult {
        NO_CARD, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, KEY_ERROR
    }

    public enum TransactionKind {
        /**
         * Converted one-to-one to TransactionType by convertTransactionType.
         */
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
    }

    public enum EmvOptionEnum {
        /**
         * Converted one-to-one to StartMode by convertEmvOption.
         */
        START, START_WITH_FORCE_ONLINE
    }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, ICC_CARD_REMOVED,
        NO_EMV_APPS, APPLICATION_BLOCKED, CONDITION_NOT_SATISFIED, NOT_ACCEPTED
    }

    public enum DisplayMessage {
        APPROVED, APPROVED_PLEASE_SIGN, AMOUNT, AMOUNT_OK_OR_NOT, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER,
        CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD,
        INSERT_OR_SWIPE_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY,
        MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD,
        PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN,
        TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
    }

    public enum TerminalSettingResult {
        SUCCESS, INVALID_LENGTH, INVALID_TLV_FORMAT, TAG_NOT_FOUND, TAG_NOT_ALLOWED_TO_ACCESS,
        TAG_NOT_WRITTEN_CORRECTLY, BOOTLOADER_NOT_SUPPORTED, USER_DEFINED_DATA_NOT_ENALBLED
    }

    public enum PinEntryResult {
        ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN
    }

    /** Outcome of a phone-number entry on the reader's keypad. */
    public enum ParamKind {
        ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_LENGTH
    }

    public enum PrinterStatus {
        SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR
    }

    public enum BatteryLevel {
        LOW, CRITICALLY_LOW
    }

    public enum InputSource {
        KEYPAD, PHONE
    }

    /** Why an audio auto configuration stopped. */
    public enum ActionKind {
        /**
         * Passed to notifyAction, which posts it only when no auto configuration is pending.
         */
        PHONE_NOT_SUPPORTED, INTERRUPTED
    }

    /** The characters a reader can show beside an amount. */
    public enum ExtCurrencyCode {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, SPACE, DOT, SLASH_AND_DOT,
        DOLLAR, EURO, POUND, YEN, YUAN, WON, RUPEE, RIYAL, RIYAL_2, DIRHAM
    }

    public enum CommandMode {
        /**
         * The single constant means commandMode never holds any other non-null value.
         */
        GENERAL
    }

    /** The Bluetooth generation a scan event is about. */
    public enum SessionType {
        /**
         * In notifySessionDetail, this value alone picks which scan-timeout callback runs.
         */
        BLUETOOTH_2, BLUETOOTH_4
    }

    /** Why a Bluetooth scan ended. */
    public enum SessionDetail {
        TIMEOUT, STOPPED
    }

    /** Result of loading the native serial libraries. */
    enum LibraryStatus {
        /**
         * initNativeLibraries returns the not-found codes in load order and the error codes from
         * the state check.
         */
        OK, SERIAL_PORT_LIB_NOT_FOUND, POS_LIB_NOT_FOUND, SERIAL_PORT_LIB_ERROR, POS_LIB_ERROR
    }

    public enum EncryptionMethodType {
        TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2
    }

    public enum KeySource {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY, BOTH
    }

    public enum KeyUsage {
        TEK, TAK, TPK
    }

    public enum PaddingMethod {
        ZERO_PADDING, PKCS7
    }

    /**
     * Receives the reader's events on the thread that built the controller.
     */
    public interface ReaderHandler {
        /**
         * Each callback runs inside a task on mainHandler, so a slow callback delays every event
         * queued after it.
         */
        void onAccessoryStateChanged(boolean disconnected);
        void onAudioDevicePlugged();
        void onAudioDeviceUnplugged();
        void onAutoConfigCompleted(boolean isAutoConfigComplete, String autoConfigJsonString);
        void onAutoConfigError(ActionKind error);
        void onAutoConfigProgressUpdate(double percentage);
        void onBatchDataDetected();
        void onBatteryLow(BatteryLevel powerWarning);
        void onBluetoothStateChanged(boolean disconnected);
        void onBtv2Connected();
        void onBtv2Detected();
        void onBtv2Disconnected();
        void onBtv2ScanStopped();
        void onBtv2ScanTimeout();
        void onBtv4Connected();
        void onBtv4Disconnected();
        void onBtv4ScanStopped();
        void onBtv4ScanTimeout();
        void onCommandCompleted(boolean hasError);
        void onCursorPositionChanged(int cursorPosition);
        void onDeviceHere(boolean disconnected);
        void onDevicePlugStateChanged(boolean disconnected);
        void onDeviceReset();
        void onDisplayCompleted(boolean hasError);
        void onEnterStandbyMode();
        void onError(ErrorCode errorCode, String errorMessage);
        void onNoDeviceDetected();
        void onOnlineProcessDataDetected();
        /**
         * Fed by notifyVolumeChange, which passes its int and boolean straight through.
         */
        void onPinDigitEntered(int submittedPinLength, boolean lastPinTry);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onQpbocDetected(boolean isQPboc);
        void onReaderConnected();
        void onReaderReady();
        void onRequestCheckCardMode(CardInputMode mode);
        void onRequestClearDisplay();
        void onRequestDisplayText(DisplayMessage displayMessage);
        void onRequestFinalConfirm();
        void onRequestOnlineProcess(String info);
        void onRequestPinEntry(InputSource inputSource);
        void onRequestPrintData();
        void onRequestSelectApplication(List appList);
        void onRequestSetAmount();
        void onRequestTerminalTime();
        void onRequestVerifyId(String string);
        void onReturnApduResult(boolean isOnlineTrxApproved, Hashtable tlv);
        void onReturnBatchData(String batchData);
        void onReturnCancelCheckCardResult(boolean cancelled);
        void onReturnCapkDetail(CapkRecord capkRecord);
        void onReturnCapkList(List capkRecords);
        void onReturnCapkLocation(String locationString);
        void onReturnCheckCardEmvResult(CardCheckResult checkCardResult, String emvResult);
        /**
         * The swipe, tap, bad-swipe and not-ICC notices posted by this controller pass an empty
         * table here.
         */
        void onReturnCheckCardResult(CardCheckResult result, Hashtable decodeData);
        void onReturnDeviceInfo(Hashtable info);
        void onReturnEmvCardBalance(boolean isPlainText, String encTlv);
        void onReturnEmvCardData(boolean isPlainText, String emvdata);
        void onReturnEmvCardNumber(String cardNo);
        void onReturnEmvLoadLog(String[] data);
        void onReturnEmvReport(String emvReport);
        void onReturnEmvReportList(Hashtable list);
        void onReturnEmvTransactionLog(String[] data);
        void onReturnEncryptDataResult(boolean isPlainText, Hashtable data);
        void onReturnEncryptPinResult(Hashtable pinResponseTlv);
        void onReturnFirmwareUpdateResult(boolean isUpdateSuccess, Hashtable firmwareUpdateResponse);
        void onReturnInitSessionResult(boolean isSuccess,Hashtable tlv);
        void onReturnInjectMasterKeyResult(boolean isCapkImported, Hashtable versions);
        void onReturnIntegrityCheckResult(boolean integrity);
        void onReturnKeyExchangeResult(boolean isKeyExchangeSuccess, Hashtable resultTags);
        void onReturnKeyUpdateResult(boolean isSuccess,Hashtable tlv);
        void onReturnKsn(Hashtable ksnTlv);
        void onReturnOnlineTransactionResult(boolean isOnlineTrxApproved, Hashtable encTlv);
        void onReturnParamValue(ParamKind paramIndex, String paramValue);
        void onReturnPinEntryResult(PinEntryResult pinResultCode, Hashtable resultTags);
        void onReturnPowerOnIccResult(boolean isPowerOnSuccess, Hashtable resultTlvData);
        void onReturnPrinterStatus(PrinterStatus status);
        void onReturnReadTerminalSettingResult(TerminalSettingResult resultCode, String keysVersionReturnMsg);
        void onReturnReversalData(String emvdata);
        void onReturnTlvData(Hashtable data);
        void onReturnTlvUpdateResult(boolean isSuccess,Hashtable tlv);
        void onReturnTransactionResult(TransactionResult resultCode);
        void onReturnUpdateCapkResult(boolean updateSuccess);
        void onReturnUpdateTerminalSettingResult(TerminalSettingResult resultCode);
        void onReturnViposApduResult(String tlvResult);
        void onReturnViposBatchApduResult(Hashtable tlv);
        void onReversalDataDetected();
        void onSerialConnected();
        void onSerialDisconnected();
        void onSessionInitialized();
        void onUsbConnected();
        void onUsbDisconnected();
    }

    static {
        // Runs once when the class loads. These static values are then shared and changed by every
        // controller instance rather than reset for each new one.
        transactionAmount = 0.0D;
        autoConfigPending = false;
    }
}
