/*
 * Adapts the EmvSwipeController card reader to a WalkerReaderListener. Public methods start swipe
 * or chip reads, and the controller's callbacks are turned into listener events. A sale runs
 * startTransaction, then onReturnCheckCardResult. On a dip, getEmvCardNumber leads to
 * onReturnEmvCardNumber, which sends the amount and starts EMV; the controller then asks for time,
 * application, final confirmation and online processing, and onReturnTransactionResult reports the
 * outcome and polls for card removal. The EmvTransaction state and the waitingForCardRemoval flag
 * together decide how each card event is handled. The controller is one static field for all
 * instances, so initializeReader must run before any method that calls it without a null check.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import com.ralnenor.util.CardFlightLogger;
import com.ralnenor.util.CardFlightTimer;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ResourceHelper;
import com.ralnenor.util.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The wrapper for the WalkerReader.
 * It handles swipe and EMV transactions using the BBPos SDK
 * for the Walker(BBPos Swiper)
 * <br/>
 * {@link #reader} The shared BBPos controller, see {@link EmvSwipeController#getInstance(android.content.Context, EmvSwipeController.EmvSwipeControllerListener)}
 */
public final class WalkerReader implements EmvSwipeController.EmvSwipeControllerListener {
    /**
     * Used for string resources, the "com.cardflight.sdk" shared preferences and building each
     * EmvTransaction.
     */
    private final Context context;
    /**
     * Package-visible and static, so every instance and any class in the package sees the same
     * controller; initializeReader replaces it and destroyReader sets it to null.
     */
    static EmvSwipeController reader;
    /**
     * Holds the last track KSN from onReturnKsn, which is also handed to the listener as the
     * serial number.
     */
    private String ksn = "";
    /**
     * Stays null until onReturnDeviceInfo runs, then becomes the reported string or "" when it is
     * missing; requestCheckCard reads it to decide whether to send checkCardMode.
     */
    private String firmwareVersion = null;
    /**
     * When true, a TIMEOUT error in onError starts runAutoConfig instead of reporting
     * DEVICE_TIMEOUT.
     */
    private boolean autoConfigOnTimeout = false;
    /**
     * Set by a stored config in initializeReader, by onAutoConfigCompleted and by
     * onAutoConfigError; once true, runAutoConfig reports DEVICE_NOT_SUPPORTED instead of
     * starting, and onReturnKsn stores compatibility 2 instead of 1.
     */
    private boolean autoConfigDone = false;
    /**
     * Starts true and is checked together with autoConfigDone in runAutoConfig.
     */
    private boolean autoConfigAllowed = true;
    /**
     * While true, every check-card result only polls the reader again, and onWaitingForCard arms
     * the teardown timer; cardRemoved and the NONE case clear it.
     */
    private boolean waitingForCardRemoval = false;
    /**
     * Armed for 1 second in onWaitingForCard while a removal is awaited, and cancelled as soon as
     * any check-card result arrives.
     */
    private final CardFlightTimer cardCheckTimer = new CardFlightTimer();
    /**
     * Runs WalkerStartupCallback 1 second after a DEVICE_BUSY error while KSN retries are still
     * allowed.
     */
    private final CardFlightTimer retryTimer = new CardFlightTimer();
    /**
     * Sent to the reader only when the firmware's first digit is 9 or more.
     */
    private EmvSwipeController.CheckCardMode checkCardMode = EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT;
    WalkerReaderListener listener;
    private final SettingsStore settingsStore;
    private EmvTransaction emvTransaction;
    /**
     * Null means no override; a value is sent as a string of seconds by requestCheckCard only.
     */
    private Integer checkCardTimeout = null;
    /**
     * Stored by startTransaction and passed to processOnline; stays null if no transaction was
     * started.
     */
    private HashMap transactionParams = null;
    /**
     * Is 0 when no KSN request is pending; getKsn and each DEVICE_BUSY retry raise it, and
     * onReturnKsn resets it.
     */
    private int ksnRequestCount = 0;
    /**
     * Counts NOT_ICC transaction results since the last startTransaction; the third one switches
     * the transaction to FALLBACK.
     */
    private int notIccCount = 0;
    /**
     * Read by onPowerDown to decide whether to report the transaction state.
     */
    private boolean processingCard = false;
    /**
     * Index of the chosen EMV application, or -1 when none is chosen.
     */
    private int selectedApplication;

    /**
     * Creates only the state; the controller comes from initializeReader, which must be called
     * before any reader command.
     */
    public WalkerReader(Context context, boolean autoConfigOnTimeout, WalkerReaderListener listener) {
        this.context = context;
        // Starts with a transaction that has no amount, so the state checks in the callbacks
        // always have an object to read.
        this.emvTransaction = new EmvTransaction(context);
        this.listener = listener;
        this.settingsStore = new SettingsStore(context);
        this.autoConfigOnTimeout = autoConfigOnTimeout;
        this.selectedApplication = -1;
    }

    /**
     * Unlike getKsn and isDeviceReady, this dereferences reader without a null check, so it throws
     * until initializeReader has run; it is the only public path that sends the timeout and mode
     * options.
     */
    public void checkCard() {
        if (!reader.isDevicePresent()) {
            listener.walkerDisconnected();
        } else {
            requestCheckCard();
        }
    }

    public void getKsn() {
        if (reader == null) return;
        // Raised before the request so that a DEVICE_BUSY error can be told apart as a KSN retry
        // in onError; the reply arrives in onReturnKsn.
        ksnRequestCount++;
        CardFlightLogger.log("WalkerReader getKsn");
        reader.getKsn();
    }

    public boolean isDeviceReady() {
        if (reader == null) return false;
        return reader.isDevicePresent();
    }

    /**
     * Takes effect on the next requestCheckCard only; the start methods below call
     * reader.checkCard() without options and so ignore it.
     */
    public void setSwipeTimeout(Integer seconds) {
        CardFlightLogger.log("WalkerReader override swipe timeout: " + seconds);
        checkCardTimeout = seconds;
    }


