/*
 * Acts as the public front for a card reader reached over the audio jack, classic Bluetooth,
 * Bluetooth LE or native serial libraries. Most public commands first test the static
 * activeDevice: when a legacy controller is attached, the call is forwarded to it or answered with
 * CMD_NOT_SUPPORT; otherwise ensureNotDeleted runs and the DeviceModeController does the work.
 * Events and results travel the other way as small task objects posted to one Handler, so they run
 * later and in posting order on the thread that built this reader. The start and stop methods are
 * gated by the static mode from DeviceModeController.getMode, and several fields are static, so
 * every instance shares them. closeAudioSession ends the object's life by nulling the headset
 * receiver, after which guarded methods throw.
 */
package com.bbpos.callback;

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
import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.legacy.LegacyController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

public final class SwipeReader
{
  /**
   * Always the application context, never the one passed in; it registers and unregisters the
   * headset receiver and supplies the AudioManager.
   */
  Context appContext;
  DeviceListener listener;
  DeviceModeController modeController;
  BluetoothConnector bluetoothController;
  /**
   * Music stream volume read at construction, before adjustMediaVolume changes anything;
   * closeAudioSession writes it back.
   */
  private int savedVolume = 0;
  /**
   * Doubles as the alive flag: set from construction until closeAudioSession nulls it, and
   * ensureNotDeleted throws once it is null.
   */
  private HeadsetPlugReceiver headsetReceiver;
  /**
   * Last value passed to setHeadsetPlugged, kept so that only a false-to-true change triggers a
   * volume adjustment.
   */
  boolean headsetPlugged = false;
  /**
   * Serial and POS controllers and their callbacks are static and created lazily by
   * initSerialPort, so one pair serves every reader instance; each callback holds the reader that
   * first created it.
   */
  private static SerialPortController serialPortController;
  private static PosController posController;
  /**
   * Started and stopped only around serial mode, in startSerialMode and stopSerialMode.
   */
  private AudioRouteState bluetoothCallback;
  private static SerialPortCallback serialPortCallback;
  private static PosCallback posCallback;
  /**
   * A Handler built with no Looper argument binds to the Looper of the constructing thread, which
   * must have one; every task posted below runs there in FIFO order.
   */
  Handler handler = new Handler();
  /**
   * When non-null, public commands go to this legacy controller instead of the mode controller;
   * waitForDevice spins until it is set and the Bluetooth disconnect methods clear it.
   */
  protected static LegacyController activeDevice;
  /**
   * Audio-path controller; stopAudioSession and stopAudioMode stop it, delete it and null it, and
   * sendBytesBlocking waits for it to appear.
   */
  protected static EmvSwipeController emvSwipeController;
  /**
   * One-shot flag: the next notifyAutoConfigProgress consumes it, clears it and restarts auto
   * config instead of posting progress.
   */
  protected static boolean autoConfigPending = false;
  /**
   * Amount remembered by notifyAmount while no swipe controller exists; startAmountEntry resets it
   * to zero.
   */
  protected static double presetAmount = 0.0D;

  /**
   * Order matters: helpers get this reader first, the music volume is saved before any change, the
   * headset receiver is registered, and initModeController runs last because its ensureNotDeleted
   * needs headsetReceiver already set.
   */
  public SwipeReader(Context paramContext, DeviceListener paramDeviceListener)
  {
    this.appContext = paramContext.getApplicationContext();
    this.listener = paramDeviceListener;
    this.modeController = new DeviceModeController(this);
    this.bluetoothController = new BluetoothConnector(paramContext, this);
    this.bluetoothCallback = new AudioRouteState(this);

    // AudioSession.reader is static, so the most recently constructed reader replaces any earlier
    // one.
    AudioSession.reader = this;
    AudioManager localAudioManager = (AudioManager)this.appContext.getSystemService("audio");
    // Stream 3 is AudioManager.STREAM_MUSIC, the same stream every volume call in this class uses.
    this.savedVolume = localAudioManager.getStreamVolume(3);

    // HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug state at once
    // rather than waiting for the next plug event.
    IntentFilter localIntentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
    this.headsetReceiver = new HeadsetPlugReceiver(this, (byte)0);
    this.appContext.registerReceiver(this.headsetReceiver, localIntentFilter);
    initModeController();
  }

  /**
   * Guard for most public commands; after closeAudioSession, calls throw IllegalStateException
   * instead of reaching the mode controller or the unregistered receiver.
   */
  private void ensureNotDeleted()
  {
    if (this.headsetReceiver == null)
      throw new IllegalStateException("BBDeviceController has been deleted already");
  }

  /**
   * Sets the music stream for audio-jack use. Normally it targets the stream maximum minus
   * AudioSession.volumeOffset and, if a read-back shows the level was not applied, posts a retry
   * task instead of looping. Example: max 15 and offset 1 give a target of 14; a read-back of 12
   * posts MaxVolumeRetryTask.
   */
  final void adjustMediaVolume()
  {
    AudioManager localAudioManager = (AudioManager)this.appContext.getSystemService("audio");

    // For this model the stream is zeroed first, and one of the branches below still runs
    // afterwards; on the default branch that raises it to the target again.
    if (Build.MODEL.equalsIgnoreCase("MI 1SC"))
    {
      localAudioManager.setStreamVolume(3, 0, 0);
    }
    // With delayedVolumeSet on, nothing is set now; DelayedVolumeTask runs 300 ms later on the
    // handler thread and owns the change.
    if (AudioSession.delayedVolumeSet)
    {
      this.handler.postDelayed(new DelayedVolumeTask(this, localAudioManager), 300L);
    }
    else if (Build.MODEL.equalsIgnoreCase("vivo S11t"))
    {
      // This model is muted rather than raised toward the maximum.
      localAudioManager.setStreamVolume(3, 0, 0);
      // some devices ignore the first volume change, so retry on the handler
      if (localAudioManager.getStreamVolume(3) != 0)
      {
        this.handler.post(new MuteVolumeRetryTask(this, localAudioManager));
      }
    }
    else
    {
      // Flag 0 means no system volume UI is shown while the level changes.
      localAudioManager.setStreamVolume(3, localAudioManager.getStreamMaxVolume(3) - AudioSession.volumeOffset, 0);
      // The read-back uses the same target expression; only a mismatch queues MaxVolumeRetryTask.
      if (localAudioManager.getStreamVolume(3) != localAudioManager.getStreamMaxVolume(3) - AudioSession.volumeOffset)
      {
        this.handler.post(new MaxVolumeRetryTask(this, localAudioManager));
      }
    }
  }

