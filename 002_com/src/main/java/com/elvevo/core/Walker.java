/*
 * Adapts an audio-jack card reader, driven through EmvSwipeController, to the TerminalConnector
 * plugin contract. init must run first: it stores the terminal and builds the controller on the
 * main thread, with walkerListener receiving every reader callback. onRequestCard clears the
 * per-transaction fields and starts either a tap EMV session or a swipe-or-insert read. Listener
 * callbacks forward card data, application lists and online requests to the terminal. The
 * terminal's answers return through onSaleRetrieved, onSignatureCompleted,
 * onSelectApplicationCompleted and onReversalCompleted, which pass results back to the controller.
 * Online steps first check the network; when offline, the controller gets a null online result
 * instead.
 */
package com.elvevo.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;
import com.elvevo.core.admin.AndroidPlugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Holds one transaction at a time in coreSale and inTxn. onErrorPerm and cancelTransaction clear
 * both, while stop clears only inTxn.
 */
class Walker extends AndroidPlugin {
    /**
     * Set from the device's report in onRequestDeviceInfo; while it is null, deviceInfo() returns
     * null.
     */
    Hashtable deviceInfo;
    private static final String LOG_TAG_WALKER = "Walker";
    EmvSwipeController walkerController;
    CoreSale coreSale;
    /**
     * Set true by onRequestCard; onSaleRetrieved uses it to decide whether the host response goes
     * to the controller as TLV, and cancelTransaction does nothing while it is false.
     */
    boolean inTxn = false;
    /**
     * Added to the connected-device info only when non-null.
     */
    String isSupportedNfc;
    /**
     * Failed swipes since onRequestCard; the fourth failure cancels the sale (values 0, 1 and 2
     * each allow a retry and are then incremented, so 3 > 2 cancels).
     */
    int swipeAttempts;
    /**
     * Taken from the "contactLess" request parameter; true starts an EMV session in TAP mode,
     * false a swipe-or-insert card check, both at the start and on retry.
     */
    boolean tapCard;
    boolean calledDeviceInfo = false;
    int chances = 0;
    boolean isFallback;
    TerminalConnector terminal;

    String webAutoConfigString = "";

    /**
     * Last host response stored by onSaleRetrieved; onReversalCompleted and the offline-decline
     * path change this same object in place.
     */
    CoreSaleResponse saleResponse;
    /**
     * Cleared per transaction; when non-null and the server check finds no network, it is sent to
     * the terminal after 2000 ms.
     */
    CoreReversal reversal;

    /**
     * Reset per transaction; when true, onEmvTransactionCompleted marks the response rejected
     * instead of making the pricing call.
     */
    boolean offlineDecline = false;

    /**
     * Only the context is set here; terminal and walkerController stay null until init.
     */
    public Walker(Context context) {
        super(context);
    }

    /**
     * Resets the transaction state and starts reading a card for the given sale.
     */
    public void onRequestCard(CoreSale sale, HashMap params) {
        terminal.log("Walker onRequestCard");
        terminal.log("Walker Starting txn. ");
        // Clears every per-transaction field, so a previous sale's response, reversal, retry count
        // or fallback flag does not carry into this one.
        saleResponse = null;
        reversal = null;
        swipeAttempts = 0;
        coreSale = sale;
        coreSale.setDeviceType("WALKER");
        chances = 0;
        isFallback = false;
        tapCard = false;
        offlineDecline = false;

        // A missing key leaves tapCard false, which means swipe-or-insert; a present value must be
        // a Boolean or the cast throws ClassCastException.
        if (params.get("contactLess") != null)
            tapCard = (Boolean) params.get("contactLess");

        // Must be set before the read starts, because the flag decides later how onSaleRetrieved
        // and cancelTransaction behave.
        inTxn = true;//walker enter transaction
        startCardRead(tapCard);
    }

    /**
     * Needs an active coreSale: attaches the captured signature and sends the sale online through
     * the terminal.
     */
    public void onSignatureCompleted(CoreSignature coreSignature) {
        terminal.log("Walker onSignatureCompleted");
        // Without a network the online result is sent back empty
        if (!isNetworkAvailable()) {
            terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
            walkerController.sendOnlineProcessResult(null);
            return;
        }
        coreSale.setSignature(coreSignature);
        terminal.sendSaleOnline(coreSale);
    }

