/*
 * Drives an audio-jack card reader of one of three kinds, probing kinds in turn until one answers,
 * then relaying its events to the app. Construction registers a headset-plug receiver, maximises
 * the music and ring volumes and posts a ReaderStartTask after 500 ms. connect starts with the
 * preferred kind or the one saved in shared preferences. deviceTimeout then rotates Shuttle,
 * Rambler, Walker, Shuttle until readerConnected records and saves a kind. Controller callbacks
 * become numbered ReaderHandler messages or direct device-handler calls, while readerType,
 * pendingType, connecting and autoConfigActive carry the connection state between them.
 */
package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.util.CardFlightLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Reader implements WalkerReaderListener {

    // Check if the reader is in auto config, i.e. sending out tone for the first swipe
    private boolean autoConfigActive = false;

    // The reader type currently being tried, AUTO_DETECT when none is being tried.
    private ReaderType pendingType = ReaderType.AUTO_DETECT;

    // The reader type that has been set after it responded.
    private ReaderType readerType = ReaderType.AUTO_DETECT;

    /**
     * Kind named by the int constructors. Anything but AUTO_DETECT makes connect try it first
     * instead of the saved kind.
     */
    private ReaderType preferredType = ReaderType.AUTO_DETECT;

    // When set, a device timeout with no reader set does not try the next reader type
    private boolean fastConnect = false;

    /**
     * Stays -1 until setSwipeTimeoutDuration succeeds, then is handed to the active controller's
     * timeout setter.
     */
    private int swipeTimeout = -1;

    private HashMap extras = null;

    /**
     * Registered for ACTION_HEADSET_PLUG in commonInit and unregistered by StopReader.
     */
    private BroadcastReceiver headsetReceiver;

    /**
     * Assigned only inside setAudioToMax, which commonInit reaches through
     * registerHeadsetReceiver. connect and hasAttachedReader read it, so it must be set before
     * either runs.
     */
    private AudioManager audioManager;

    /**
     * Reset to 0 by connect. hasAttachedReader reports no reader once it equals the number of
     * ReaderType constants (4).
     */
    int typeIndex = 0;

    boolean enabled = true;

    /**
     * Guards connect against overlapping attempts. destroyReaders clears it, which is why the try
     * methods save and restore it around that call.
     */
    volatile boolean connecting = false;

    /**
     * Application context, used for the receiver, the preferences and every controller.
     */
    Context appContext;

    /**
     * Private preferences holding the last kind that connected, under LAST_USED_READER_KEY.
     */
    private SharedPreferences preferences;

    /**
     * Static, so the last Walker serial number is seen through every instance; it reads "N/A"
     * until walkerSerialNumber runs.
     */
    public static String serialNumber = "N/A";

    /**
     * Volatile so the double-checked locking in getDefault publishes a fully built Reader.
     */
    static volatile Reader instance;

    /**
     * The context matters only on the first call. Later calls return the same Reader whatever
     * context they pass, until tearDown clears it.
     */
    public static Reader getDefault(Context context) {
        if (instance == null) {
            synchronized (Reader.class) {
                if (instance == null) {
                    instance = new Reader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sets the handler on this Reader and returns it for chaining.
     */
    public Reader setDeviceHandler(CardFlightDeviceHandler deviceHandler) {
        this.deviceHandler = deviceHandler;
        return this;
    }

    /**
     * Like setDeviceHandler, returns this so both setters can be chained after getDefault.
     */
    public Reader setAutoConfigHandler(CardFlightAutoConfigHandler autoConfigHandler) {
        this.autoConfigHandler = autoConfigHandler;
        return this;
    }

    /**
     * Stops the singleton and drops it so the next getDefault builds a fresh one. Readers made
     * with the public constructors are untouched.
     */
    public static void tearDown() {
        if (instance !=  null) {
            instance.StopReader();
            instance = null;
        }
    }

    /**
     * Static because walkerReader is a static field shared by every Reader; it reaches whatever
     * Walker controller the last try created.
     */
    public static void selectApplication(int ApplicationID) {
        walkerReader.selectApplication(ApplicationID);
    }

    /**
     * Cleared by StopReader, after which the callbacks that check for null stop reporting.
     */
    CardFlightDeviceHandler deviceHandler = null;
    CardFlightAutoConfigHandler autoConfigHandler = null;

    /**
     * True once setReader has recorded a concrete kind; destroyReaders sets it back to false.
     */
    public boolean hasReader() {
        return this.readerType != ReaderType.AUTO_DETECT;
    }

    public boolean hasAutoConfigHandler() {
        return this.autoConfigHandler != null;
    }


    /**
     * Leaves both handlers null, so getDefault callers attach them with the chaining setters.
     */
    Reader(Context context) {
        // Only for use when creating a singleton
        commonInit(context);
    }

    public Reader(Context context, CardFlightDeviceHandler deviceHandler) {
        this.deviceHandler = deviceHandler;
        commonInit(context);
    }

    public Reader(Context context, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler autoConfigHandler) {
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;
        commonInit(context);
    }

    /**
     * The int goes through ReaderType.fromInteger, so 3 gives WALKER_READER and 9 falls back to
     * AUTO_DETECT.
     */
    public Reader(Context context, CardFlightDeviceHandler deviceHandler, int preferredType) {
        this.deviceHandler = deviceHandler;
        this.preferredType = ReaderType.fromInteger(preferredType, ReaderType.AUTO_DETECT);
        commonInit(context);
    }

    public Reader(Context context, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler autoConfigHandler, int preferredType) {
        this.preferredType = ReaderType.fromInteger(preferredType, ReaderType.AUTO_DETECT);
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;
        commonInit(context);
    }

    /**
     * fastConnect stops deviceTimeout from trying further kinds when none has connected.
     */
    public Reader(Context context, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler autoConfigHandler, int preferredType, boolean fastConnect) {
        this.fastConnect = fastConnect;
        this.preferredType = ReaderType.fromInteger(preferredType, ReaderType.AUTO_DETECT);
        this.deviceHandler = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;
        commonInit(context);
    }



    /**
     * Order matters: appContext must exist before the receiver, preferences and audio manager are
     * obtained, and registering the receiver is what assigns audioManager.
     */
    private void commonInit(Context context) {
        CardFlightLogger.log("Reader: commonInit");

        appContext = context.getApplicationContext();
        headsetReceiver = createHeadsetReceiver();
        preferences = appContext.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);

        registerHeadsetReceiver();

        // A plain Handler binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one.
        final Handler handler = new Handler();
        handler.postDelayed(new ReaderStartTask(this), 500);
    }

    /**
     * Synchronized so two callers cannot both pass the connecting check.
     */
    final synchronized void connect() {
        CardFlightLogger.log("Connecting...");
        // If a reader isnt plugged in, return
        if (!audioManager.isWiredHeadsetOn()) {
            CardFlightLogger.log("Reader: connect: Cannot connect - No reader attached.");
            // Sends the same message code (2) that readerDisconnected sends.
            handler.sendMessage(
                    handler.obtainMessage(2)
            );
            return;
        }

        // If the reader is not already connecting
        if  (!connecting) {
            // Set values to default
            typeIndex = 0;

            // destroyReaders clears connecting and both type fields, so connecting is set true
            // only afterwards.
            destroyReaders();

            connecting = true;
            // If there is an explicit reader type to be called upon
            if (preferredType != ReaderType.AUTO_DETECT) {
                startReader(preferredType, autoConfigActive);
            } else {
                // With nothing saved, the stored value is AUTO_DETECT, which startReader treats as
                // Shuttle.
                startReader(lastUsedReaderType(), autoConfigActive);
            }

        } else {
            CardFlightLogger.log("Reader: connect: Cannot connect - Reader is already connecting...");
        }
    }

    /**
     * AUTO_DETECT falls through to Shuttle, the first kind in the rotation.
     */
    private void startReader(ReaderType readerType, boolean isAutoConfigOption) {
        switch (readerType) {
            case SHUTTLE_READER:
                tryShuttleReader(isAutoConfigOption);
                break;
            case RAMBLER_READER:
                tryRamblerReader(isAutoConfigOption);
                break;
            case WALKER_READER:
                tryWalkerReader(isAutoConfigOption);
                break;
            case AUTO_DETECT:
                tryShuttleReader(isAutoConfigOption);
                break;
        }
    }

    /**
     * When no controller is ready, checkReaderReady notifies and the new time is not stored.
     */
    public void setSwipeTimeoutDuration(int time) {
        CardFlightLogger.log("Reader: setSwipeTimeoutDuration");
        if (checkReaderReady(true)) {
            swipeTimeout = time;
            setReaderTimeoutDuration(this.readerType);
        }
    }

    public void beginSwipe() {
        CardFlightLogger.log("Reader: beginSwipe");
        if (!checkReaderReady(true)) {
            return;
        }

        switch (readerType) {
            case SHUTTLE_READER:
                CardFlightLogger.log("Shuttle is being used");
                shuttleReader.beginCardSwipe();
                return;
            case RAMBLER_READER:
                CardFlightLogger.log("Rambler is being used");
                // Cancels any read in progress before starting a new one.
                ramblerReader.cancelReading();
                ramblerReader.startReading();
                return;
            case WALKER_READER:
                CardFlightLogger.log("Walker is being used");
                walkerReader.checkCard();
                return;
            case AUTO_DETECT:
                CardFlightLogger.log("No reader has been set");
                readerDisconnected();
        }
    }

    /**
     * Ready means the controller for readerType exists. For example, RAMBLER_READER with
     * ramblerReader null is not ready and, with notify, sends message 2. AUTO_DETECT is never
     * ready and never notifies, so callers return quietly when nothing has connected.
     */
    private boolean checkReaderReady(boolean notify) {
        boolean readerReady = false;
        switch (readerType) {
            case SHUTTLE_READER:
                readerReady = (shuttleReader != null);
                break;
            case RAMBLER_READER:
                readerReady = (ramblerReader != null);
                break;
            case WALKER_READER:
                readerReady = (walkerReader != null);
                break;
            case AUTO_DETECT:
                readerReady = false;
                notify = false;
                break;
        };

        if (!readerReady && notify)  {
            handler.sendMessage(
                    handler.obtainMessage(2)
            );
        }

        return readerReady;
    }

    /**
     * The flag is set before connect so the first try runs in auto-config mode; only
     * readerDisconnected clears it.
     */
    public void startAutoConfigProcess() {
        CardFlightLogger.log("Reader: startAutoConfigProcess");
        autoConfigActive = true;
        this.connect();
    }

    public static void loadReaderProfiles(Context context) {
        new ReaderProfileLoader(context).loadProfiles();
    }


    /**
     * Gives "NO READER" when nothing has connected; getReaderPublicName gives "No Reader" in that
     * case.
     */
    public String getReaderName() {
        return readerType.toString();
    }

    public String getReaderPublicName() {
        return readerType.getPublicName();
    }

    /**
     * Returns 0 to 3, matching ReaderType.value; 0 means nothing has connected.
     */
    public int getReaderType() {
        return readerType.value;
    }

    /**
     * Tries the given kind without auto config. destroyReaders also clears connecting and
     * readerType, so a connect callback is needed to set the kind again.
     */
    public void restartReader(ReaderType readerType) {
        CardFlightLogger.log("Reader: RestartReader(" + readerType.toString() + ")");
        destroyReaders();
        startReader(readerType, false);
    }


    /**
     * Leaves the singleton field alone; tearDown calls this and then clears it.
     */
    public void StopReader()  {
        CardFlightLogger.log("Reader: stopReader");

        unregisterHeadsetReceiver();
        destroyReaders();
        this.deviceHandler = null;
        this.autoConfigHandler = null;
    }

    /**
     * Each kind stops differently: the Walker controller is closed, while the others only cancel
     * the read.
     */
    public void StopSwipe()  {
        CardFlightLogger.log("Reader: StopSwipe");
        if (!checkReaderReady(true)) {
            return;
        }

        switch (readerType) {
            case SHUTTLE_READER:
                shuttleReader.cancel();
                break;
            case RAMBLER_READER:
                ramblerReader.cancelReading();
                break;
            case WALKER_READER:
                walkerReader.closeReader();
                break;
        }
    }

    public void destroy() {
        CardFlightLogger.log("Reader: destroy");
        StopReader();
    }


    /**
     * Disconnects and drops every controller, then resets both types and connecting. Because
     * walkerReader is static, it is cleared for every Reader.
     */
    final void destroyReaders() {
        CardFlightLogger.log("Reader: destroyReaders");

        if (shuttleReader != null) {
            shuttleReader.disconnect();
        }
        shuttleReader = null;

        if (ramblerReader != null) {
            ramblerReader.stopReader();
        }
        ramblerReader = null;

        if (walkerReader != null) {
            walkerReader.destroyReader();
        }
        walkerReader = null;

        readerType = ReaderType.AUTO_DETECT;
        pendingType = ReaderType.AUTO_DETECT;

        connecting = false;
    }

    /* Reader callbacks */
    /** Reader is attempting to connect */
    public void readerConnecting() {
        CardFlightLogger.log("Reader: readerConnecting");
        handler.sendMessage(
                handler.obtainMessage(0)
        );
    }

    /** Reader has responded and connected */
    public void readerConnected(ReaderType readerType) {
        // Only the first connection sets the kind; a later one while a kind is set just clears
        // connecting.
        CardFlightLogger.log("Reader: readerConnected(" + readerType.toString() +")");
        connecting = false;
        if (this.readerType == ReaderType.AUTO_DETECT) {
            this.setReader(readerType);
        }
    }

    /** Reader has disconnected */
    public void readerDisconnected() {
        // Clears connecting and autoConfigActive but leaves the controllers and readerType in
        // place.
        CardFlightLogger.log("Reader: readerDisconnected");
        handler.sendMessage(
            handler.obtainMessage(2)
        );
        connecting = false;
        autoConfigActive = false;
    }

    /** Reader signalled if it is ready to swipe */
    public void readyToSwipe() {
        CardFlightLogger.log("Reader: readyToSwipe");
        handler.sendMessage(
            handler.obtainMessage(3)
        );
    }

    /** Passes on the swiped Card object */
    public void swipeCompleted(final Card card) {
        CardFlightLogger.log("Reader: swipeCompleted");
        // The Card rides along as the message object.
        handler.sendMessage(
            handler.obtainMessage(4, card)
        );
    }

    /** Card swipe returned an invalid card */
    public void swipeFailed() {
        CardFlightLogger.log("Reader: swipeFailed");
        handler.sendMessage(
            handler.obtainMessage(5)
        );
    }

    /** Reader signalled a timeout */
    public void swipeTimeout() {
        CardFlightLogger.log("Reader: swipeTimeout");
        handler.sendMessage(
            handler.obtainMessage(6)
        );
    }

    /** Reader is not supported by this library */
    public void deviceNotSupported() {
        CardFlightLogger.log("Reader: deviceNotSupported");
        handler.sendMessage(
            handler.obtainMessage(7)
        );
    }

    /** The current reader type was not successful, so this
     *  decides what to try next.
     */
    public void deviceTimeout() {
        // Decides the next step after a kind failed to answer. For example, with pendingType
        // RAMBLER_READER, no auto config and neither Rambler nor Walker ready, tryWalkerReader
        // runs and its readiness check calls back here. tryShuttleReader follows, and it waits for
        // its own callbacks instead of recursing.
        CardFlightLogger.log("Reader: deviceTimeout");
        // With no headset, or typeIndex at the number of kinds, trying stops and connecting is
        // cleared.
        if (!hasAttachedReader()) {
            connecting = false;
            return;
        }
        // When a kind is already set, nothing more is tried.
        if (hasReader()) {
            if (!hasAttachedReader()) {
                handler.sendMessage(
                        handler.obtainMessage(8)
                );
            }
        }
        // If the fast connect option is being used and no reader is set, stop trying other readers.
        else if (fastConnect) {
            connecting = false;
            handler.sendMessage(
                    handler.obtainMessage(8)
            );
        }
        // If auto config is active, try the next reader type with auto config.
        else if (autoConfigActive) {
            // With nothing pending, auto config sends message 7 instead of starting a kind.
            switch (pendingType) {
                case SHUTTLE_READER:
                    tryRamblerReader(true);
                    break;
                case RAMBLER_READER:
                    tryWalkerReader(true);
                    break;
                case WALKER_READER:
                    tryShuttleReader(true);
                    break;
                case AUTO_DETECT:
                    handler.sendMessage(
                            handler.obtainMessage(7)
                    );
                    break;
            }
        }
        // No reader was detected, no auto-config is set, start a normal set of checks
        else {
            // The order is Shuttle, Rambler, Walker, then back to Shuttle, with auto config off.
            switch (pendingType) {
                case SHUTTLE_READER:
                    tryRamblerReader(false);
                    break;
                case RAMBLER_READER:
                    tryWalkerReader(false);
                    break;
                case WALKER_READER:
                    tryShuttleReader(false);
                    break;
                // With nothing pending, the rotation restarts at Shuttle.
                case AUTO_DETECT:
                    if (!hasAttachedReader()) {
                        handler.sendMessage(
                                handler.obtainMessage(8)
                        );
                    }
                    tryShuttleReader(false);
                    break;
            }
        }
    }

    /** Auto config update - send a single progress */
    public void autoConfigUpdate(final int progress) {
        CardFlightLogger.log("Reader: autoConfigUpdate(" + progress + ")");
        // progress is boxed into the message object rather than carried in arg1.
        handler.sendMessage(
            handler.obtainMessage(9, progress)
        );
    }

    /** Auto config finished */
    public void autoConfigFinished() {
        CardFlightLogger.log("Reader: autoConfigFinished");
        handler.sendMessage(
            handler.obtainMessage(10)
        );
    }

    /** Auto config failed */
    public void autoConfigFailed() {
        // A set kind, or nothing pending with no reader attached, ends auto config with message
        // 11. Otherwise the pending kind is restarted in auto-config mode; for example,
        // pendingType WALKER_READER runs tryWalkerReader(true) again.
        CardFlightLogger.log("Reader: stopReader");

        // If a reader is set, we don't need to keep going
        if (hasReader()) {
            handler.sendMessage(
                    handler.obtainMessage(11)
            );
        // If we have nothing going and there isn't a reader attached, we should call a failed
        } else if (pendingType == ReaderType.AUTO_DETECT && !hasAttachedReader()){
            handler.sendMessage(
                    handler.obtainMessage(11)
            );
        // Otherwise, this readerType didnt respond, keep trying with autoConfig.
        } else {
            // With pendingType AUTO_DETECT but a reader attached, startReader picks Shuttle.
            startReader(pendingType, true);
        }
    }

    @Override
    public void walkerDisconnected() {
        CardFlightLogger.log("Reader: walkerDisconnected");
        readerDisconnected();
    }

    @Override
    public void walkerCard(Card card) {
        CardFlightLogger.log("Reader: walkerCard");
        swipeCompleted(card);
    }

    @Override
    public void walkerEMVError(CardFlightError error) {
        CardFlightLogger.log("Reader: walkerEMVError(" + error.toString() + ")");

        // If its a timeout or a busy reader, run the device timeout logic
        if (error == CardFlightError.DEVICE_TIMEOUT ||
                error == CardFlightError.READER_BUSY) {
            // Timeouts and busy readers move the rotation on, yet the error still reaches the
            // device handler below.
            deviceTimeout();
        }

        if (deviceHandler != null) {
            deviceHandler.readerCardResponse(null, error);
        }
    }

    @Override
    public void walkerEMVRequestAmount() {
        CardFlightLogger.log("Reader: walkerEMVRequestAmount");
        if (deviceHandler != null) {
            deviceHandler.emvAmountRequested();
        }
    }

    @Override
    public void walkerEMVRequestSelectAID(ArrayList cards) {
        CardFlightLogger.log("Reader: walkerEMVRequestSelectAID");
        if (deviceHandler != null) {
            deviceHandler.emvRequestApplicationSelection(cards);
        }
    }

    @Override
    public void walkerEMVCard(String cardType, String pan) {
        CardFlightLogger.log("Reader: walkerEMVCard");
        if (deviceHandler != null) {
            deviceHandler.emvCardResponse(cardType, pan);
        }
    }

    // onDeviceAutoConfigPresent
    @Override
    public boolean walkerAutoConfigPresent() {
        CardFlightLogger.log("Reader: walkerAutoConfigPresent");
        // Returns true only when an auto-config handler is registered.
        return (this.autoConfigHandler != null);
    }

    @Override
    public void walkerReadyToSwipe() {
        CardFlightLogger.log("Reader: walkerReadyToSwipe");
        readyToSwipe();
    }

    /** Walker auto config update - send a single progress */
    @Override
    public void walkerAutoConfigUpdate(final int progress) {
        CardFlightLogger.log("Reader: walkerAutoConfigUpdate(" + progress + ")");
        autoConfigUpdate(progress);
    }

    /** Walker auto config finished */
    @Override
    public void walkerAutoConfigFinished() {
        CardFlightLogger.log("Reader: walkerAutoConfigFinished");
        autoConfigFinished();
    }

    /** Walker auto config failed */
    @Override
    public void walkerAutoConfigFailed() {
        CardFlightLogger.log("Reader: walkerAutoConfigFailed");
        autoConfigFailed();
    }


    @Override
    public void walkerSerialNumber(String serialNumber) {
        CardFlightLogger.log("Reader: walkerSerialNumber(" + serialNumber + ")");
        // Written to the static field, so it survives tearDown and is shared by all instances.
        Reader.serialNumber = serialNumber;
    }


    @Override
    public void walkerSwipeDetected() {
        CardFlightLogger.log("Reader: walkerSwipeDetected");
    }

    @Override
    public void walkerSwipeFailed() {
        CardFlightLogger.log("Reader: walkerSwipeFailed");
        swipeFailed();
    }

    @Override
    public void walkerSwipeTimeout() {
        CardFlightLogger.log("Reader: walkerSwipeTimeout");
        swipeTimeout();
    }

    @Override
    public void walkerBatteryLow() {
        CardFlightLogger.log("Reader: walkerBatteryLow");
        deviceHandler.readerBatteryLow();
    }

    @Override
    public void walkerConnected() {
        CardFlightLogger.log("Reader: walkerConnected");
        readerConnected(ReaderType.WALKER_READER);
    }

    @Override
    public void walkerEMVDisplayMessage(CFEMVMessage message) {
        CardFlightLogger.log("Reader: walkerEMVDisplayMessage(" + message.getMessage() + ")");

        if (deviceHandler != null) {
            deviceHandler.emvMessage(message);
        }
    }

    @Override
    public void walkerUpdateReaderState(ReaderState readerState) {
        CardFlightLogger.log("Reader: walkerUpdateReaderState(" + readerState.toString() + ")");
    }


    @Override
    public void walkerCAPKList(List cardAIDs) {
        CardFlightLogger.log("Reader: walkerCAPKList");
        // Nothing to do
    }

    @Override
    public void walkerEMVCardRemoved() {
        CardFlightLogger.log("Reader: walkerEMVCardRemoved");
        // A null deviceHandler, or any NullPointerException raised inside the handler, is
        // swallowed.
        try {
            deviceHandler.emvCardRemoved();
        } catch (NullPointerException e) {
            // Do nothing
        }
    }

    @Override
    public void walkerDipDetected() {
        CardFlightLogger.log("Reader: walkerDipDetected");
        deviceHandler.emvCardDipped();
    }

    @Override
    public void walkerEMVCardRequireDip() {
        CardFlightLogger.log("Reader: walkerEMVCardRequireDip");
        deviceHandler.emvMessage(CFEMVMessage.USE_CHIP_READER);
    }

    @Override
    public void walkerTransactionResult(CFEMVMessage message, Charge charge, Boolean signatureRequired) {
        CardFlightLogger.log("Reader: walkerTransactionResult(" + message.toString() + ")");
        deviceHandler.emvTransactionResult(charge, signatureRequired, message);
    }

    @Override
    public void walkerOnPowerDown(CFEMVTransactionState state) {
        CardFlightLogger.log("Reader: walkerOnPowerDown(" + state.toString() + ")");
        // Only a power-down while waiting for a dip restarts the Walker, without auto config;
        // other states are just logged.
        if (state == CFEMVTransactionState.WAITING_FOR_DIP) {
            CardFlightLogger.log("Reader: walkerOnPowerDown: restarting reader");
            this.restartReader(ReaderType.WALKER_READER);
        }
    }

    /* End of reader callbacks */

    /** Checks if there is a reader attached to the audio jack */
    final boolean hasAttachedReader() {
        // The wired-headset check only shows that something is in the jack, not which kind it is.
        if (!audioManager.isWiredHeadsetOn()) {
            return false;
        }
        // typeIndex reaching 4, the number of ReaderType constants, also counts as no reader.
        if (typeIndex == ReaderType.values().length) {
            return false;
        }
        return true;
    }


    /* Handler and reader initialisers */
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    private void tryWalkerReader(boolean isAutoConfigOption) {
        CardFlightLogger.log("Reader: tryWalkerReader(" + isAutoConfigOption + ")");
        // destroyReaders clears connecting, so the value is saved and put back to keep a connect
        // in progress marked.
        boolean wasConnecting = connecting;
        destroyReaders();
        connecting = wasConnecting;
        // pendingType is set before the controller starts so that deviceTimeout, even when reached
        // synchronously below, knows which kind just failed.
        pendingType = ReaderType.WALKER_READER;
        walkerReader = new WalkerReader(appContext, isAutoConfigOption, this);
        walkerReader.initializeReader();

        // Check the walker if it is ready, otherwise move on to the timeout logic
        if (walkerReader != null && walkerReader.isDeviceReady()) {
            CardFlightLogger.log("Reader: tryWalkerReader: checking walker...");
            // A ready Walker is probed by asking for its KSN; the answer arrives through the
            // listener callbacks.
            walkerReader.getKsn();
        } else {
            CardFlightLogger.log("Reader: tryWalkerReader: walker not connected...");
            // When the Walker is not ready, control goes straight to the rotation, which moves on
            // to Shuttle unless a kind is set or fast connect is on.
            deviceTimeout();
        }
    }

    private void tryRamblerReader(boolean isAutoConfigOption) {
        CardFlightLogger.log("Reader: tryRamblerReader(" + isAutoConfigOption + ")");
        boolean wasConnecting = connecting;
        destroyReaders();
        connecting = wasConnecting;
        pendingType = ReaderType.RAMBLER_READER;
        ramblerReader = new RamblerReaderController(appContext, this, isAutoConfigOption);
        ramblerReader.startReader();

        // Check the rambler if it is ready, otherwise move on to the timeout logic
        if (ramblerReader.isReaderReady()) {
            CardFlightLogger.log("Reader: tryRamblerReader: checking rambler...");
            // The Rambler is probed by retrying its KSN read.
            ramblerReader.retryKsn();
        } else {
            CardFlightLogger.log("Reader: tryRamblerReader: rambler not connected...");
            deviceTimeout();
        }
    }

    /**
     * Unlike the other two, Shuttle has no synchronous readiness check; success or failure arrives
     * later through its callbacks.
     */
    private void tryShuttleReader(boolean isAutoConfigOption) {
        CardFlightLogger.log("Reader: tryShuttleReader(" + isAutoConfigOption + ")");
        boolean wasConnecting = connecting;
        destroyReaders();
        connecting = wasConnecting;
        pendingType = ReaderType.SHUTTLE_READER;
        shuttleReader = new ShuttleReader(appContext, this, isAutoConfigOption);
        shuttleReader.startReader();
    }

    private void setReader(ReaderType setReaderType) {
        CardFlightLogger.log("Reader: setReader(" + setReaderType.toString() + ")");
        setReaderTimeoutDuration(setReaderType);
        // Records the kind, saves it as last used and sends message 1. Any other value, including
        // AUTO_DETECT, tears the controllers down instead.
        switch (setReaderType) {
            case SHUTTLE_READER:
                CardFlightLogger.log("Reader: setReader: shuttle is set...");
                readerType = ReaderType.SHUTTLE_READER;
                saveReaderType(ReaderType.SHUTTLE_READER);
                handler.sendMessage(
                        handler.obtainMessage(1)
                );
                break;
            case RAMBLER_READER:
                CardFlightLogger.log("Reader: setReader: rambler is set...");
                readerType = ReaderType.RAMBLER_READER;
                saveReaderType(ReaderType.RAMBLER_READER);
                handler.sendMessage(
                        handler.obtainMessage(1)
                );

                break;
            case WALKER_READER:
                CardFlightLogger.log("Reader: setReader: walker is set...");
                readerType = ReaderType.WALKER_READER;
                saveReaderType(ReaderType.WALKER_READER);
                handler.sendMessage(
                        handler.obtainMessage(1)
                );
                break;
            default:
                CardFlightLogger.log("Reader: setReader: no reader set...");
                this.destroyReaders();
                readerType = ReaderType.AUTO_DETECT;
                pendingType = ReaderType.AUTO_DETECT;
                break;
        }
    }

    /**
     * Applies swipeTimeout to the controller matching the current readerType field. AUTO_DETECT
     * matches no case and sets nothing.
     */
    private void setReaderTimeoutDuration(ReaderType readerType) {
        CardFlightLogger.log("Reader: setReaderTimeoutDuration(" + readerType.toString() + ")");
        switch(this.readerType) {
            case SHUTTLE_READER:
                shuttleReader.setReaderOption(swipeTimeout);
                break;
            case RAMBLER_READER:
                ramblerReader.setTimeoutSeconds(swipeTimeout);
                break;
            case WALKER_READER:
                walkerReader.setSwipeTimeout(swipeTimeout);
                break;
        };
    }


    private ReaderType lastUsedReaderType() {
        // Defaults to AUTO_DETECT when nothing is saved, and unknown stored ints also map to
        // AUTO_DETECT.
        int type = preferences.getInt("LAST_USED_READER_KEY", ReaderType.AUTO_DETECT.value);
        return ReaderType.fromInteger(type, ReaderType.AUTO_DETECT);
    }

    private void saveReaderType(ReaderType type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LAST_USED_READER_KEY", type.value);
        // apply writes asynchronously, so the saved kind may not be on disk yet when this returns.
        editor.apply();
    }

    /* Audio methods */

    private void registerHeadsetReceiver() {
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver can get the current plug
        // state as soon as it is registered.
        appContext.registerReceiver(
                headsetReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG)
        );
        // Also assigns audioManager, which connect needs.
        setAudioToMax();
    }

    final void setAudioToMax() {
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        CardFlightLogger.log("Reader: SetAudioToMax: mode = " + audioManager.getMode()
                + ", mute = " + audioManager.isMicrophoneMute()
                + ", music active = " +  audioManager.isMusicActive()
        );
        // Flag 0 changes the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            0
        );
        audioManager.setStreamVolume(
            AudioManager.STREAM_RING,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
            0
        );
    }

    private void unregisterHeadsetReceiver() {
        // IllegalArgumentException means the receiver was never registered or was already removed,
        // as when StopReader runs twice.
        try {
            appContext.unregisterReceiver(headsetReceiver);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // The receiver was not registered
        }
    }

    private BroadcastReceiver createHeadsetReceiver() {
        return new AuxiliaryConnectionReceiver(this);
    }

    /**
     * Receives every numbered message sent by the callbacks above.
     */
    private final ReaderHandler handler = new ReaderHandler(this);

    /**
     * Static, so every Reader shares one Walker controller and selectApplication can reach it
     * without an instance.
     */
    private static WalkerReader walkerReader;

    private ShuttleReader shuttleReader;

    /**
     * Package-private, unlike the other two controllers.
     */
    RamblerReaderController ramblerReader;

    public void beginEMVTransaction(double amount, HashMap extraData) {
        CardFlightLogger.log("Reader: beginEMVTransaction(" + amount + ")");

        // Only a connected Walker can run an EMV transaction; any other kind gets
        // EMV_READER_NOT_CONNECTED.
        if (readerType == ReaderType.WALKER_READER) {
            walkerReader.startTransaction(amount, extraData);
        }
        else {
            if (deviceHandler != null) {
                deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED );
            }
        }
    }

    public void emvProcessTransaction(boolean isApproved) {
        CardFlightLogger.log("Reader: emvProcessTransaction(" + isApproved + ")");


        // PROCESSING is shown before the kind is checked, so it appears even when the error
        // follows.
        deviceHandler.emvMessage(CFEMVMessage.PROCESSING);

        if (readerType == ReaderType.WALKER_READER) {
            walkerReader.processTransaction(isApproved);
        }
        else {
            if (deviceHandler != null) {
                deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
            }
        }
    }

}