  /**
   * Blocks the caller: posts SendBytesTask with the bytes and a fresh adapter, polls every 10 ms
   * until the static emvSwipeController is set and the adapter reports devicePlugged, then pauses
   * 500 ms more. There is no timeout, and since the task runs on the handler thread, calling this
   * on that thread keeps the task from running while the loop spins.
   */
  protected final void sendBytesBlocking(byte[] paramArrayOfByte)
  {
    EmvListenerAdapter localEmvListenerAdapter = new EmvListenerAdapter(this);
    this.handler.post(new SendBytesTask(this, localEmvListenerAdapter, paramArrayOfByte));
    // wait until the swipe controller exists and the adapter reports the device
    while ((emvSwipeController == null) || (!localEmvListenerAdapter.devicePlugged))
    {
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException localInterruptedException1)
      {
        // An interrupt does not end the wait; it is printed and polling resumes, so only the two
        // conditions end the loop.
        localInterruptedException1.printStackTrace();
      }
    }
    try
    {
      // Fixed 500 ms pause paid on every call once both conditions hold, before returning.
      Thread.sleep(500L);
    }
    catch (InterruptedException localInterruptedException2)
    {
      localInterruptedException2.printStackTrace();
    }
  }

  /**
   * Posts ConnectTask, then blocks the caller polling every 10 ms with no timeout until the static
   * activeDevice becomes non-null; the same handler-thread caution as sendBytesBlocking applies.
   */
  protected final void waitForDevice()
  {
    this.handler.post(new ConnectTask(this));

    while (activeDevice == null)
    {
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    }
  }

  protected final Context getAppContext()
  {
    return this.appContext;
  }

  /**
   * startMode takes one positional slot per transport; only the slots for the chosen
   * ConnectionType are filled and the rest stay null. Serial streams go into the last two slots.
   */
  protected final void openSerialStreams(InputStream paramInputStream, OutputStream paramOutputStream)
  {
    this.modeController.startMode(ConnectionType.SERIAL, null, null, null, null, false, null, null, paramInputStream, paramOutputStream);
  }

  /**
   * The socket fills the second slot and the flag sent to startMode is fixed at false.
   */
  protected final void openBluetoothSocket(BluetoothSocket paramBluetoothSocket, boolean paramBoolean)
  {
    this.modeController.startMode(ConnectionType.BLUETOOTH_2, paramBluetoothSocket, null, null, null, false, null, null, null, null);
  }

  /**
   * Gatt, characteristic and config fill slots three to five and paramObject the seventh; the
   * eighth, a settings table, stays null here, unlike in startAudioModeWith.
   */
  protected final void openBluetoothGatt(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, DeviceConfig paramDeviceConfig, boolean paramBoolean, Object paramObject)
  {
    this.modeController.startMode(ConnectionType.BLUETOOTH_4, null, paramBluetoothGatt, paramBluetoothGattCharacteristic, paramDeviceConfig, false, paramObject, null, null, null);
  }

  /**
   * Returns at once; the task carrying the list runs later on the handler thread.
   */
  protected final void notifyBluetoothDevices(List<BluetoothDevice> paramList)
  {
    this.handler.post(new ListTask(this, paramList));
  }

  /**
   * The static connectionPending flag is cleared synchronously, so it is already false when this
   * returns, before the task runs.
   */
  protected final void startAutoConfig()
  {
    DeviceModeController.connectionPending = false;
    this.handler.post(new StartAutoConfigTask(this));
  }

  /**
   * Classic Bluetooth teardown: calls internalFunction1(true, "") on the OTA singleton, then
   * closes and clears activeDevice only when the legacy comm mode is BLUETOOTH_2, and posts
   * ReceivedMessage whether or not anything was closed.
   */
  protected final void stopOtaAndDisconnect()
  {
    try
    {
      // getInstance is called with null arguments; any Throwable is swallowed so the disconnect
      // below always proceeds.
      BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
    }
    catch (Throwable localThrowable1)
    {
    }

    if (activeDevice != null)
    {
      if (LegacyController.getCommMode() == LegacyController.CommMode.BLUETOOTH_2)
      {
        activeDevice.closeBluetooth2();
        // Clearing it sends later public calls back through the mode controller path.
        activeDevice = null;
      }
    }

    this.handler.post(new ReceivedMessage(this));
  }

  /**
   * Same synchronous clearing of connectionPending as startAutoConfig, before its own task is
   * posted.
   */
  protected final void resetSerialMode()
  {
    DeviceModeController.connectionPending = false;
    this.handler.post(new ResetSerialModeTask(this));
  }

  /**
   * Bluetooth LE counterpart of stopOtaAndDisconnect; activeDevice is closed and cleared only in
   * BLUETOOTH_4 comm mode, and the task is posted in every case.
   */
  protected final void stopOtaAndDisconnectBluetooth4()
  {
    try
    {
      BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
    }
    catch (Throwable localThrowable1)
    {
    }

    if (activeDevice != null)
    {
      if (LegacyController.getCommMode() == LegacyController.CommMode.BLUETOOTH_4)
      {
        activeDevice.closeBluetooth4();
        activeDevice = null;
      }
    }

    this.handler.post(new StopOtaAndDisconnectBluetooth4Task(this));
  }

  protected final void startBluetoothScan() {
    this.handler.post(new NoArgTask(this));
  }

  protected final void stopBluetoothScan()
  {
    this.handler.post(new NoArgDispatchTask(this));
  }

  /**
   * Most methods from here share one shape: capture the arguments in a task object, post it and
   * return; tasks run in the order they were posted because one Handler serves them all.
   */
  protected final void notifyCheckCardMode(CheckCardMode paramCheckCardMode)
  {
    this.handler.post(new NotifyCheckCardModeTask(this, paramCheckCardMode));
  }

  protected final void cancelTransaction()
  {
    this.handler.post(new CancelTransactionTask(this));
  }

  protected final void getDeviceSerial()
  {
    this.handler.post(new GetDeviceSerialTask(this));
  }

  protected final void getDeviceInfo()
  {
    this.handler.post(new GetDeviceInfoTask(this));
  }

  protected final void getPinEntry()
  {
    this.handler.post(new GetPinEntryTask(this));
  }

  protected final void getEmvStatus()
  {
    this.handler.post(new GetEmvStatusTask(this));
  }

  protected final void notifyDetectedDevice(DetectedDevice paramDetectedDevice)
  {
    this.handler.post(new NotifyDetectedDeviceTask(this, paramDetectedDevice));
  }

  protected final void notifyInt(int paramInt)
  {
    this.handler.post(new NotifyIntTask(this, paramInt));
  }

  protected final void disconnect()
  {
    this.handler.post(new DisconnectTask(this));
  }

  protected final void notifyString(String paramString)
  {
    this.handler.post(new NotifyStringTask(this, paramString));
  }

  protected final void notifyDeviceStatus(DeviceStatus paramDeviceStatus)
  {
    this.handler.post(new NotifyDeviceStatusTask(this, paramDeviceStatus));
  }

  /**
   * The only public notify method, so code outside the package can post through it.
   */
  public final void notifyIntFlag(int paramInt, boolean paramBoolean)
  {
    this.handler.post(new NotifyIntFlagTask(this, paramInt, paramBoolean));
  }

  protected final void notifyStringList(List<String> paramList, boolean paramBoolean)
  {
    this.handler.post(new NotifyStringListTask(this, paramList, paramBoolean));
  }

  protected final void getBatteryLevel()
  {
    this.handler.post(new GetBatteryLevelTask(this));
  }

  protected final void powerOff()
  {
    this.handler.post(new PowerOffTask(this));
  }

  protected final void notifyText(String paramString)
  {
    this.handler.post(new NotifyTextTask(this, paramString));
  }

  protected final void notifyTable(Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyTableTask(this, paramHashtable));
  }

  protected final void notifyFlag(boolean paramBoolean)
  {
    this.handler.post(new NotifyFlagTask(this, paramBoolean));
  }

  protected final void notifyFlagTable(boolean paramBoolean, Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyFlagTableTask(this, paramBoolean, paramHashtable));
  }

  protected final void notifyMessage(String paramString)
  {
    this.handler.post(new NotifyMessageTask(this, paramString));
  }

  protected final void notifyPending(boolean paramBoolean)
  {
    this.handler.post(new NotifyPendingTask(this, paramBoolean));
  }

  protected final void notifyCurrency(CurrencyInfo paramCurrencyInfo)
  {
    this.handler.post(new NotifyCurrencyTask(this, paramCurrencyInfo));
  }

  protected final void notifyCurrencyList(List<CurrencyInfo> paramList)
  {
    this.handler.post(new NotifyCurrencyListTask(this, paramList));
  }

  protected final void notifyTextOption(String paramString)
  {
    this.handler.post(new NotifyTextOptionTask(this, paramString));
  }

  protected final void notifyPinModeTable(PinMode paramPinMode, Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyPinModeTableTask(this, paramPinMode, paramHashtable));
  }

  protected final void notifyDataTable(Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyDataTableTask(this, paramHashtable));
  }

  protected final void notifyReady(boolean paramBoolean)
  {
    this.handler.post(new NotifyReadyTask(this, paramBoolean));
  }

  protected final void notifyFlagText(boolean paramBoolean, String paramString)
  {
    this.handler.post(new NotifyFlagTextTask(this, paramBoolean, paramString));
  }

  protected final void notifyOptionFlagText(boolean paramBoolean, String paramString)
  {
    this.handler.post(new NotifyOptionFlagTextTask(this, paramBoolean, paramString));
  }

  protected final void notifyStatusMessage(String paramString)
  {
    this.handler.post(new NotifyStatusMessageTask(this, paramString));
  }

  protected final void notifyStrings(String[] paramArrayOfString)
  {
    this.handler.post(new NotifyStringsTask(this, paramArrayOfString));
  }

  protected final void notifyNotice(String paramString)
  {
    this.handler.post(new NotifyNoticeTask(this, paramString));
  }

  protected final void notifyMapTable(Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyMapTableTask(this, paramHashtable));
  }

  protected final void notifyStringArray(String[] paramArrayOfString)
  {
    this.handler.post(new NotifyStringArrayTask(this, paramArrayOfString));
  }

  protected final void notifyEnabled(boolean paramBoolean)
  {
    this.handler.post(new NotifyEnabledTask(this, paramBoolean));
  }

  protected final void notifyActive(boolean paramBoolean)
  {
    this.handler.post(new NotifyActiveTask(this, paramBoolean));
  }

  protected final void notifyFlagMap(boolean paramBoolean, Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyFlagMapTask(this, paramBoolean, paramHashtable));
  }

  protected final void notifyKeyTable(Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyKeyTableTask(this, paramHashtable));
  }

  protected final void notifyEmpty()
  {
    this.handler.post(new EmptyTask(this));
  }

  protected final void notifyResultTable(Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyResultTableTask(this, paramHashtable));
  }

  protected final void notifyPinModeText(PinMode paramPinMode, String paramString)
  {
    this.handler.post(new NotifyPinModeTextTask(this, paramPinMode, paramString));
  }

  protected final void notifyKeyText(KeyInfo paramKeyInfo, String paramString)
  {
    this.handler.post(new NotifyKeyTextTask(this, paramKeyInfo, paramString));
  }

  protected final void notifyKeyTypeTable(KeyType paramKeyType, Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyKeyTypeTableTask(this, paramKeyType, paramHashtable));
  }

  protected final void notifyRunning(boolean paramBoolean)
  {
    this.handler.post(new NotifyRunningTask(this, paramBoolean));
  }

  protected final void notifyStateTable(boolean paramBoolean, Hashtable<String, String> paramHashtable)
  {
    this.handler.post(new NotifyStateTableTask(this, paramBoolean, paramHashtable));
  }

  protected final void notifyFirmwareUpdate(FirmwareUpdateCallback paramFirmwareUpdateCallback)
  {
    this.handler.post(new NotifyFirmwareUpdateTask(this, paramFirmwareUpdateCallback));
  }

  protected final void notifyBatteryText(BatteryStatus paramBatteryStatus, String paramString)
  {
    this.handler.post(new NotifyBatteryTextTask(this, paramBatteryStatus, paramString));
  }

  protected final void notifyDisplayText(String paramString)
  {
    this.handler.post(new NotifyDisplayTextTask(this, paramString));
  }

  protected final void notifyConnectionState(ConnectionState paramConnectionState)
  {
    this.handler.post(new NotifyConnectionStateTask(this, paramConnectionState));
  }

  protected final void notifyOnOff(boolean paramBoolean)
  {
    this.handler.post(new NotifyOnOffTask(this, paramBoolean));
  }

  protected final void notifyBatteryStatus(BatteryStatus paramBatteryStatus)
  {
    this.handler.post(new NotifyBatteryStatusTask(this, paramBatteryStatus));
  }

  protected final void notifyIndexedTable(Hashtable<Integer, String> paramHashtable)
  {
    this.handler.post(new NotifyIndexedTableTask(this, paramHashtable));
  }

  protected final void notifyLog(String paramString)
  {
    this.handler.post(new NotifyLogTask(this, paramString));
  }

  protected final void notifyStatusFlagText(boolean paramBoolean, String paramString)
  {
    this.handler.post(new NotifyStatusFlagTextTask(this, paramBoolean, paramString));
  }

  /**
   * While autoConfigPending is set, the progress event is consumed: the flag is cleared, auto
   * config restarts on emvSwipeController and no progress task is posted. emvSwipeController is
   * used without a null test, so it must exist whenever the flag is true.
   */
  protected final void notifyAutoConfigProgress(AutoConfigProgress paramAutoConfigProgress)
  {
    if (autoConfigPending) {
      autoConfigPending = false;
      emvSwipeController.startAutoConfig();
    }
    else
    {
      this.handler.post(new NotifyAutoConfigProgressTask(this, paramAutoConfigProgress));
    }
  }

  /**
   * The amount is stored only while no swipe controller exists, but the task is posted either way.
   * Example: notifyAmount(12.5) before audio starts leaves presetAmount at 12.5 until
   * startAmountEntry resets it.
   */
  protected final void notifyAmount(double paramDouble)
  {
    if (emvSwipeController == null) {
      presetAmount = paramDouble;
    }
    this.handler.post(new NotifyAmountTask(this, paramDouble));
  }

  protected final void enableAudioVolumeControl()
  {
    this.handler.post(new EnableAudioVolumeControlTask(this));
  }

  protected final void disableAudioVolumeControl()
  {
    this.handler.post(new DisableAudioVolumeControlTask(this));
  }

  protected final void notifyDeviceInfo(DeviceInfoCallback paramDeviceInfoCallback)
  {
    this.handler.post(new NotifyDeviceInfoTask(this, paramDeviceInfoCallback));
  }

  protected final void cancelPinEntry()
  {
    this.handler.post(new CancelPinEntryTask(this));
  }

  /**
   * commandPending is cleared synchronously, before the result task runs.
   */
  protected final void notifyStateFlag(boolean paramBoolean)
  {
    DeviceModeController.commandPending = false;
    this.handler.post(new NotifyStateFlagTask(this, paramBoolean));
  }

  /**
   * Clears both pending flags synchronously, then posts the abort task.
   */
  protected final void abortTransaction()
  {
    DeviceModeController.commandPending = false;
    DeviceModeController.connectionPending = false;
    this.handler.post(new AbortTransactionTask(this));
  }

  /**
   * Calls the OTA singleton, clears commandPending and, if a swipe controller exists, stops its
   * audio, deletes it and nulls it; in AUDIO mode the mode is then stopped and started again
   * through startAudioMode. StopAudioSessionTask is posted in every case.
   */
  protected final void stopAudioSession()
  {
    try
    {
      BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "");
    }
    catch (Throwable localThrowable1)
    {
    }

    DeviceModeController.commandPending = false;
    if (emvSwipeController != null)
    {
      emvSwipeController.stopAudio();
      emvSwipeController.deleteEmvSwipeController();
      emvSwipeController = null;
      // getConnectionType runs ensureNotDeleted, so this throws once the reader is closed.
      if (getConnectionType() == ConnectionType.AUDIO)
      {
        DeviceModeController.stopMode(ConnectionType.AUDIO);
        // startAudioMode only starts audio when getMode reports NONE after stopMode; otherwise it
        // may report INVALID_FUNCTION_IN_CURRENT_MODE.
        startAudioMode();
      }
    }
    this.handler.post(new StopAudioSessionTask(this));
  }

  /**
   * Before reporting, chooses an internalFunction1 call on the OTA singleton: communication-type
   * errors pass an empty message, unsupported-command and firmware errors pass a fixed text, and
   * TIMEOUT passes its own text; other codes make no OTA call. The three groups share no code, so
   * at most one call runs.
   */
  protected final void notifyError(ErrorCode error, String paramString)
  {
    if ((error == ErrorCode.COMM_ERROR) || (error == ErrorCode.CRC_ERROR) || (error == ErrorCode.DEVICE_BUSY) || (error == ErrorCode.INPUT_INVALID) || (error == ErrorCode.WAITING_FOR_DEVICE) || (error == ErrorCode.UNKNOWN)) {
      try
      {
        BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "");
      }
      catch (Throwable localThrowable1)
      {
      }
    }
    if ((error == ErrorCode.CMD_NOT_AVAILABLE) || (error == ErrorCode.CMD_NOT_SUPPORT) || (error == ErrorCode.FIRMWARE_NOT_SUPPORTED)) {
      try
      {
        BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "Device cannot support OTA");
      }
      catch (Throwable localThrowable2)
      {
      }
    }
    if (error == ErrorCode.TIMEOUT) {
      try
      {
        BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "Device timeout");
      }
      catch (Throwable localThrowable3)
      {
      }
    }

    DeviceModeController.commandPending = false;
    // The error and message travel to the handler thread in a TlvParser object, which must be a
    // Runnable since it is posted; commandPending is already false by then.
    this.handler.post(new TlvParser(this, error, paramString));
  }

  protected final void clearDisplay()
  {
    this.handler.post(new ClearDisplayTask(this));
  }

  protected final void notifyInfo(String paramString)
  {
    this.handler.post(new NotifyInfoTask(this, paramString));
  }

  protected final void notifyDisplayMessage(DisplayMessage paramDisplayMessage, String paramString)
  {
    this.handler.post(new NotifyDisplayMessageTask(this, paramDisplayMessage, paramString));
  }

  protected final void notifyDisplayLanguage(DisplayMessage paramDisplayMessage, DisplayLanguage paramDisplayLanguage, String paramString)
  {
    this.handler.post(new NotifyDisplayLanguageTask(this, paramDisplayMessage, paramDisplayLanguage, paramString));
  }

  protected final void notifyDisplayFlag(DisplayMessage paramDisplayMessage, boolean paramBoolean)
  {
    this.handler.post(new NotifyDisplayFlagTask(this, paramDisplayMessage, paramBoolean));
  }

  /**
   * Public commands from here share one dispatch: with a legacy device attached, the call is
   * forwarded to activeDevice or answered with CMD_NOT_SUPPORT; otherwise ensureNotDeleted runs
   * and the mode controller handles it. ensureNotDeleted is not checked on the legacy branch.
   */
  public final void startAudioSession()
  {
    if (activeDevice != null) {
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    } else {
      ensureNotDeleted();
      this.modeController.startAudioSession();
    }
  }

  public final void getCardData() {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      // Goes to a static method of DeviceModeController, not the instance held here.
      DeviceModeController.getCardData();
    }
  }

  public final void getPinBlock() {
    if (activeDevice != null)
      activeDevice.getPinBlock();
    else {
      ensureNotDeleted();
      this.modeController.getPinBlock();
    }
  }

  public final void startSerialSession() {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.startSerialSession();
    }
  }

  public final void stopSerialSession()
  {
    if (activeDevice != null)
      activeDevice.stopSerialSession();
    else {
      ensureNotDeleted();
      this.modeController.stopSerialSession();
    }
  }

  public final void getFirmwareVersion()
  {
    if (activeDevice != null)
      activeDevice.getFirmwareVersion();
    else {
      ensureNotDeleted();
      this.modeController.getFirmwareVersion();
    }
  }

  /**
   * For a legacy device the checkCardMode entry is translated in the caller's table to
   * LegacyController.CardMode: SWIPE, INSERT, TAP and SWIPE_OR_INSERT map by name and other modes
   * leave legacyMode null. An absent key or a value of another type gives INPUT_INVALID instead.
   */
  public final void checkCard(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
    {
      Object modeValue = paramHashtable.get("checkCardMode");
      if ((modeValue instanceof CheckCardMode)) {
        CheckCardMode mode = (CheckCardMode)modeValue;
        LegacyController.CardMode legacyMode = null;
        if (mode != null)
          switch (mode)
          {
          case SWIPE:
            legacyMode = LegacyController.CardMode.SWIPE;
            break;
          case INSERT:
            legacyMode = LegacyController.CardMode.INSERT;
            break;
          case TAP:
            legacyMode = LegacyController.CardMode.TAP;
            break;
          case SWIPE_OR_INSERT:
            legacyMode = LegacyController.CardMode.SWIPE_OR_INSERT;
            break;
          default:
            break;
          }
        paramHashtable.put("checkCardMode", legacyMode);
        activeDevice.checkCard(paramHashtable);
      }
      else {
        notifyError(ErrorCode.INPUT_INVALID, ""); }
    }
    else {
      ensureNotDeleted();
      this.modeController.checkCard(paramHashtable);
    }
  }

  /**
   * Static and independent of any instance, so it works without the deleted check; parsing is done
   * by PosCallback.parseResponse.
   */
  public static Hashtable<String, String> decodeHashtable(String paramString)
  {
    return PosCallback.parseResponse(paramString);
  }

  /**
   * On the legacy path the data entry must exist and be a String; a failed cast or any exception
   * from sendRawData gives INPUT_INVALID, as does an absent key.
   */
  public final void sendRawData(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
    {
      if (paramHashtable.containsKey("data"))
        try {
          activeDevice.sendRawData((String)paramHashtable.get("data"));
          return;
        } catch (Exception localException2) {
          notifyError(ErrorCode.INPUT_INVALID, ""); return;
        }
      notifyError(ErrorCode.INPUT_INVALID, "");
    } else {
      ensureNotDeleted();
      this.modeController.sendRawData(paramHashtable);
    }
  }

  public final void configureDevice(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.configureDevice(paramHashtable);
    }
  }

  public final void setDeviceParams(Hashtable<String, String> paramHashtable)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setDeviceParams(paramHashtable);
    }
  }

  public final void setDeviceOption(String paramString)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setDeviceOption(paramString);
    }
  }

  public final void startPinEntry()
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.startPinEntry();
    }
  }

  public final void pollCard()
  {
    if (activeDevice != null)
      activeDevice.pollCard();
    else {
      ensureNotDeleted();
      this.modeController.pollCard();
    }
  }

  public final void setSwipeOptions(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setSwipeOptions(paramHashtable);
    }
  }

  public final void readCardData()
  {
    if (activeDevice != null)
      activeDevice.readCardData();
    else {
      ensureNotDeleted();
      this.modeController.readCardData();
    }
  }

  public final void stopCardReading()
  {
    if (activeDevice != null)
      activeDevice.stopCardReading();
    else {
      ensureNotDeleted();
      this.modeController.stopCardReading();
    }
  }

  public final void setTransactionOptions(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setTransactionOptions(paramHashtable);
    }
  }

  public final void setTerminalText(String paramString)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setTerminalText(paramString);
    }
  }

  public final void startPinInput()
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.startPinInput();
    }
  }

  public final void setKeyOptions(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setKeyOptions(paramHashtable);
    }
  }

  public final void startKeyLoad()
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.startKeyLoad();
    }
  }

  public final void startFirmwareUpdate()
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.startFirmwareUpdate();
    }
  }

  public final void startBatteryCheck()
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.startBatteryCheck();
    }
  }

  public final void enterStandby()
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.enterStandby();
    }
  }

  /**
   * Runs no legacy routing; the constructor calls it, and later calls still require the reader not
   * to be closed.
   */
  public final void initModeController()
  {
    ensureNotDeleted();
    this.modeController.initialize();
  }

  public final void setVolumeLevel(int paramInt)
  {
    if (activeDevice != null)
      activeDevice.setVolumeLevel(paramInt);
    else {
      ensureNotDeleted();
      this.modeController.setVolumeLevel(paramInt);
    }
  }

  public final void setPinOptions(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setPinOptions(paramHashtable);
    }
  }

  public final void setMuted(boolean paramBoolean)
  {
    if (activeDevice != null)
      activeDevice.setMuted(paramBoolean);
    else {
      ensureNotDeleted();
      this.modeController.setMuted(paramBoolean);
    }
  }

  public final void setSerialText(String paramString)
  {
    if (activeDevice != null)
      activeDevice.setSerialText(paramString);
    else {
      ensureNotDeleted();
      this.modeController.setSerialText(paramString);
    }
  }

  public final void setHostName(String paramString)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setHostName(paramString);
    }
  }

  public final void setMerchantName(String paramString)
  {
    if (activeDevice != null)
      activeDevice.setMerchantName(paramString);
    else {
      ensureNotDeleted();
      this.modeController.setMerchantName(paramString);
    }
  }

  public final void setSoundEnabled(boolean paramBoolean)
  {
    if (activeDevice != null)
      activeDevice.setSoundEnabled(paramBoolean);
    else {
      ensureNotDeleted();
      this.modeController.setSoundEnabled(paramBoolean);
    }
  }

  /**
   * The legacy path turns the table into positional arguments. amount and cashbackAmount are built
   * by string concatenation, so a Double 12.5 becomes "12.5" and an absent key becomes the text
   * "null". transactionType maps by name to TransactionCategory, and an absent or unmapped type
   * leaves null. A value of the wrong type throws ClassCastException, which becomes INPUT_INVALID
   * and a false result.
   */
  public final boolean startPayment(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
    {
      LegacyController.CurrencySymbol[] currencySymbols;
      String amount; String cashbackAmount; String currencyCode; LegacyController.TransactionCategory transactionCategory;
      try {
        amount = paramHashtable.get("amount") + "";
        cashbackAmount = paramHashtable.get("cashbackAmount") + "";
        currencyCode = (String)paramHashtable.get("currencyCode");
        TransactionType localTransactionType = (TransactionType)paramHashtable.get("transactionType");
        transactionCategory = null;
        if (localTransactionType != null)
          switch (localTransactionType)
          {
          case GOODS:
            transactionCategory = LegacyController.TransactionCategory.GOODS; break;
          case SERVICES:
            transactionCategory = LegacyController.TransactionCategory.SERVICES; break;
          case CASHBACK:
            transactionCategory = LegacyController.TransactionCategory.CASHBACK; break;
          case INQUIRY:
            transactionCategory = LegacyController.TransactionCategory.INQUIRY; break;
          case TRANSFER:
            transactionCategory = LegacyController.TransactionCategory.TRANSFER; break;
          case PAYMENT:
            transactionCategory = LegacyController.TransactionCategory.PAYMENT; break;
          case REFUND:
            transactionCategory = LegacyController.TransactionCategory.REFUND; break;
          default:
            break;
          }
        currencySymbols = LegacyTypeConverter.convertCurrencyCharacters((CurrencyCharacter[])paramHashtable.get("currencyCharacters"));
      } catch (Exception localException1) {
        notifyError(ErrorCode.INPUT_INVALID, "");
        return false;
      }
      // The legacy controller's own result is returned unchanged.
      return activeDevice.startPayment(amount, cashbackAmount, currencyCode, transactionCategory, currencySymbols);
    }
    ensureNotDeleted();
    return this.modeController.startPayment(paramHashtable);
  }

  /**
   * Never routed to activeDevice; the label goes to a static method of DeviceModeController.
   */
  public final void setDeviceLabel(String paramString)
  {
    ensureNotDeleted();
    DeviceModeController.setDeviceLabel(paramString);
  }

  public final void startAmountEntry() {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      // Reset before amount entry starts, so an amount kept by an earlier notifyAmount does not
      // carry over.
      presetAmount = 0.0D;
      this.modeController.startAmountEntry();
    }
  }

  /**
   * Same translation pattern as checkCard: START and START_WITH_FORCE_ONLINE map by name into the
   * caller's table, other options leave legacyOption null, and a wrong or absent value gives
   * INPUT_INVALID.
   */
  public final void setEmvOptions(Hashtable<String, Object> paramHashtable)
  {
    if (activeDevice != null)
    {
      Object optionValue = paramHashtable.get("emvOption");
      if ((optionValue instanceof EmvOption)) {
        EmvOption option = (EmvOption)optionValue;
        LegacyController.EmvStartOption legacyOption = null;
        if (option != null)
          switch (option)
          {
          case START:
            legacyOption = LegacyController.EmvStartOption.START;
            break;
          case START_WITH_FORCE_ONLINE:
            legacyOption = LegacyController.EmvStartOption.START_WITH_FORCE_ONLINE;
            break;
          default:
            break;
          }
        paramHashtable.put("emvOption", legacyOption);
        activeDevice.setEmvOptions(paramHashtable);
      }
      else {
        notifyError(ErrorCode.INPUT_INVALID, ""); }
    }
    else {
      ensureNotDeleted();
      this.modeController.setEmvOptions(paramHashtable);
    }
  }

  public final void setCurrencyCode(CurrencyInfo paramCurrencyInfo)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setCurrencyCode(paramCurrencyInfo);
    }
  }

  public final void setEmvTags(Hashtable<Integer, String[]> paramHashtable)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setEmvTags(paramHashtable);
    }
  }

  public final void setTagValue(String paramString)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setTagValue(paramString);
    }
  }

  public final void setAppId(String paramString)
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.setAppId(paramString);
    }
  }

  public final void startStatusCheck()
  {
    if (activeDevice != null)
      notifyError(ErrorCode.CMD_NOT_SUPPORT, "");
    else {
      ensureNotDeleted();
      this.modeController.startStatusCheck();
    }
  }

  /**
   * Acts only when no mode is active: starts AUDIO, then adjusts volume only if isConnected
   * reports the headset present. An exception from either step becomes FAIL_TO_START_AUDIO. In
   * AUDIO mode a call does nothing, and any other mode gives INVALID_FUNCTION_IN_CURRENT_MODE.
   */
  public final void startAudioMode()
  {
    ensureNotDeleted();
    if (DeviceModeController.getMode() == ConnectionType.NONE) try {
        this.modeController.startMode(ConnectionType.AUDIO, null, null, null, null, false, null, null, null, null);
        if (!isConnected()) return;
        adjustMediaVolume(); } catch (Exception localException1) {
        notifyError(ErrorCode.FAIL_TO_START_AUDIO, "");
      }
    else if (DeviceModeController.getMode() != ConnectionType.AUDIO)
      notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
  }

  /**
   * Same gating as startAudioMode, but the table fills the eighth startMode slot and no connection
   * check or volume step follows.
   */
  public final void startAudioModeWith(Hashtable<String, String> paramHashtable)
  {
    ensureNotDeleted();
    if (DeviceModeController.getMode() == ConnectionType.NONE) try {
        this.modeController.startMode(ConnectionType.AUDIO, null, null, null, null, false, null, paramHashtable, null, null);
      } catch (Exception localException1) {
        notifyError(ErrorCode.FAIL_TO_START_AUDIO, "");
      }
    else if (DeviceModeController.getMode() != ConnectionType.AUDIO)
      notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
  }

  /**
   * In AUDIO mode it tears down the swipe controller, stops the mode and releases AudioSession if
   * active; in NONE it reports an error; in any other mode it does nothing.
   */
  public final void stopAudioMode()
  {
    ensureNotDeleted();
    if (DeviceModeController.getMode() == ConnectionType.AUDIO) {
      if (emvSwipeController != null) {
        emvSwipeController.stopAudio();
        emvSwipeController.deleteEmvSwipeController();
        emvSwipeController = null;
      }
      DeviceModeController.stopMode(ConnectionType.AUDIO);
      if (AudioSession.active)
        AudioSession.release();
    }
    else if (DeviceModeController.getMode() == ConnectionType.NONE) {
      notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    }
  }

  /**
   * Only starts a classic Bluetooth link when no mode is active; the connector receives both the
   * device and the socket.
   */
  public final void connectBluetooth(BluetoothDevice paramBluetoothDevice, BluetoothSocket paramBluetoothSocket)
  {
    ensureNotDeleted();
    if (DeviceModeController.getMode() == ConnectionType.NONE) {
      this.bluetoothController.connectBluetooth2(paramBluetoothDevice, paramBluetoothSocket);
    }
    else
    {
      notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    }
  }

  /**
   * Closes classic Bluetooth through the connector and then stops BLUETOOTH_2 mode, without
   * testing the current mode first.
   */
  public final void startBluetooth2Mode()
  {
    ensureNotDeleted();
    this.bluetoothController.closeBluetooth2();
    DeviceModeController.stopMode(ConnectionType.BLUETOOTH_2);
  }

  public final void connectBluetoothGatt(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, DeviceConfig paramDeviceConfig, Object paramObject)
  {
    ensureNotDeleted();
    if (DeviceModeController.getMode() == ConnectionType.NONE) {
      this.bluetoothController.connectBluetooth4(paramBluetoothGatt, paramBluetoothGattCharacteristic, paramDeviceConfig, paramObject);
    }
    else
    {
      notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    }
  }

  /**
   * Closes Bluetooth LE through the connector and then stops BLUETOOTH_4 mode, without testing the
   * current mode first.
   */
  public final void startBluetooth4Mode()
  {
    ensureNotDeleted();
    this.bluetoothController.closeBluetooth4();
    DeviceModeController.stopMode(ConnectionType.BLUETOOTH_4);
  }

  /**
   * A library problem is reported before the mode is checked. When the mode is NONE, the route
   * state starts, then the serial port opens, then the POS controller opens, prepares, powers on
   * and starts receiving and sending in that order; any exception gives FAIL_TO_START_SERIAL.
   */
  public final void startSerialMode()
  {
    ensureNotDeleted();
    SerialInitResult localSerialInitResult = initSerialPort();
    if (localSerialInitResult != SerialInitResult.OK) {
      notifyError(ErrorCode.FAIL_TO_START_SERIAL, "");
    }
    else if (DeviceModeController.getMode() == ConnectionType.NONE)
      try {
        if (serialPortController == null) {
          serialPortCallback = new SerialPortCallback(this);
          serialPortController = new SerialPortController(this.appContext, serialPortCallback);
        }
        if (posController == null) {
          posCallback = new PosCallback(this);
          posController = new PosController(this.appContext, posCallback);
        }
        this.bluetoothCallback.start();
        serialPortController.open();
        posController.open();
        posController.prepare();
        posController.powerOn();
        posController.startReceiving();
        posController.startSending();
      } catch (Exception localException) {
        notifyError(ErrorCode.FAIL_TO_START_SERIAL, "");
      }
    else
      notifyError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
  }

  /**
   * Re-runs initSerialPort as a readiness check; only an OK result stops the route state and
   * closes both controllers, while stopMode(SERIAL) runs in every case.
   */
  public final void stopSerialMode()
  {
    ensureNotDeleted();
    if (initSerialPort() == SerialInitResult.OK) {
      this.bluetoothCallback.stop();
      serialPortController.close();
      posController.close();
    }
    DeviceModeController.stopMode(ConnectionType.SERIAL);
  }

  /**
   * Returns the first failure in this order: serial_port load, pos load, then checkLibrary
   * results, where 1 means usable. Example: serial 1 and pos 0 give POS_LIB_ERROR; if both fail,
   * SERIAL_PORT_LIB_ERROR wins. Repeat loadLibrary calls for an already loaded library are
   * ignored, and the static controllers are created here if absent.
   */
  private SerialInitResult initSerialPort()
  {
    try {
      System.loadLibrary("serial_port");
    }
    catch (UnsatisfiedLinkError localUnsatisfiedLinkError1) {
      return SerialInitResult.SERIAL_PORT_LIB_NOT_FOUND;
    }
    try {
      System.loadLibrary("pos");
    }
    catch (UnsatisfiedLinkError localUnsatisfiedLinkError2) {
      return SerialInitResult.POS_LIB_NOT_FOUND;
    }
    if (serialPortController == null) {
      serialPortCallback = new SerialPortCallback(this);
      serialPortController = new SerialPortController(this.appContext, serialPortCallback);
    }
    if (posController == null) {
      posCallback = new PosCallback(this);
      posController = new PosController(this.appContext, posCallback);
    }
    int i = serialPortController.checkLibrary();
    int j = posController.checkLibrary();
    if ((i == 1) && (j == 1))
      return SerialInitResult.OK;
    if (i != 1) {
      return SerialInitResult.SERIAL_PORT_LIB_ERROR;
    }
    return SerialInitResult.POS_LIB_ERROR;
  }

  public static String getSdkVersion()
  {
    return "1.0.0-beta87";
  }

  /**
   * The mode is static in DeviceModeController, so every reader instance sees the same value.
   */
  public final ConnectionType getConnectionType()
  {
    ensureNotDeleted();
    return DeviceModeController.getMode();
  }

  /**
   * Volume is adjusted only on a false-to-true change while the receiver reports both a microphone
   * and a plugged state and the mode is AUDIO. Example: stored false, call with true, microphone
   * present, mode AUDIO runs adjustMediaVolume; a repeated true does nothing. The new value is
   * stored in every case.
   */
  public final void setHeadsetPlugged(boolean paramBoolean)
  {
    ensureNotDeleted();
    if ((this.headsetPlugged != paramBoolean) && (paramBoolean) && (this.headsetReceiver.hasMicrophone) && (this.headsetReceiver.plugged) && (getConnectionType() != null) && (getConnectionType() == ConnectionType.AUDIO))
    {
      adjustMediaVolume();
    }
    this.headsetPlugged = paramBoolean;
  }

  /**
   * Final teardown: stops AUDIO or either Bluetooth mode, leaving SERIAL to stopSerialMode,
   * unregisters the receiver with any exception swallowed, restores the saved music volume, nulls
   * headsetReceiver and releases AudioSession if active. A second call throws at the first
   * getConnectionType, before any of this runs.
   */
  public final void closeAudioSession()
  {
    if ((getConnectionType() == ConnectionType.AUDIO) || (getConnectionType() == ConnectionType.BLUETOOTH_2) || (getConnectionType() == ConnectionType.BLUETOOTH_4))
    {
      DeviceModeController.stopMode(getConnectionType());
    }
    try {
      this.appContext.unregisterReceiver(this.headsetReceiver);
    }
    catch (Exception localException)
    {
    }
    AudioManager localAudioManager = (AudioManager)this.appContext.getSystemService("audio");
    localAudioManager.setStreamVolume(3, this.savedVolume, 0);
    this.headsetReceiver = null;
    if (AudioSession.active)
      AudioSession.release();
  }

  /**
   * AUDIO reports the headset receiver's own state; BLUETOOTH_2, BLUETOOTH_4 and SERIAL return
   * true once that mode is set, without probing the link; NONE or any other mode gives false.
   */
  public final boolean isConnected() {
    ensureNotDeleted();
    if (getConnectionType() == ConnectionType.AUDIO)
      return HeadsetPlugReceiver.access$200(this.headsetReceiver);
    if (getConnectionType() == ConnectionType.BLUETOOTH_2)
      return true;
    if (getConnectionType() == ConnectionType.BLUETOOTH_4)
      return true;
    if (getConnectionType() == ConnectionType.SERIAL) {
      return true;
    }
    return false;
  }
}