    /**
     * Passes the index the user chose from the list given out in onSelectApplication; it is
     * ignored when no sale is active.
     */
    public void onSelectApplicationCompleted(int index) {
        terminal.log("Walker onSelectApplicationCompleted");
        if (coreSale != null) {
            walkerController.selectApplication(index);
        }
    }

    /**
     * For a non-track sale in a transaction, the response is converted to TLV and handed to the
     * controller, while a track sale finishes at once. Outside a transaction, a non-track sale
     * gets a null online result and the response is still reported as finished.
     */
    public void onSaleRetrieved(CoreSaleResponse saleResponse) {
        this.saleResponse = saleResponse;
        terminal.log("Walker onSaleRetrieved");
        if (this.inTxn) {
            if (!(coreSale instanceof CoreSaleTrack))
                walkerController.sendOnlineProcessResult(CoreUtil.convertToTLV(saleResponse));
            else {
                terminal.sendTransactionFinished(this.saleResponse);
            }
        } else {
            this.inTxn = false;

            if (!(coreSale instanceof CoreSaleTrack)) {
                walkerController.sendOnlineProcessResult(null);
            }
            terminal.sendTransactionFinished(this.saleResponse);
        }
    }

    public void onSelectedBluetoothCompleted(int index) {
        terminal.log("Walker onSelectedBluetoothCompleted");
    }

    /**
     * Requires saleResponse to be set already. The code becomes "R", and only a non-null response
     * whose code is "A" counts as a completed reversal; a null response or null code gives the
     * failure text.
     */
    public void onReversalCompleted(CoreResponse coreResponse) {

        saleResponse.setCode("R");

        if (coreResponse != null && coreResponse.getCode() != null && coreResponse.getCode().equals("A"))
            saleResponse.setDescription("Reversal Completed!");
        else
            saleResponse.setDescription("Failed Reversal Attempt. Contact Bank!");

        terminal.sendTransactionFinished(saleResponse);
    }

    /**
     * Runs AsyncCallWS only once the controller exists, that is after init's main-thread post has
     * run.
     */
    public void startAutoConfig() {
        terminal.log("Walker startAutoConfig");
        if (walkerController != null)
            new AsyncCallWS().execute();
    }

    /**
     * Called when error occurs
     */

    public void onErrorPerm() {
        terminal.log("Walker onErrorPerm");
        if (coreSale != null) {
            if (!(coreSale instanceof CoreSaleTrack)) {
                if (!isNetworkAvailable()) {
                    walkerController.sendOnlineProcessResult(null);
                    return;
                }
                walkerController.sendOnlineProcessResult("8A023035");
            }

            coreSale = null;
            inTxn = false;
        }
    }

    /**
     * Stop the SDK
     */
    public void stop() {
        // Turns off device-change detection, stops audio, resets the controller and drops it, so
        // later calls guarded by a null check do nothing. The disconnect is reported even when no
        // controller existed.
        if (walkerController != null) {
            walkerController.setDetectDeviceChange(false);
            walkerController.stopAudio();
            walkerController.resetEmvSwipeController();
            walkerController = null;
        }
        this.inTxn = false;
        terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
        terminal.sendDeviceDisconnected(DeviceEnum.WALKER);
    }

    /**
     * Returns the details reported by the device, or null if none are known.
     *
     * @return list of device details
     */
    public ArrayList deviceInfo() {
        if (deviceInfo != null) {
            ArrayList arrayList = new ArrayList();
            try {
                arrayList.add("Firmware Version: " + (String) deviceInfo.get("firmwareVersion"));
                arrayList.add("EMV Ksn: " + (String) deviceInfo.get("emvKsn"));
                arrayList.add("Track Ksn: " + (String) deviceInfo.get("trackKsn"));
                arrayList.add("Pin Ksn: " + (String) deviceInfo.get("pinKsn"));
                arrayList.add("Battery: " + (String) deviceInfo.get("batteryPercentage") + " %");
                return arrayList;
            } catch (Exception ex) {
                if (!arrayList.isEmpty())
                    return arrayList;
            }
        }
        return null;
    }