    /**
     * Keeps the params so the online-processing callback can pass them on. EMV merchant accounts
     * get a fresh EmvTransaction for this amount and start in WAITING_FOR_DIP. Other accounts go
     * straight to swipe.
     */
    public void startTransaction(double amount, HashMap params) {
        transactionParams = params;
        // Reset for each sale so the fallback after three NOT_ICC results is counted per
        // transaction.
        notIccCount = 0;
        if (CardFlight.getInstance().isEMVMerchantAccount()) {
            // The amount and params go into a new transaction object; startEmvTransaction later
            // reads the amount back from it after the card number is known.
            emvTransaction = new EmvTransaction(context, amount, params);
            emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);
            // The plain checkCard call carries no timeout or mode options.
            reader.checkCard();
        } else {
            startSwipeTransaction();
        }
    }

    public void startChipTransaction() {
        if (CardFlight.getInstance().isEMVMerchantAccount()) {
            // Restarts from the current transaction instead of creating one, so no amount is
            // needed here.
            emvTransaction = emvTransaction.restart();
            emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);
            reader.checkCard();
        } else {
            startSwipeTransaction();
        }
    }

    public void startSwipeTransaction() {
        // WAITING_FOR_SWIPE makes a later dip prompt for the magnetic reader and wait for the card
        // to come out, instead of starting EMV.
        emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_SWIPE);
        listener.walkerEMVDisplayMessage(CFEMVMessage.USE_MAG_READER);
        reader.checkCard();
    }

    public void waitForCardRemoval() {
        // With the flag set, the next check-card result only polls again, and the card's departure
        // is picked up by cardRemoved when the reader asks to show INSERT_CARD.
        waitingForCardRemoval = true;
        reader.checkCard();
    }

    /**
     * Runs when the reader asks to show INSERT_CARD. If a removal was awaited, the prompt follows
     * the transaction state: dip while WAITING_FOR_DIP, swipe after ERRORED_OUT or FALLBACK.
     * Otherwise the card left during processing, so the chip transaction is restarted and
     * ICC_CARD_REMOVED is reported with no signature.
     */
    public void cardRemoved() {
        CardFlightLogger.log("WalkerReader: cardRemoved(): waitingForCardRemoval = " + waitingForCardRemoval);
        if (waitingForCardRemoval) {
            // Cleared before calling the reader again, so callbacks caused by that call see no
            // pending removal.
            waitingForCardRemoval = false;
            if (emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                listener.walkerEMVDisplayMessage(CFEMVMessage.USE_CHIP_READER);
            } else if (emvTransaction.getState() == CFEMVTransactionState.ERRORED_OUT) {
                listener.walkerEMVDisplayMessage(CFEMVMessage.USE_MAG_READER);
            } else if (emvTransaction.getState() == CFEMVTransactionState.FALLBACK) {
                listener.walkerEMVDisplayMessage(CFEMVMessage.USE_MAG_READER);
            }
            // The listener hears of the removal in every state, even when none of the three
            // prompts above matched.
            listener.walkerEMVCardRemoved();
            // A sale that has ended waits for no card: the next startTransaction checks for one,
            // and a second check card sent while this one waits finds the reader busy.
            final CFEMVTransactionState state = emvTransaction.getState();
            if (state == CFEMVTransactionState.APPROVED || state == CFEMVTransactionState.DECLINED || state == CFEMVTransactionState.ICC_CARD_REMOVED) {
                return;
            }
            // A null reader here only gets logged, so the removal flow does not throw.
            try {
                reader.checkCard();
            } catch (NullPointerException e) {
                CardFlightLogger.log("WalkerReader: cardRemoved: Error calling checkCard: " + e.getLocalizedMessage());
            }
        } else {
            // The pending card check is cancelled before startChipTransaction sends a new one.
            reader.cancelCheckCard();
            startChipTransaction();
            // A card pulled out mid-processing never asks for a signature, and no charge is
            // passed.
            final Boolean signatureRequired = false;
            listener.walkerTransactionResult(CFEMVMessage.ICC_CARD_REMOVED, null, signatureRequired);
        }
    }

    /**
     * The choice is remembered. Any later application-list request picks it again on its own
     * instead of asking the listener; -1 means nothing chosen yet.
     */
    public void selectApplication(int applicationSelection) {
        CardFlightLogger.log("********** selectApplication (applicationSelection - " + applicationSelection + ") **********");
        selectedApplication=applicationSelection;
        // onRequestSelectApplication calls this method again with the stored index, which stores
        // the same value and forwards it.
        reader.selectApplication(applicationSelection);
    }

    /**
     * reader is static and shared by every instance. Any earlier controller is released before a
     * new one is bound to this instance as its callback target. A stored config string is applied
     * and counts as auto-config done, so runAutoConfig will not start it again. Without
     * DeviceSupport support the controller is still created, but DEVICE_NOT_SUPPORTED is reported.
     */
    public void initializeReader() {
        CardFlightLogger.log("WalkerReader: initializeReader");
        if (reader != null) {
            reader.deleteEmvSwipeController();
        }
        reader = EmvSwipeController.getInstance(context, this);
        // Audio is started and device-change detection turned on here; destroyReader turns both
        // off again.
        reader.startAudio();
        reader.setDetectDeviceChange(true);
        final DeviceSupport deviceSupport = new DeviceSupport(context);
        if (deviceSupport.isSupported()) {
            if (deviceSupport.isAutoConfigSupported()) {
                try {
                    // Mode 0 is private mode; onReturnKsn and onAutoConfigCompleted write to the
                    // same file. The "" default means an absent key counts as no stored config.
                    final SharedPreferences stored = context.getSharedPreferences("com.cardflight.sdk", 0);
                    final String configSettings = stored.getString("walker_config_settings", "");
                    if (!configSettings.isEmpty()) {
                        reader.setAutoConfig(configSettings);
                        autoConfigDone = true;
                        CardFlightLogger.log("WalkerReader setting config file...");
                    } else {
                        CardFlightLogger.log("WalkerReader no config settings");
                    }
                } catch (Exception ex) {
                    CardFlightLogger.log("WalkerReader setting config file failed");
                }
            }
        } else {
            listener.walkerEMVError(CardFlightError.DEVICE_NOT_SUPPORTED);
        }
    }

    /**
     * Sets the shared static reader to null, which affects every instance. Later calls that do not
     * null-check will throw until initializeReader runs again.
     */
    public void destroyReader() {
        CardFlightLogger.log("WalkerReader: destroy");
        if (reader != null) {
            reader.stopAudio();
            reader.setDetectDeviceChange(false);
            // Reset happens before the static field is cleared, so the controller gets the reset
            // while it is still reachable.
            reader.resetEmvSwipeController();
            reader = null;
        }
    }

    /**
     * Returns true for an empty code or one starting with 2 or 6, and false for any other first
     * digit. A null code throws.
     */
    private boolean isSupportedServiceCode(final String serviceCode) {
        // Examples: "201" gives true, "101" gives false and "" gives true, so a missing code
        // counts as a chip code here.
        if (serviceCode.length() > 0) {
            final String firstDigit = serviceCode.substring(0, 1);
            if (!firstDigit.equals("2") && !firstDigit.equals("6")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the card must be dipped instead, when both encrypted tracks are missing or
     * empty, or when the last four PAN digits are 0000. A PAN shorter than 4 characters, a null
     * field or a non-numeric expiry throws to the caller. Expiry is read as YYMM: "2512" gives
     * year 25, month 12. The masked PAN keeps only the last four digits.
     */
    private Card parseSwipedCard(final Hashtable decodeData) {
        Card output;
        CardFlightLogger.log("WalkerReader: swipedCard()");


        // a chip card swiped during a dip-ready EMV transaction has to be dipped instead, unless in fallback
        if (isSupportedServiceCode((String) decodeData.get("serviceCode")) && emvTransaction.isDipReady() && emvTransaction.getAmount() != 0 && emvTransaction.getState() != CFEMVTransactionState.FALLBACK) {
            CardFlightLogger.log("WalkerReader: onReturnCheckCardResult: swipedCard: case 1");
            listener.walkerEMVDisplayMessage(CFEMVMessage.USE_CHIP_READER);
            // Polls again so the same card can be dipped; the caller then sees null and handles
            // the chip-card check itself.
            reader.checkCard();
            return null;
        }

        CardFlightLogger.log("WalkerReader: swipedCard: case 2");

        try {
            String pan = (String) decodeData.get("maskedPAN");
            // Uses the plain PAN only when the masked one is empty; a null masked PAN throws here.
            if (pan.isEmpty()) {
                pan = (String) decodeData.get("PAN");
            }
            final String expiryDate = (String) decodeData.get("expiryDate");
            final String encTracks = (String) decodeData.get("encTracks");
            final String track1 = (String) decodeData.get("encTrack1");
            final String track2 = (String) decodeData.get("encTrack2");
            final String track3 = (String) decodeData.get("encTrack3");
            String cardHolderName = (String) decodeData.get("cardHolderName");
            // Both key spellings are tried; the name stays null if neither is present.
            if (cardHolderName == null) {
                cardHolderName = (String) decodeData.get("cardholderName");
            }
            if (cardHolderName != null) {
                cardHolderName = cardHolderName.trim();
            }
            final String ksn = (String) decodeData.get("ksn");

            // Missing or empty track1 and track2 give null, which the MCR case reports as
            // SWIPE_INVALID.
            if ((track1 == null || track1.isEmpty()) && (track2 == null || track2.isEmpty())) {
                return null;
            }
            boolean wasFallback = false;
            if (emvTransaction.getState() == CFEMVTransactionState.FALLBACK) {
                wasFallback = true;
            }
            // The first four characters are used only to pick the card type.
            final String iin = pan.substring(0, 4);

            final String last4 = pan.substring(pan.length() - 4, pan.length());
            // No space goes before the last four: PAN ending 1234 gives "**** **** ****1234".
            final String maskedPAN = "**** **** ****" + last4;
            if (last4.equalsIgnoreCase("0000")) {
                return null;
            }

            final Integer month = Integer.valueOf(expiryDate.substring(2, 4));
            final Integer year = Integer.valueOf(expiryDate.substring(0, 2));

            // A null cardholder name is passed through as is.
            output = new Card(maskedPAN, month, year, "", cardHolderName, last4, CardType.fromCardNumber(iin), wasFallback);
            // Only the KSN and tracks 1 and 2 are packed; if track1 is null while track2 is
            // present, buildTrackData throws and the MCR catch reports SWIPE_INVALID.
            output.setCardData(buildTrackData(ksn, track1, track2));
        } catch (Exception ex) {
            // Rethrows unchanged, so the exception reaches the catch in onReturnCheckCardResult.
            throw ex;
        }
        return output;
    }

    /**
     * Layout: "52", then the KSN length as 2 hex digits, then the KSN. Each track follows as its
     * length in 3 hex digits, then the track. Example: a 20-char KSN and an 80-char track1 give
     * "5214<ksn>050<track1>...". A length of 5 becomes "005". A track over 4095 chars would get 4
     * digits and break the fixed width. A null KSN or track throws.
     */
    private String buildTrackData(final String ksn, final String track1, final String track2) {

        final StringBuilder sb = new StringBuilder();
        sb.append("52");
        String tmp = Integer.toHexString(ksn.length());
        if (tmp.length() == 1) {
            tmp = "0" + tmp;
        }
        sb.append(tmp);
        sb.append(ksn);
        // Both pad steps run in order, so a one-digit hex length gains two zeros and a two-digit
        // one gains one: 80 is "50" and becomes "050".
        tmp = Integer.toHexString(track1.length());
        if (tmp.length() == 1) {
            tmp = "0" + tmp;
        }
        if (tmp.length() == 2) {
            tmp = "0" + tmp;
        }
        sb.append(tmp);
        sb.append(track1);
        tmp = Integer.toHexString(track2.length());
        if (tmp.length() == 1) {
            tmp = "0" + tmp;
        }
        if (tmp.length() == 2) {
            tmp = "0" + tmp;
        }
        sb.append(tmp);
        sb.append(track2);
        return sb.toString();
    }

    /**
     * Starts auto-config only when the listener reports the reader ready and it has neither run
     * nor been loaded from stored settings. Asking again after that reports DEVICE_NOT_SUPPORTED.
     */
    public void runAutoConfig() {
        CardFlightLogger.log("WalkerReader: runAutoConfig");
        // The listener decides whether auto-config is available at all; if not, the call only
        // logs.
        if (listener.walkerAutoConfigPresent()) {
            if (!autoConfigDone && autoConfigAllowed) {
                CardFlightLogger.log("WalkerReader:runAutoConfig: Starting AutoConfig process");
                reader.startAutoConfig();
            } else {
                CardFlightLogger.log("WalkerReader: runAutoConfig: AutoConfig has already run");
                listener.walkerEMVError(CardFlightError.DEVICE_NOT_SUPPORTED);
            }
        } else {
            CardFlightLogger.log("WalkerReader: runAutoConfig: AutoConfig cannot run");
        }
    }

    /**
     * Options are sent only when a timeout override exists or the firmware major digit is at least
     * 9. Otherwise the no-argument call is made.
     */
    private void requestCheckCard() {
        // The timeout goes in as a string and the mode as the enum value, both in the same untyped
        // table.
        final Hashtable options = new Hashtable();
        if (checkCardTimeout != null) {
            options.put("checkCardTimeout", checkCardTimeout.toString());
        }
        // Only the first character counts, so firmware "10.2" reads as 1 and the mode is not sent;
        // a non-digit first character throws NumberFormatException.
        if (isSwipeTimeoutAtLeast(9)) {
            options.put("checkCardMode", checkCardMode);
        }
        if (options.size() > 0) {
            reader.checkCard(options);
        } else {
            reader.checkCard();
        }
    }

    /**
     * Only the first character of the firmware string is compared: "9.1" gives 9. Null or empty
     * counts as below any version.
     */
    private boolean isSwipeTimeoutAtLeast(final int versionNumber) {
        if (firmwareVersion == null || firmwareVersion.isEmpty()) {
            return false;
        }
        // Example: "9.1" gives 9 >= 9, so true; "8.4" gives 8, so false.
        return Integer.parseInt(firmwareVersion.substring(0, 1)) >= versionNumber;
    }

    /**
     * A missing string resource yields an empty string, so log and status text never fail on a
     * lookup.
     */
    private String getLocalizedString(final String key) {
        String output = "";
        try {
            final int stringId = ResourceHelper.getIdentifier(context, "string", key);
            output = context.getString(stringId);
        } catch (Resources.NotFoundException e) {
            output = "";
        }
        return output;
    }

    /**
     * The app's answer to the reader's final confirmation (emvCardResponse): go on or stop.
     */
    public void processTransaction(boolean isApproved) {
        // Expected after the listener receives walkerEMVCard from onRequestFinalConfirm; the
        // controller waits for this answer before going on.
        reader.sendFinalConfirmResult(isApproved);
    }

    public void closeReader() {
        if (reader != null) {
            try {
                // Unlike destroyReader, the static reference is kept and audio keeps running; any
                // exception from the reset is dropped.
                reader.resetEmvSwipeController();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Amount is held in cents and sent as a decimal string: 1234 becomes "12.34". Cashback is
     * "0.00" and currency is the ISO 4217 numeric code 840. With a zero amount only the second
     * call is made.
     */
    private void startEmvTransaction() {
        if (emvTransaction.getAmount() > 0) {
            CardFlightLogger.log("WalkerReader: startEMVTransaction");
            // String.valueOf on a double gives "12.34" for 1234 but "10.0" for 1000, since no
            // fixed two decimals are applied.
            reader.setAmount(String.valueOf(emvTransaction.getAmount().doubleValue() / 100.0), "0.00", "840", EmvSwipeController.TransactionType.GOODS);
        }
        // After START the controller drives the rest of the flow through the onRequest callbacks
        // below.
        reader.startEmv(EmvSwipeController.EmvOption.START);
    }

    private void onSwipeFailed(final String message) {
        CardFlightLogger.log("WalkerReader: swipeFailedWithError(" + message + ")");
        // The message goes only to the log; the listener always gets SWIPE_INVALID.
        listener.walkerEMVError(CardFlightError.SWIPE_INVALID);
    }


    @Override
    public void onWaitingForCard(EmvSwipeController.CheckCardMode cardMode) {
        CardFlightLogger.log("WalkerReader: onWaitingForCard(" + cardMode.toString() + ")");
        if (waitingForCardRemoval) {
            // If no result arrives within 1 second, WalkerTeardownCallback runs;
            // onReturnCheckCardResult cancels it first.
            cardCheckTimer.schedule(1, new WalkerTeardownCallback(this));
        }
        // Sent whether or not a removal is awaited.
        listener.walkerReadyToSwipe();
    }

    @Override
    public void onReturnCheckCardResult(final EmvSwipeController.CheckCardResult result, final Hashtable<String, String> data) {
        CardFlightLogger.log("WalkerReader: onReturnCheckCardResult(" + result.toString() + ")");
        // Cancelled before any branch, so a teardown armed by onWaitingForCard never fires once a
        // result has come back.
        cardCheckTimer.cancel();
        if (waitingForCardRemoval) {
            // The reader may have been destroyed between calls, so it is rebuilt before polling.
            if (reader == null) initializeReader();
            reader.checkCard();
            return;
        }
        // Sent for every result, including NONE and errors.
        listener.walkerSwipeDetected();
        String opString = "";
        switch (result) {
            case ICC:
                // Chip reads are handled only for EMV merchant accounts; other accounts get
                // DIP_NOT_SUPPORTED and no new poll.
                if (CardFlight.getInstance().isEMVMerchantAccount()) {
                    opString = "INSERTED CARD";
                    listener.walkerDipDetected();
                    if (emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                        listener.walkerUpdateReaderState(ReaderState.CARD_INSERTED);
                        listener.walkerEMVDisplayMessage(CFEMVMessage.PLEASE_WAIT);
                        emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);
                        // processingCard is true only while reader.getEmvCardNumber() runs, so a power-down
                        // during that call reports the EMV state.
                        processingCard = true;
                        reader.getEmvCardNumber();
                        processingCard = false;
                    } else if (emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_SWIPE || emvTransaction.getState() == CFEMVTransactionState.FALLBACK) {
                        listener.walkerEMVDisplayMessage(CFEMVMessage.USE_MAG_READER);
                        // A dip while a swipe is expected means the card must come out first. The
                        // flag makes the next result wait for removal.
                        waitingForCardRemoval = true;
                        processingCard = true;
                        reader.checkCard();
                    } else {
                        processingCard = true;
                        reader.checkCard();
                    }
                } else {
                    listener.walkerEMVError(CardFlightError.DIP_NOT_SUPPORTED);
                }
                break;
            case NOT_ICC:
                opString = "NOT ICC CARD";
                // A non-chip card while waiting for a dip sets the removal flag and polls.
                if (!waitingForCardRemoval && emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                    waitForCardRemoval();
                } else if (emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_SWIPE || emvTransaction.getState() == CFEMVTransactionState.FALLBACK) {
                    listener.walkerEMVDisplayMessage(CFEMVMessage.USE_MAG_READER);
                    waitingForCardRemoval = true;
                    reader.checkCard();
                } else {
                    reader.checkCard();
                }
                break;
            case MCR:
                opString = "MCR";
                // chip cards on an EMV account must be dipped unless the transaction has fallen back
                String sCode;
                try {
                    final Card card = this.parseSwipedCard(data);

                    // A null service code throws NullPointerException and an empty one
                    // StringIndexOutOfBoundsException; both land in the catch below as
                    // SWIPE_INVALID.
                    sCode = data.get("serviceCode").substring(0, 1);
                    boolean isChipCard = (sCode.equals("2") || sCode.equals("6"));
                    // parseSwipedCard may already have shown USE_CHIP_READER and polled; this
                    // check applies the same chip rule to the listener, and a FALLBACK swipe goes
                    // on to walkerCard.
                    if (CardFlight.getInstance().isEMVMerchantAccount() && isChipCard && emvTransaction.getState() != CFEMVTransactionState.FALLBACK) {
                        CardFlightLogger.log("WalkerReader: onReturnCheckCardResult: case MCR: require dip");
                        listener.walkerEMVCardRequireDip();
                        // Leaves the switch from inside the try; no new poll is sent, so the next
                        // read depends on what the listener does.
                        break;
                    }

                    if (card != null) {
                        CardFlightLogger.log("WalkerReader: onReturnCheckCardResult: case MCR: card != null");
                        listener.walkerCard(card);
                    } else {
                        CardFlightLogger.log("WalkerReader: onReturnCheckCardResult: case MCR: card == null");
                        listener.walkerSwipeFailed();
                        listener.walkerEMVError(CardFlightError.SWIPE_INVALID);
                        // Polls again so the customer can swipe once more.
                        reader.checkCard();
                    }
                } catch (Exception e) {
                    CardFlightLogger.log("WalkerReader: onReturnCheckCardResult: case MCR: Error: " + e.getLocalizedMessage());
                    listener.walkerSwipeFailed();
                    listener.walkerEMVError(CardFlightError.SWIPE_INVALID);
                    reader.checkCard();
                    e.printStackTrace();
                }
                break;
            case NO_RESPONSE:
                // No new poll is sent after this result, TRACK2_ONLY or NONE.
                opString = "NO RESPONSE";
                listener.walkerSwipeFailed();
                break;
            case NONE:
                opString = "NO CARD";
                // An empty read while a removal is awaited means the card is gone, so EMV can
                // start again.
                if (waitingForCardRemoval) {
                    waitingForCardRemoval = false;
                    listener.walkerEMVCardRemoved();
                }
                // The timeout is reported for every empty read.
                listener.walkerSwipeTimeout();
                break;
            case BAD_SWIPE:
                opString = "BAD SWIPE";
                listener.walkerSwipeFailed();
                listener.walkerEMVError(CardFlightError.SWIPE_INVALID);
                if (reader == null) initializeReader();
                reader.checkCard();
                break;
            case TRACK2_ONLY:
                opString = "TRACK 2 ONLY";
                listener.walkerSwipeFailed();
                break;
            // Same handling as NOT_ICC, except the swipe branch resets the listener and does not
            // set the removal flag.
            case USE_ICC_CARD:
                opString = "USE ICC CARD";
                if (!waitingForCardRemoval && emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                    waitForCardRemoval();
                } else if (emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_SWIPE || emvTransaction.getState() == CFEMVTransactionState.FALLBACK) {
                    listener.walkerSwipeFailed();
                    listener.walkerEMVDisplayMessage(CFEMVMessage.USE_MAG_READER);
                    reader.checkCard();
                } else {
                    reader.checkCard();
                }
                break;
            case MAG_HEAD_FAIL:
                opString = "MAG HEAD FAILURE";
                // Reports SWIPE_INVALID through onSwipeFailed, then swipe failure, then polls
                // again.
                onSwipeFailed("Magnetic Head Failure");
                listener.walkerSwipeFailed();
                reader.checkCard();
                break;
            // Any other result is only logged.
            default:
                break;
        }
        CardFlightLogger.log("WalkerReader: onReturnCheckCardResult: card swipe completed: " + opString);
    }

    /**
     * These three detection callbacks are no-ops; the data itself arrives through
     * onRequestOnlineProcess, onReturnBatchData and onReturnReversalData.
     */
    @Override
    public void onOnlineProcessDataDetected() {
    }

    @Override
    public void onBatchDataDetected() {
    }

    @Override
    public void onReversalDataDetected() {
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean pinEntered) {
        CardFlightLogger.log("Exception onReturnEncryptPinResult(" + pinEntered + ")");
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> decodeData) {
        CardFlightLogger.log("Exception onReturnEncryptPinResult");
    }

    @Override
    public void onReturnEncryptDataResult(boolean pinEntered, Hashtable<String, String> result) {
        CardFlightLogger.log("Exception onReturnEncryptDataResult");
    }

    @Override
    @Deprecated
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult displayText, String data) {}

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> infoData) {
        // Each missing key becomes "", so the log line never prints null.
        final String isSupportedTrack1 = (infoData.get("isSupportedTrack1") == null) ? "" : infoData.get("isSupportedTrack1");
        final String isSupportedTrack2 = (infoData.get("isSupportedTrack2") == null) ? "" : infoData.get("isSupportedTrack2");
        final String isSupportedTrack3 = (infoData.get("isSupportedTrack3") == null) ? "" : infoData.get("isSupportedTrack3");
        final String bootloader_version = (infoData.get("bootloaderVersion") == null) ? "" : infoData.get("bootloaderVersion");
        // Kept for requestCheckCard; a missing version becomes "" and counts as below any version
        // there.
        this.firmwareVersion = (infoData.get("firmwareVersion") == null) ? "" : infoData.get("firmwareVersion");
        final String isUsbConnected = (infoData.get("isUsbConnected") == null) ? "" : infoData.get("isUsbConnected");
        final String isCharging = (infoData.get("isCharging") == null) ? "" : infoData.get("isCharging");
        final String batteryLevel = (infoData.get("batteryLevel") == null) ? "" : infoData.get("batteryLevel");
        final String batteryPercentage = (infoData.get("batteryPercentage") == null) ? "" : infoData.get("batteryPercentage");
        final String hardwareVersion = (infoData.get("hardwareVersion") == null) ? "" : infoData.get("hardwareVersion");
        final String pinKsn = (infoData.get("pinKsn") == null) ? "" : infoData.get("pinKsn");
        final String trackKsn = (infoData.get("trackKsn") == null) ? "" : infoData.get("trackKsn");
        final String emvKsn = (infoData.get("emvKsn") == null) ? "" : infoData.get("emvKsn");
        final String uid = (infoData.get("uid") == null) ? "" : infoData.get("uid");
        final String csn = (infoData.get("csn") == null) ? "" : infoData.get("csn");
        final String formatId = (infoData.get("formatID") == null) ? "" : infoData.get("formatID");
        final StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("bootloader_version " + bootloader_version + "\n");
        deviceInfo.append("firmwareVersion " + firmwareVersion + "\n");
        deviceInfo.append("isUsbConnected " + isUsbConnected + "\n");
        deviceInfo.append("isCharging " + isCharging + "\n");
        deviceInfo.append("batteryLevel " + batteryLevel + "\n");
        deviceInfo.append("batteryPercentage " + batteryPercentage + "\n");
        deviceInfo.append("hardwareVersion " + hardwareVersion + "\n");
        deviceInfo.append("isSupportedTrack1 " + isSupportedTrack1 + "\n");
        deviceInfo.append("isSupportedTrack2 " + isSupportedTrack2 + "\n");
        deviceInfo.append("isSupportedTrack3 " + isSupportedTrack3 + "\n");
        deviceInfo.append("pinKsn " + pinKsn + "\n");
        deviceInfo.append("trackKsn " + trackKsn + "\n");
        deviceInfo.append("emvKsn " + emvKsn + "\n");
        deviceInfo.append("uid " + uid + "\n");
        deviceInfo.append("csn " + csn + "\n");
        deviceInfo.append("formatID " + formatId + "\n");
        CardFlightLogger.log("WalkerReader info: " + deviceInfo.toString());
    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
        CardFlightLogger.log("WalkerReader: onReturnCAPKList");
        // The list is passed to the listener unchanged.
        listener.walkerCAPKList(capkList);
    }

    @Override
    public void onReturnCAPKDetail(CAPK capkDetail) {
        CardFlightLogger.log("WalkerReader: onReturnCAPKDetail");
    }

    @Override
    public void onReturnCAPKLocation(String result) {
        CardFlightLogger.log("WalkerReader: onReturnCAPKLocation(" + result + ")");
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean result) {
        CardFlightLogger.log("WalkerReader: onReturnUpdateCAPKResult(" + result + ")");
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> result) {
        CardFlightLogger.log("WalkerReader: onReturnEmvReportList");
        final StringBuilder sb = new StringBuilder();
        final Object[] keys = result.keySet().toArray();
        // Keys are sorted so the tags come out in a stable order.
        Arrays.sort(keys);
        for (final Object key : keys) {
            final String tlvString = result.get(key);
            sb.append(key + ": " + tlvString + "\n");
        }
    }

    /**
     * Only keys without lowercase letters are kept, which leaves tag-style keys such as uppercase
     * hex and drops descriptive ones.
     */
    @Override
    public void onReturnEmvReport(String result) {
        CardFlightLogger.log("WalkerReader: onReturnEmvReport");
        final StringBuilder sb = new StringBuilder();
        final Hashtable decodeData = EmvSwipeController.decodeTlv(result);
        final Object[] keys = decodeData.keySet().toArray();
        Arrays.sort(keys);
        for (final Object key : keys) {
            final String keyName = (String) key;
            if (!keyName.matches(".*[a-z].*")) {
                final String data = (String) decodeData.get(key);
                sb.append(key + ": " + data + "\n");
            }
        }
    }

    @Override
    public void onReturnTransactionResult(final EmvSwipeController.TransactionResult result, final Hashtable<String, String> decodeData) {
        CardFlightLogger.log("WalkerReader: onReturnTransactionResult(" + result.toString() + ")");

        // Results not listed in the switch reach the listener as UNKNOWN with no charge.
        CFEMVMessage upstreamCallback = CFEMVMessage.UNKNOWN;
        Charge charge = null;
        boolean signatureRequired = false;

        switch (result) {
            case APPROVED:
                emvTransaction.setState(CFEMVTransactionState.APPROVED);
                // Only APPROVED can pass a charge; every other result sends null.
                charge = emvTransaction.getCharge();
                // The signature flag also comes from the transaction and is false for all other
                // results.
                signatureRequired = emvTransaction.isSignatureRequired();
                upstreamCallback = CFEMVMessage.APPROVED;
                break;
            case CARD_NOT_SUPPORTED:
                upstreamCallback = CFEMVMessage.CARD_NOT_SUPPORTED;
                break;
            case DECLINED:
                emvTransaction.setState(CFEMVTransactionState.DECLINED);
                // The charge is cleared so a later read of the transaction finds none.
                emvTransaction.setCharge(null);
                upstreamCallback = CFEMVMessage.DECLINED;
                break;
            case TERMINATED:
                upstreamCallback = CFEMVMessage.TERMINATED;
                break;
            case CAPK_FAIL:
                upstreamCallback = CFEMVMessage.CAPK_FAIL;
                break;
            case NOT_ICC:
                notIccCount++;
                // The count is compared after increment: the first two NOT_ICC results ask for
                // another dip, the third and later switch to FALLBACK.
                if (notIccCount > 2) {
                    // after repeated failed dips, fall back to the magnetic stripe
                    upstreamCallback = CFEMVMessage.USE_MAG_READER;
                    emvTransaction.setState(CFEMVTransactionState.FALLBACK);
                    break;
                }
                upstreamCallback = CFEMVMessage.TRY_DIP_AGAIN;
                break;
            case DEVICE_ERROR:
                upstreamCallback = CFEMVMessage.DEVICE_ERROR;
                break;
            case CARD_BLOCKED:
                upstreamCallback = CFEMVMessage.CARD_BLOCKED;
                break;
            case NO_EMV_APPS:
                upstreamCallback = CFEMVMessage.NO_EMV_APP;
                break;
            case MISSING_MANDATORY_DATA:
                upstreamCallback = CFEMVMessage.MISSING_DATA;
                break;
            case INVALID_ICC_DATA:
                upstreamCallback = CFEMVMessage.INVALID_ICC_DATA;
                break;
            case APPLICATION_BLOCKED:
                upstreamCallback = CFEMVMessage.APPLICATION_BLOCKED;
                break;
            case ICC_CARD_REMOVED:
                emvTransaction.setState(CFEMVTransactionState.ICC_CARD_REMOVED);
                emvTransaction.setCharge(null);
                upstreamCallback = CFEMVMessage.ICC_CARD_REMOVED;
                break;
            case CONDITION_NOT_SATISFIED:
                upstreamCallback = CFEMVMessage.CONDITIONS_NOT_SATISFIED;
                break;
            default:
                break;
        }
        // Set before polling the reader, so the resulting callbacks treat the next card event as a
        // removal.
        waitingForCardRemoval = true;
        reader.checkCard();
        // The listener gets the result after the poll has been sent.
        listener.walkerTransactionResult(upstreamCallback, charge, signatureRequired);

        // Set again after the listener call, so the display message goes out with the removal
        // still pending whatever the listener changed.
        waitingForCardRemoval = true;
        // The same message shown as the result, or UNKNOWN for unlisted results.
        listener.walkerEMVDisplayMessage(upstreamCallback);
    }

    @Override
    public void onReturnTransactionResult(final EmvSwipeController.TransactionResult result) {
        // Reuses the main handler with an empty table; the handler reads only the result.
        onReturnTransactionResult(result, new Hashtable<String, String>());
    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus tag, String value) {
        CardFlightLogger.log("WalkerReader: onReturnReadTerminalSettingResult(" + tag + ", " + value);
    }


    /**
     * The card number sets last four and card type before the EMV transaction starts, so those
     * fields exist when the amount is sent.
     */
    @Override
    public void onReturnEmvCardNumber(String streamedData) {
        CardFlightLogger.log("WalkerReader: onReturnEmvCardNumber");
        emvTransaction.setLastFour(Card.lastFourDigits(streamedData));
        // Both values come from the streamed number, so they reflect the inserted card.
        emvTransaction.setCardType(CardType.fromCardNumber(streamedData).getName());
        startEmvTransaction();
    }

    @Override
    public void onReturnReversalData(String streamedData) {
        CardFlightLogger.log("WalkerReader: onReturnReversalData");
        // The streamed data is only logged; the charge to void comes from the transaction, and
        // WalkerReversalHandler gets this instance.
        final Charge chargeToVoid = emvTransaction.getReversalData();
        Charge.processVoid(chargeToVoid.getToken(), new WalkerReversalHandler(this));
    }

    @Override
    public void onReturnPowerOnIccResult(final boolean success, final String atr, final String atrInfo, final int apduProtocolVersion) {
        CardFlightLogger.log("WalkerReader: onReturnPowerOnIccResult(" + success + ")");
    }

    @Override
    public void onReturnPowerOffIccResult(final boolean success) {
        CardFlightLogger.log("WalkerReader: onReturnPowerOffIccResult(" + success + ")");
    }

    @Override
    public void onReturnApduResult(final boolean success, final String apdu, final int version) {
        CardFlightLogger.log("WalkerReader: onReturnApduResult(" + success + ")");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(final boolean success, final String apdu) {
        CardFlightLogger.log("WalkerReader: onReturnApduResultWithPkcs7Padding(" + success + ")");
    }

    @Override
    public void onReturnViposExchangeApduResult(String viposExchangeApduResult) {
        CardFlightLogger.log("WalkerReader: onReturnViposExchangeApduResult(" + viposExchangeApduResult + ")");
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> viposExchangeApduElLogs) {
        CardFlightLogger.log("WalkerReader: onReturnViposBatchExchangeApduResult");
    }

    @Override
    public void onReturnEmvCardBalance(final boolean success, final String tlv) {
        CardFlightLogger.log("WalkerReader: onReturnEmvCardBalance(" + success + ", " + tlv + ")");
    }

    @Override
    public void onReturnEmvCardDataResult(final boolean success, final String tlv) {
        CardFlightLogger.log("WalkerReader: onReturnEmvCardDataResult(" + success + ")");
    }


    @Override
    public void onReturnEmvLoadLog(String[] logs) {
        CardFlightLogger.log("WalkerReader: onReturnEmvLoadLog");
    }

    @Override
    public void onReturnEmvTransactionLog(String[] logs) {
        CardFlightLogger.log("WalkerReader: onReturnEmvTransactionLog");
    }

    @Override
    public void onReturnNfcDataResult(final EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, final String errorMessage, final int retryCount) {
        CardFlightLogger.log("WalkerReader: onReturnNfcDataResult: nfcDataExchangeStatus(" + nfcDataExchangeStatus + ", " + errorMessage + ", " + retryCount + ")");
    }

    @Override
    public void onReturnPowerOffNfcResult(final boolean success) {
        CardFlightLogger.log("WalkerReader: onReturnPowerOffNfcResult(" + success + ")");
    }

    @Override
    public void onReturnPowerOnNfcResult(final boolean success, final String atr, final int apduProtocolVersion) {
        CardFlightLogger.log("WalkerReader: onReturnPowerOnNfcResult(" + success + ", " + atr + ", " + apduProtocolVersion + ")");
    }

    @Override
    public void onReturnKsn(Hashtable<String, String> decodeData) {
        CardFlightLogger.log("WalkerReader: onReturnKsn");
        // A returned KSN ends the retry cycle, so the next DEVICE_BUSY is reported at once.
        ksnRequestCount = 0;
        CardFlightLogger.log("WalkerReader: onReturnKsn");
        // Missing keys become "", so the KSN passed to walkerSerialNumber is "" when no track KSN
        // was sent.
        final String pinKsn = (decodeData.get("pinKsn") == null) ? "" : decodeData.get("pinKsn");
        final String trackKsn = (decodeData.get("trackKsn") == null) ? "" : decodeData.get("trackKsn");
        final String emvKsn = (decodeData.get("emvKsn") == null) ? "" : decodeData.get("emvKsn");
        final String uid = (decodeData.get("uid") == null) ? "" : decodeData.get("uid");
        final String csn = (decodeData.get("csn") == null) ? "" : decodeData.get("csn");
        if (trackKsn != null) {
            ksn = trackKsn;
            listener.walkerSerialNumber(ksn);
        }
        final StringBuilder ksnInfo = new StringBuilder();
        // Missing labels come back as "", so the block still builds.
        ksnInfo.append(getLocalizedString("pin_ksn") + pinKsn + "\n");
        ksnInfo.append(getLocalizedString("track_ksn") + trackKsn + "\n");
        ksnInfo.append(getLocalizedString("emv_ksn") + emvKsn + "\n");
        ksnInfo.append(getLocalizedString("uid") + uid + "\n");
        ksnInfo.append(getLocalizedString("csn") + csn + "\n");
        // A non-empty PIN KSN counts as a working reader: compatibility 2 is stored after
        // auto-config, 1 otherwise, and the listener hears walkerConnected.
        if (pinKsn != null && !pinKsn.isEmpty()) {
            final SharedPreferences.Editor editor = context.getSharedPreferences("com.cardflight.sdk", 0).edit();
            if (autoConfigDone) {
                editor.putInt("walker_compatibility", 2);
            } else {
                editor.putInt("walker_compatibility", 1);
            }
            // apply writes the preferences in the background, so the call returns before the write
            // is done.
            editor.apply();
            listener.walkerConnected();
        }
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus tag) {
        CardFlightLogger.log("WalkerReader: onReturnUpdateTerminalSettingResult(" + tag.toString() + ")");
    }


    @Override
    public void onRequestSetAmount() {
        CardFlightLogger.log("WalkerReader: onRequestSetAmount");
        // The amount is normally sent before START in startEmvTransaction; this asks the listener
        // when the controller still wants one.
        listener.walkerEMVRequestAmount();
    }

    @Override
    @Deprecated
    public void onRequestPinEntry() {
        CardFlightLogger.log("WalkerReader: (deprecated)onRequestPinEntry");
    }

    @Override
    public void onRequestVerifyID(String isOnline) {
        CardFlightLogger.log("WalkerReader: onRequestVerifyID");
        // ID verification is always confirmed without asking the listener.
        reader.sendVerifyIDResult(true);
    }

    @Override
    public void onRequestTerminalTime() {
        CardFlightLogger.log("WalkerReader: onRequestTerminalTime");
        // Gives a 12-digit local time, two digits each for year, month, day, hour, minute and
        // second.
        final String dateString = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
        // Example: 14:05:09 on 3 March of year 25 gives "250303140509".
        reader.sendTerminalTime(dateString);
    }

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
        CardFlightLogger.log("WalkerReader: onRequestDisplayText(" + displayText.toString() + ")");
        // Only INSERT_CARD is acted on; other display requests are only logged.
        if (displayText == EmvSwipeController.DisplayText.INSERT_CARD) {
            cardRemoved();
        }
    }

    @Override
    public void onRequestClearDisplay() {
        CardFlightLogger.log("WalkerReader: onRequestClearDisplay");
        // A null message tells the listener to clear what it shows.
        listener.walkerEMVDisplayMessage(null);
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        CardFlightLogger.log("WalkerReader: onRequestSelectApplication");
        // A negative value means no application chosen yet, so the list goes to the listener.
        if(selectedApplication<0) {
            listener.walkerEMVRequestSelectAID(appList);
        } else {
            CardFlightLogger.log("WalkerReader: onRequestSelectApplication: skipped");
            selectApplication(selectedApplication);
        }
    }

    @Override
    public void onRequestFinalConfirm() {
        CardFlightLogger.log("WalkerReader: onRequestFinalConfirm");
        // The listener is expected to answer through processTransaction with true or false.
        listener.walkerEMVCard(emvTransaction.getTotal(), emvTransaction.getCurrency());
    }

    @Override
    public void onRequestOnlineProcess(String isonline) {
        CardFlightLogger.log("WalkerReader: onRequestOnlineProcess");
        // Params come from startTransaction and are null if no sale was started;
        // WalkerOnlineProcessHandler receives this instance for the reply.
        emvTransaction.processOnline(isonline, transactionParams, new WalkerOnlineProcessHandler(this));
    }

    @Override
    public void onRequestCheckServerConnectivity() {
        CardFlightLogger.log("WalkerReader: onRequestCheckServerConnectivity");
        // Connectivity is always reported as available.
        reader.sendServerConnectivity(true);
    }

    @Override
    public void onReturnBatchData(String data) {
        CardFlightLogger.log("WalkerReader: onReturnBatchData");
        // WalkerBatchTlvHandler receives this instance to handle the batch reply.
        emvTransaction.processBatch(data, new WalkerBatchTlvHandler(this));
    }

    @Override
    @Deprecated
    public void onRequestReferProcess(String data) {}

    @Override
    public void onReturnTransactionLog(String log) {
        CardFlightLogger.log("WalkerReader: onReturnTransactionLog");
    }

    @Override
    @Deprecated
    public void onRequestAdviceProcess(String data) {}

    @Override
    public void onAutoConfigProgressUpdate(double percentage) {
        CardFlightLogger.log("WalkerReader: onAutoConfigProgressUpdate(" + percentage + ")");
        // The cast truncates: 99.7 becomes 99.
        listener.walkerAutoConfigUpdate((int) percentage);
    }

    @Override
    public void onAutoConfigCompleted(boolean success, String configSettings) {
        CardFlightLogger.log("WalkerReader: onAutoConfigCompleted");
        // Marked done in every case, so runAutoConfig will not start it again in this instance.
        autoConfigDone = true;
        listener.walkerAutoConfigFinished();
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.cardflight.sdk", 0).edit();
        if (success) {
            editor.clear();
        } else {
            try {
                editor.putInt("walker_compatibility", 2);
                editor.putString("walker_config_settings", configSettings);
                editor.apply();
                CardFlightLogger.log("WalkerReader: saving config settings...");
            } catch (Exception ex) {
                CardFlightLogger.log("WalkerReader: error saving config settings");
            }
        }
        // The KSN request that follows leads to onReturnKsn, which stores compatibility and
        // reports walkerConnected.
        getKsn();
    }

    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
        CardFlightLogger.log("WalkerReader: onAutoConfigError(" + autoConfigError.toString() + ")");
        // Any error ends auto-config for this instance, as with completion.
        autoConfigDone = true;
        switch (autoConfigError) {
            case PHONE_NOT_SUPPORTED:
                CardFlightLogger.log("WalkerReader: onAutoConfigError: Phone not supported");
                listener.walkerAutoConfigFailed();
                listener.walkerEMVError(CardFlightError.DEVICE_NOT_SUPPORTED);
                break;
            case INTERRUPTED:
                CardFlightLogger.log("WalkerReader: onAutoConfigError: Interrupted");
                listener.walkerAutoConfigFailed();
                break;
            // Other errors are only logged, and the listener hears nothing.
            default:
                CardFlightLogger.log("WalkerReader: onAutoConfigError: Unknown");
                break;
        }
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryLow) {
        CardFlightLogger.log("WalkerReader: onBatteryLow(" + batteryLow.toString() + ")");
        listener.walkerBatteryLow();
    }

    @Override
    public void onDeviceHere(boolean isDeviceHere) {
        CardFlightLogger.log("WalkerReader: onDeviceHere(" + isDeviceHere + ")");
    }

    /**
     * TIMEOUT returns early: it runs auto-config when enabled or reports DEVICE_TIMEOUT, and skips
     * the generic error. All other states, including unlisted ones, end with
     * EMV_READER_NOT_CONNECTED.
     */
    @Override
    public void onError(EmvSwipeController.Error errorState, String errorMessage) {
        CardFlightLogger.log("WalkerReader: onError(" + errorState.toString() + ")");
        String tmp = "";
        // The localized text goes only to the log; the listener gets CardFlightError codes.
        if (errorState == EmvSwipeController.Error.CMD_NOT_AVAILABLE) {
            tmp = getLocalizedString("command_not_available");
        } else if (errorState == EmvSwipeController.Error.TIMEOUT) {
            tmp = getLocalizedString("device_no_response");
            if (autoConfigOnTimeout) {
                this.runAutoConfig();
            } else {
                listener.walkerEMVError(CardFlightError.DEVICE_TIMEOUT);
            }
            CardFlightLogger.log("WalkerReader: onError: " + tmp);
            return;
        } else {
            if (errorState == EmvSwipeController.Error.DEVICE_RESET) {
                tmp = getLocalizedString("device_reset");
            } else if (errorState == EmvSwipeController.Error.UNKNOWN) {
                tmp = getLocalizedString("unknown_error");
            } else if (errorState == EmvSwipeController.Error.DEVICE_BUSY) {
                tmp = getLocalizedString("device_busy");
                // ksnRequestCount is 0 when no KSN request is pending, so busy is reported at
                // once. After getKsn the count is 1; retries at 1, 2 and 3 raise it to 4, and the
                // next busy error resets it and reports READER_BUSY.
                if (ksnRequestCount == 0) {
                    listener.walkerEMVError(CardFlightError.READER_BUSY);
                } else if (ksnRequestCount < 4) {
                    // reader is busy: retry after one second
                    ksnRequestCount++;
                    // Returns early so the generic EMV_READER_NOT_CONNECTED below is not sent
                    // during a retry.
                    retryTimer.schedule(1, new WalkerStartupCallback(this));
                    return;
                } else {
                    ksnRequestCount = 0;
                    listener.walkerEMVError(CardFlightError.READER_BUSY);
                }
            } else if (errorState == EmvSwipeController.Error.INPUT_OUT_OF_RANGE) {
                tmp = getLocalizedString("out_of_range");
            } else if (errorState == EmvSwipeController.Error.INPUT_INVALID_FORMAT) {
                tmp = getLocalizedString("invalid_format");
            } else if (errorState == EmvSwipeController.Error.INPUT_ZERO_VALUES) {
                tmp = getLocalizedString("zero_values");
            } else if (errorState == EmvSwipeController.Error.INPUT_INVALID) {
                tmp = getLocalizedString("input_invalid");
            } else if (errorState == EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED) {
                tmp = getLocalizedString("cashback_not_supported");
            } else if (errorState == EmvSwipeController.Error.CRC_ERROR) {
                tmp = getLocalizedString("crc_error");
            } else if (errorState == EmvSwipeController.Error.COMM_ERROR) {
                tmp = getLocalizedString("comm_error");
            }

        }
        // Every non-TIMEOUT error reaches this line except a busy retry, so READER_BUSY is
        // followed by EMV_READER_NOT_CONNECTED.
        listener.walkerEMVError(CardFlightError.EMV_READER_NOT_CONNECTED);
        CardFlightLogger.log("WalkerReader: onError: " + tmp);
    }

    @Override
    public void onPowerDown() {
        CardFlightLogger.log("WalkerReader: onPowerDown");
        // Reports state only when power drops during the card-processing call.
        if(processingCard) listener.walkerOnPowerDown(emvTransaction.getState());
    }

    @Override
    public void onNoDeviceDetected() {
        CardFlightLogger.log("WalkerReader: no device detected");
    }

    /**
     * Plug events are only logged; presence is checked on demand through isDevicePresent in
     * checkCard and isDeviceReady.
     */
    @Override
    public void onDevicePlugged() {
        CardFlightLogger.log("WalkerReader: onDevicePlugged");
    }

    @Override
    public void onDeviceUnplugged() {
        CardFlightLogger.log("WalkerReader: onDeviceUnplugged");
    }



}