    /**
     * Must precede every other call, since terminal is first assigned here and this plugin is
     * registered for callbacks. Controller creation is posted to the main looper, so
     * walkerController stays null until that post runs.
     */
    public void init(TerminalConnector terminalConnector) {
        deviceType = DeviceEnum.WALKER;
        terminal = terminalConnector;
        terminal.setPluginCallBack(this);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                terminal.log("Walker Initialising controller Walker ");

                walkerController = EmvSwipeController.getInstance(context, walkerListener);
                walkerController.startAudio();
                walkerController.setDetectDeviceChange(true);
                // With a device present, shows the initialising message and queries the device;
                // otherwise reports that no device is connected.
                if (walkerController.isDevicePresent()) {
                    terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                    walkerController.isDeviceHere();
                } else
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                // Runs inside the post because it uses walkerController, which is only assigned
                // above.
                loadAutoConfig();
            }
        });
    }

    /**
     * Loads the auto config settings file from external storage into the controller, if present.
     */
    final void loadAutoConfig() {
        try {
            String fileName = "settings.txt";
            String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
            FileInputStream stream = new FileInputStream(directory + fileName);
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
            walkerController.setAutoConfig(new String(bytes));
        } catch (Exception e) {}
    }

    public void cancelTransaction() {
        // Acts only while a transaction is active and a controller exists. The deleted controller
        // stays in the field until the posted task assigns a fresh instance on the main thread.
        if (walkerController != null && inTxn) {
            walkerController.deleteEmvSwipeController();
            coreSale = null;
            inTxn = false;
            // Recreate the controller on the main thread after deleting it
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    walkerController = EmvSwipeController.getInstance(context, walkerListener);
                    walkerController.startAudio();
                    walkerController.setDetectDeviceChange(true);
                }
            });
            terminal.log("Walker Transaction cancelled Walker");
        }
    }

    /**
     * Sends the nested map {"deviceInfo": {"connectionType": "jack", optional "isSupportedNfc"},
     * "device": WALKER} to the terminal.
     */
    final void reportDeviceConnected() {
        HashMap info = new HashMap<>();
        info.put("connectionType", "jack");
        if (isSupportedNfc != null) {
            info.put("isSupportedNfc", isSupportedNfc);
        }
        HashMap connected = new HashMap<>();
        connected.put("deviceInfo", info);
        connected.put("device", DeviceEnum.WALKER);
        terminal.sendDeviceConnected(connected);
    }

    /**
     * Turns reader callbacks into terminal messages, log lines and follow-up controller calls. It
     * is created as a field so it exists before init passes it to getInstance.
     */
    EmvSwipeController.EmvSwipeControllerListener walkerListener = new EmvSwipeController.EmvSwipeControllerListener() {

        @Override
        public void onControllerStateChanged(EmvSwipeController.ControllerState state) {
            // Only the unknown state is logged; all other states are ignored.
            if (state == EmvSwipeController.ControllerState.CONTROLLER_UNKNOWN) {
                terminal.log("Walker status:" + state);
            }
        }

        @Override
        public void onWaitingReaderInserted() {
            terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
        }

        @Override
        public void onReaderInserted() {
            terminal.sendUserMessages(CoreMessage.PRESENT_CARD);
        }

        @Override
        public void onReaderRemoved() {
        }

        @Override
        public void onDetectAudio() {
            terminal.log("Walker Audio Detected Sent status");
        }

        @Override
        public void onNoAudio() {
        }

        // Shows processing; a card inserted with no active sale resets the plugin.
        @Override
        public void onCardInserted(EmvSwipeController.CheckCardMode checkCardMode) {

            terminal.sendUserMessages(CoreMessage.PROCESSING);

            if (coreSale == null) {
                reset();
                return;
            }
        }

        // Each listed error shows its matching message and resets; CMD_TIMEOUT resets without a
        // message, and any other error is only logged.
        @Override
        public void onError(EmvSwipeController.EmvSwipeControllerError errorState, String errorStateDescription) {
            terminal.log("Walker onError Controller:" + errorState);

            if (EmvSwipeController.EmvSwipeControllerError.TIMEOUT == errorState) {
                terminal.sendUserMessages(CoreMessage.TIME_OUT);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.DEVICE_RESET) {
                terminal.sendUserMessages(CoreMessage.DEVICE_WAS_RESET);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.CMD_NOT_AVAILABLE) {
                terminal.sendUserMessages(CoreMessage.CMD_NOT_AVAILABLE);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.DEVICE_BUSY) {
                terminal.sendUserMessages(CoreMessage.DEVICE_BUSY);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.COMM_ERROR) {
                terminal.sendUserMessages(CoreMessage.COMM_ERROR);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.INPUT_INVALID_FORMAT) {
                terminal.sendUserMessages(CoreMessage.INPUT_NOT_IN_FORMAT);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.INPUT_INVALID) {
                terminal.sendUserMessages(CoreMessage.INPUT_INVALID);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.CASE_NOT_SUPPORTED) {
                terminal.sendUserMessages(CoreMessage.CASE_NOT_SUPPORTED);
                reset();
            } else if (errorState == EmvSwipeController.EmvSwipeControllerError.CMD_TIMEOUT) {
                reset();
            }
        }

        @Override
        public void onUserCanceled() {
            terminal.sendUserMessages(CoreMessage.CANCELED);
            reset();
        }

        @Override
        public void onSelectApplication(ArrayList<String> applicationNames) {
            terminal.sendApplications(applicationNames);
        }

        // Not declined: characters 8 to 11 of the TLV are logged as the code, or null when the TLV
        // is shorter than 12 characters. The whole TLV then goes into the pricing apiCall for the
        // current sale.
        @Override
        public void onEmvTransactionCompleted(String tlv) {

            if (offlineDecline) {
                reset();
                saleResponse.setCode("UA");
                saleResponse.setDescription("Rejected Transaction");
            } else {
                String code = null;

                if (tlv.length() >= 12) {
                    code = tlv.substring(8, 12);
                }
                terminal.log("Walker Completed transaction: " + code);
                HashMap price = new HashMap();
                price.put("tlv", tlv);

                apiCall(Constants.METHOD_PRICE, coreSale, price);
            }
        }

        // ICC cards go straight to onEmvCardDataReceived. MAGNETIC and OTHERS store the swipe on
        // the sale; OTHERS is always processed, and MAGNETIC only when track 1 or track 2 holds
        // data. Any other card type counts as a failed swipe.
        @Override
        public void onCardSwiped(EmvSwipeController.SwipedCardInfo swipedCard) {
            if (swipedCard.getCardType() == EmvSwipeController.CardType.ICC) {
                onEmvCardDataReceived(swipedCard);
            } else if (swipedCard.getCardType() == EmvSwipeController.CardType.OTHERS
                    || swipedCard.getCardType() == EmvSwipeController.CardType.MAGNETIC) {

                coreSale.setSwipedCard(swipedCard);
                if (!swipedCard.getTrack1Data().isEmpty() || !swipedCard.getTrack2Data().isEmpty() || swipedCard.getCardType() == EmvSwipeController.CardType.OTHERS) {
                    terminal.log("Walker Read Magnetic Card! Sending request");
                    terminal.sendUserMessages(CoreMessage.PROCESSING);
                    onEmvCardDataReceived(swipedCard);
                } else {
                    terminal.sendUserMessages(CoreMessage.READ_ERROR);
                }

            } else {
                terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN);

                // Checked before incrementing, so attempts 0, 1 and 2 retry and the fourth failure
                // shows the final message and cancels.
                if (swipeAttempts > 2) {
                    terminal.sendUserMessages(CoreMessage.SWIPE_UNSUCCESSFUL_2);
                    cancelTransaction();
                    return;
                }
                swipeAttempts++;

                // A tap sale restarts the EMV session in TAP mode; otherwise the swipe-or-insert
                // check is reposted on the main thread with the same options as startCardRead.
                if (tapCard) {
                    startEmv(EmvSwipeController.CheckCardMode.TAP);
                } else {
                    // Ask for the card again on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Hashtable<String, Object> optionList = new Hashtable<>();
                            optionList.put("checkCardTimeout", "120");
                            optionList.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
                            walkerController.checkCard(optionList);
                        }
                    });
                }
                return;
            }
        }

        @Override
        public void onAccountSelected(EmvSwipeController.EMV_AccountStatus accountStatus) {
            terminal.log("Walker account type: " + accountStatus.toString());

            // Only SUCCESS continues, with a message; any other status shows a device error and
            // resets.
            if (accountStatus == EmvSwipeController.EMV_AccountStatus.SUCCESS) {
                terminal.sendUserMessages(CoreMessage.ACCOUNT_SELECTED);

            } else {
                terminal.sendUserMessages(CoreMessage.DEVICE_ERROR);
                reset();
            }
        }

        @Override
        public void onResetEmvSwipeController(boolean resultBoolean) {
            reset();
        }

        @Override
        public void onRequestSendMessageToHandsetAndroid(int iInfo)
        {

        }

        @Override
        public void onRequestSelectCardNumber(String cardNumberString)
        {

        }

        @Override
        public void onRequestAmount() {
            // Hands the current sale to the terminal when the reader asks for the amount.
            terminal.sendSale(coreSale);
        }

        @Override
        public void onReturnDataError(String errorString) {
            terminal.sendUserMessages(CoreMessage.ERROR_WITH_SALE);
            reset();
        }

        @Override
        public void onSortApplicationSelection(ArrayList<String> applicationNames) {
            // Only the number of names is logged, then the plugin resets without making a
            // selection.
            terminal.log("Walker SortappList:" + applicationNames.size());
            reset();
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            // A non-track sale goes online with the reader's TLV only when a network is present;
            // otherwise the controller gets a null result at once. Track sales only show the
            // online-processing message.
            if (!(coreSale instanceof CoreSaleTrack)) {
                // Without a network the online result is sent back empty
                if (isNetworkAvailable()) {
                    terminal.sendEmvOnlineProcess(coreSale, tlv);
                } else {
                    walkerController.sendOnlineProcessResult(null);
                    return;//walker
                }
            } else {
                terminal.sendUserMessages(CoreMessage.ONLINE_PROCESS);
            }
        }

        @Override
        public void onRequestAmountDue(String amount) {
            terminal.sendUserMessages(CoreMessage.ONLINE_PROCESS);
            // Uses the sale's own currency and amount rather than the amount argument, with an
            // empty first argument; the sale's amount must be non-null.
            walkerController.sendAmountDue("", coreSale.getCurrencyCode(), coreSale.getAmount().toString());
        }

        @Override
        public void onFinalConfirm(boolean isConfirmed)
        {
           terminal.log("onFinalConfirm called");
           terminal.sendUserEventMessages(CoreMessage.CONFIRMING_AMOUNT);
        }

        @Override
        public void onRequestFinalConfirmResult(boolean isConfirmed)
        {
           terminal.log("onRequestFinalConfirm called");
           // Always answers true, whatever isConfirmed holds.
           walkerController.sendFinalConfirmResult(true);
        }

        @Override
        public void onRequestDisplayAsterisk(int asteriskLength)
        {
            //Will show the length of digits entered in the keypad
            walkerController.displayAsterisk(asteriskLength);
        }


        @Override
        public void onReturnEncryptPinResult(EmvSwipeController.EncryptPINError error, String encryptedData)
        {
            // A reader without PIN entry reports the error and resets through the terminal's
            // current plugin.
            if (EmvSwipeController.EncryptPINError.CMD_NOT_AVAILABLE == error)
            {
                terminal.sendDeviceError(CoreDeviceError.PIN_ENTERING_NOT_SUPPORTED);
                terminal.getPlugin().reset();
                return;
            }
            terminal.logD("onReturnEncryptPinResult error type:" + error);
            // Every other error value reaches the pricing call. Both PIN block fields are
            // extracted from encryptedData by CoreUtil.getParamValue and sent with the sale's TLV,
            // cashback and description.
            HashMap holder = new HashMap();
            holder.put("tlv", coreSale.getTlv());
            holder.put(Constants.PIN_BLOCK, CoreUtil.getParamValue(Constants.PIN_BLOCK, encryptedData));
            holder.put("pinBlock824b", CoreUtil.getParamValue("pinBlock824b", encryptedData));

            holder.put("Cashback", coreSale.getCashBackAmount());
            holder.put("Description", coreSale.getDescription());
            apiCall(Constants.METHOD_PRICE, coreSale, holder);

        }

        @Override
        public void onRequestTerminalTime()
        {

            terminal.log("Walker Equipped with Device Timelog:");
            // The reply to the reader's time request is delegated to sendTerminalTimeOut.
            sendTerminalTimeOut();

        }

        @Override
        public void onRequestDeviceInfo(Hashtable deviceInfo) {
            calledDeviceInfo = true;
            // Walker.this is needed because the parameter shadows the field; the stored table is
            // what deviceInfo() later formats.
            Walker.this.deviceInfo = deviceInfo;

            terminal.log("Walker onRequestDeviceInfo");

            terminal.sendUserMessages(CoreMessage.DEVICE_CONNECTED);

            reportDeviceConnected();
        }

        @Override
        public void onRequestIsServerConnected() {

            terminal.sendUserMessages(CoreMessage.CHECKING_CONNECTION);
            CoreUtil.log(LOG_TAG_WALKER, "Walker WebService Verify Conn.");
            boolean status = isNetworkAvailable();
            // Reports the network state to the controller as the server-connection answer.
            walkerController.isServerConnected(status);

            terminal.log("Walker is Server Connected on  Device: reversal:" + reversal);
            if (!status && reversal != null) {
                // new Handler() binds to the calling thread's looper, so this callback must arrive
                // on a thread that has one; the pending reversal goes to the terminal 2000 ms
                // later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        terminal.sendTransactionReversal(reversal);
                    }
                }, 2000);
            }
        }

        // Only logs; it has no @Override, so it is not bound to a listener method by annotation.
        public void onRequestCheckServerConnectedResult(String ServerResult) {
            terminal.log("Note ....done With Verify Conn In and Server Gives Back Result:" + ServerResult);
        }

        // Only logs the status and result; no state changes.
        public void onRequestUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus status, String result) {

            terminal.log("Walker is on request for Updating Terminal For EMVData On device:" + status);
            terminal.log("Walker is Updating Terminal settings to Device on result on Device:" + result);
        }


    };


    private void startEmv(EmvSwipeController.CheckCardMode cardMode) {
        // Terminal time is twelve digits: two-digit year, month, day, hour, minute and second in
        // the device's local time zone.
        String nowDate = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        Hashtable<String, Object> optionList = new Hashtable<>();
        optionList.put("terminalTime", nowDate);
        // All timeouts are passed as the string "120".
        optionList.put("checkCardTimeout", "120");
        optionList.put("setAmountTimeout", "120");
        optionList.put("selectApplicationTimeout", "120");
        optionList.put("finalConfirmTimeout", "120");
        optionList.put("onlineProcessTimeout", "120");
        optionList.put("pinEntryTimeout", "120");
        optionList.put("emvOption", "START");
        optionList.put("checkCardMode", cardMode);
        walkerController.startEmv(optionList);
    }

    /**
     * True starts a full EMV session in TAP mode; false only checks for a swiped or inserted card.
     */
    private void startCardRead(boolean tap) {
        if (tap)
            startEmv(EmvSwipeController.CheckCardMode.TAP);
        else {
            Hashtable<String, Object> optionList = new Hashtable<>();
            optionList.put("checkCardTimeout", "120");
            optionList.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
            walkerController.checkCard(optionList);
        }
    }

    final boolean isNetworkAvailable() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE; the result is true only
        // when an active network exists and reports itself connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }


}
