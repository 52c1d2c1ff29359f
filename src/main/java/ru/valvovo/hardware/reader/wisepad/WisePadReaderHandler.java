/*
 * Connects a card reader driven by WisePadController over Bluetooth to the app's IReaderHandler
 * contract, and turns the controller's callbacks into ReaderListener events. start or resume
 * either connects or, if already connected, asks for device info, and onReturnDeviceInfo then ends
 * the init cycle. requestInsertCard asks the reader for a card through checkCard, startSwipe or a
 * tap-mode startEmv, and onReturnCheckCardResult either reports a swipe or starts EMV. The
 * device's EMV prompts (amount, terminal time, application choice, online processing, final
 * confirm) are answered here until onReturnTransactionResult maps the outcome for the listener.
 * The volatile isStopped and isPaused flags gate nearly every callback, while
 * emvTransactionStarted and shouldStartTransaction track a single transaction. Several callbacks
 * pass work to short-lived threads with fixed sleeps, so listener calls can arrive on threads
 * other than the controller's callback thread.
 */
package ru.valvovo.hardware.reader.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

/**
 * The controller is obtained with this object as its listener, so the handler both issues reader
 * commands and receives every reply to them.
 */
public class WisePadReaderHandler implements IReaderHandler, WisePadController.WisePadControllerListener {

    /**
     * Assigned once in the constructor and never reassigned in the shown code.
     */
    private WisePadController mController;
    /**
     * Passed as an Integer number of seconds under "pinEntryTimeout" in requestPin, while
     * requestInsertCard passes its tap-mode timeouts as strings.
     */
    private static final int PIN_ENTRY_TIMEOUT = 120;
    /**
     * Sent unchanged as the "randomNumber" entry of every PIN entry request.
     */
    private static final String PIN_ENTRY_FID_46 = "464702FD881AEB0A";

    /**
     * Volatile because stop() clears it while worker threads started by callbacks may still read
     * it.
     */
    private volatile ReaderListener readerListener = null;

    private volatile boolean isStopped; // Приниает значение TRUE, когда надо полностью остановить транзакцию. Менять ее состояние может только основноуправляющий поток
    private volatile boolean isPaused; // Приниает значение TRUE, когда надо устройство ожидает чтения, TRUE - отменяет операцию чтения (любую). Меняет ее состояние только основной поток
    /**
     * Set only by requestPin and cleared by cancelRequestPin, pause and requestInsertCard;
     * onReturnPinEntryResult forwards a result only while it is true.
     */
    private volatile boolean isWaiting4Pin; // TRUE - когда устройство ожидает ввода PIN-кода
    /**
     * Set by onWaitingForCard and cleared by stop, start, onError and a successful cancel result;
     * pause uses it to decide whether a checkCard is pending.
     */
    private volatile boolean isWaiting4Card; // TRUE - когда устройство ожидает считывания/чтения карты

    /**
     * Set by start, startEMVTransaction and requestInsertCard, and cleared by stop, a magnetic
     * swipe, a transaction result or the first error. A chip insertion starts EMV only while it is
     * true.
     */
    private boolean shouldStartTransaction; // Должна ли стартовать транзакция при подключении устройства
    /**
     * Cleared only by stop and finalizeTransaction, so after a transaction the caller must call
     * finalizeTransaction or requestInsertCard keeps returning early.
     */
    private boolean emvTransactionStarted; // true - когда транзакция EMV стартовала, но еще не завершена. Действие этой переменной только внутри жизни одной транзакции
    /**
     * Used by start and the timeout reconnect thread to look up the remote Bluetooth device.
     */
    private String btAddress;
    private boolean acceptEMV = true; // TRUE - принимать EMV-транзакции, FALSE - не принимать
    /**
     * start, pause and stop all reset this to false, so setNFConly must be called after start for
     * requestInsertCard to use tap mode.
     */
    private boolean acceptNFC = false; // TRUE - принимать только NFC транзакции
    /**
     * A zero amount makes onRequestSetAmount cancel the amount prompt and report ZERO_TRAN_EMV
     * instead of sending an amount.
     */
    private double mAmount = 0.0;
    private int decimalsCount = 2;
    private String mCurrency = null;
    /**
     * When set, its first three trimmed characters become the currency sign shown on the reader;
     * when null the sign comes from shared preferences.
     */
    private String mCurrencyName = null;
    /**
     * Filled by onReturnBatchData and handed to the listener with the transaction result; cleared
     * by startEMVTransaction and stop so stale data never goes out with a new transaction.
     */
    private String mBatchData = null;
    private Context mContext;
    private String mDisplayTextString = "";
    private Date transactionStartDate = new Date();

    /**
     * Only creates and wires the controller; no Bluetooth connection is made until start is
     * called.
     */
    public WisePadReaderHandler(Context context, String address, ReaderListener listener) {
        mController = WisePadController.getInstance(context, this);
        WisePadController.setDebugLogEnabled(true);
        btAddress = address;
        mContext = context;
        setListener(listener);
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Sets isStopped before anything else so callbacks fired during the reset and disconnect
     * return early. The listener is detached before the controller is reset, so nothing reaches it
     * afterwards.
     */
    @Override
    public void stop() {
        isStopped = true;
        waitingForCheckCard = 0;
        isWaiting4Card = false;
        acceptNFC = false;
        // Interrupting ends the retry thread's sleep, and that thread returns without
        // re-requesting a card.
        if (mCheckCardRetryThread != null) {
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
        shouldStartTransaction = false;
        emvTransactionStarted = false;
        isWaiting4Pin = false;
        mAmount = 0.0;
        decimalsCount = 2;
        mCurrency = null;
        mBatchData = null;
        setListener(null);
        // Reset comes before disconnect so any pending reader operation is dropped before the link
        // closes.
        mController.resetWisePadController();
        mController.disconnect();
        Log.i("WISEPAD", "Stopped WISEPAD Controller!");
        System.gc();
    }

    /**
     * Two paths are possible. If connected, getDeviceInfo leads to onReturnDeviceInfo, which sends
     * onStopInit to close the init cycle opened here. Otherwise, with an address, it connects, and
     * onConnected requests device info. With no connection and a blank or null address, only the
     * card-wait state is reset and the flags stay as they were.
     */
    @Override
    public void start() {
        // Zeroing the counter means a busy-retry thread still sleeping finds zero after its sleep
        // and does not call requestInsertCard.
        waitingForCheckCard = 0;
        isWaiting4Card = false;
        acceptNFC = false;
        if (isConnected()) {
            isStopped = false;
            isPaused = false;
            shouldStartTransaction = true;
            WisePadController.setDebugLogEnabled(true);
            if (readerListener != null)
                readerListener.onStartInit();
            this.mController.getDeviceInfo();
        } else if (btAddress != null && btAddress.trim().length() > 0) {
            isStopped = false;
            isPaused = false;
            mController.resetWisePadController();
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
            // propagates out of start.
            BluetoothDevice wisepad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
            mController.connect(wisepad);
            // Set after connect so that, once onConnected and device info complete, the next card
            // result is treated as part of a requested transaction.
            shouldStartTransaction = true;
            Log.i("WISEPAD", "Started WISEPAD Controller!");
        }
    }

    /**
     * isPaused is raised first so the callbacks triggered by the cancellations below are ignored,
     * except the cancel-check-card result, which still clears isWaiting4Card.
     */
    @Override
    public void pause() {
        isPaused = true;
        if (mCheckCardRetryThread != null) {
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
        acceptNFC = false;
        waitingForCheckCard = 0;
        if (isConnected()) {
            Log.i("WISEPAD", "Cancelling checkpin");
            if (isWaiting4Pin) {
                mController.cancelPinEntry();
                isWaiting4Pin = false;
            }
            // A card wait is cancelled only before EMV has begun; once the reader runs an EMV flow
            // it is left to finish.
            if (!emvTransactionStarted && isWaiting4Card) {
                Log.i("WISEPAD", "Cancelling checkcard");
                mController.cancelCheckCard();
            }
        }
    }

    /**
     * Falls back to a full start when stopped or disconnected. Otherwise it clears the pause and,
     * unless EMV is in progress, reruns the init cycle through getDeviceInfo.
     */
    @Override
    public void resume() {
        waitingForCheckCard = 0;
        if (isStopped || mController == null || !isConnected()) {
            start();
        } else {
            isPaused = false;
            if (!emvTransactionStarted) {
                if (readerListener != null)
                    readerListener.onStartInit();
                mController.getDeviceInfo();
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Connection state is read from the controller each time rather than tracked from
        // onConnected and onDisconnected.
        return mController.isDevicePresent();
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        acceptEMV = doEMV;
    }
    /**
     * start, pause and stop all reset this flag, so its value holds only until the next such call.
     */
    public void setNFConly(boolean acceptNFC) {
        this.acceptNFC = acceptNFC;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        mCurrencyName = currencyName;
    }

    @Override
    public void setListener(ReaderListener listener) {
        readerListener = listener;
    }

    /**
     * Only stores the transaction parameters; the reader is not contacted here. The amount is sent
     * later, when the device asks for it in onRequestSetAmount.
     */
    @Override
    public void startEMVTransaction(double amount, String currency, int decimalsCount) {
        Log.i("WISEPAD", "startEMVTransaction called!");
        mAmount = amount;
        mCurrency = currency;
        this.decimalsCount = decimalsCount;
        mBatchData = null;
        transactionStartDate = new Date();
        shouldStartTransaction = true;
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    /**
     * Does nothing while stopped, paused or inside an EMV flow. Otherwise it records one more
     * pending card request before checking the connection, so a request made while disconnected is
     * still counted.
     */
    @Override
    public void requestInsertCard() {
        if (isStopped || isPaused || emvTransactionStarted)
            return;

        // The counter is capped at 5 and also scales the busy-retry delay in onError. For example,
        // the first request gives 1 and a 400 ms delay, and five or more give 5 and 800 ms.
        waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);
        shouldStartTransaction = true;

        if (mController == null || !isConnected())
            return;

        // A PIN prompt still open on the reader is cancelled first, so the card request can be
        // accepted.
        if (isWaiting4Pin) {
            mController.cancelPinEntry();
            isWaiting4Pin = false;
        }

        // In tap mode EMV starts directly with a TAP checkCardMode and 120-second timeouts,
        // skipping checkCard. Otherwise checkCard is used when EMV is accepted, or startSwipe for
        // magnetic stripe only.
        if (acceptNFC) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("checkCardMode", WisePadController.CheckCardMode.TAP);
            data.put("checkCardTimeout", "" + 120);
            data.put("setAmountTimeout", "" + 120);
            data.put("selectApplicationTimeout", "" + 120);
            data.put("finalConfirmTimeout", "" + 120);
            data.put("onlineProcessTimeout", "" + 120);
            data.put("pinEntryTimeout", "" + 120);
            data.put("emvOption", "START");
            mController.startEmv(data);
        } else
        if (acceptEMV)
            mController.checkCard();
        else
            mController.startSwipe();
    }

    /**
     * Fixed capability answers: swipes ask for a signature, EMV does not, and the reader is
     * wireless and can detect chips.
     */
    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    /**
     * Clearing this flag is what lets requestInsertCard, resume and pause act on the reader again
     * after an EMV flow.
     */
    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
    }

    /**
     * Nothing is configured; the listener is told at once that auto-configuration finished, with
     * null and true.
     */
    @Override
    public void startAutoConfig() {
        if (readerListener != null)
            readerListener.onAutoConfigFinished(null, true);
    }



    /**
     * The connection is reported at once, but device info is requested only after a 500 ms delay
     * on a separate thread. Stop and pause are checked again after the sleep, so a stop during the
     * wait skips the request.
     */
    @Override
    public void onConnected(BluetoothDevice device) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onConnected");
        if (readerListener != null)
            readerListener.onConnectionChanged(true);
        // Вызовем getDeviceInfo() - чтобы получить текущий статус устройства
        if (mController != null) {
            if (readerListener != null)
                readerListener.onStartInit();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        if (isStopped || isPaused)
                            return;
                        mController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e("WISEPAD", ex.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Audio-jack events are ignored; onConnectionChanged is sent only from onConnected and
     * onDisconnected.
     */
    @Override
    public void onAudioDeviceNotFound() {
    }

    @Override
    public void onDevicePlugged() {
    }

    @Override
    public void onDeviceUnplugged() {
    }

    /**
     * Only notifies the listener; a reconnect is attempted only from the TIMEOUT branch of
     * onError.
     */
    @Override
    public void onDisconnected() {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onBTv2Disconnected");

        if (readerListener != null)
            readerListener.onConnectionChanged(false);
    }

    /**
     * The batteryStatus value is not inspected; the listener always gets 0 percent followed by a
     * LOW_BATTERY event.
     */
    @Override
    public void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onBatteryLow");
        if (readerListener != null) {
            readerListener.onBatteryStatus(0);
            readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
        }
    }

    /**
     * Counts pending card requests from 0 to 5. A value above zero also tells a busy-retry thread
     * that a card is still wanted.
     */
    private int waitingForCheckCard = 0;
    /**
     * Interrupted and cleared by stop, pause and onWaitingForCard, and set back to null by the
     * thread itself when it ends.
     */
    private Thread mCheckCardRetryThread = null;
    @Override
    public void onError(WisePadController.Error errorState, String errorMessage) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onError: " + errorState.toString() + " | " + errorMessage);
        isWaiting4Card = false;

        // With no pending card request (counter 0), a busy error is simply dropped. The return
        // keeps busy errors from counting as transaction failures.
        if (errorState == WisePadController.Error.DEVICE_BUSY ||
                errorState == WisePadController.Error.CMD_NOT_AVAILABLE) {
            // Устройство занято - повторим запрос карты с нарастающей задержкой
            if (waitingForCheckCard > 0) {
                mCheckCardRetryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                // The delay grows with the counter: 3 pending requests give 300 +
                                // 3 × 100 = 600 ms.
                                Thread.sleep(300 + waitingForCheckCard * 100);
                            } catch (InterruptedException thIE) {
                                return;
                            }
                            // Checked again because stop, pause, start or onWaitingForCard may
                            // have zeroed the counter during the sleep.
                            if (waitingForCheckCard > 0)
                                requestInsertCard();
                        } finally {
                            mCheckCardRetryThread = null;
                        }
                    }
                });
                mCheckCardRetryThread.start();
            }
            return;
        }

        // Only the latest reconnect attempt is kept. There is no return here, so a timeout also
        // goes through the error reporting and card re-request below.
        if (errorState == WisePadController.Error.TIMEOUT) {
            if (mReconnectThread != null)
                mReconnectThread.interrupt();
            mReconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        // After 3 seconds no reconnect is made if the handler was stopped or
                        // paused, or the link came back by itself.
                        if (isStopped || isPaused || isConnected())
                            return;
                        BluetoothDevice wisepad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
                        if (isStopped)
                            return;
                        mController.connect(wisepad);
                    } catch (InterruptedException ie) {
                    }
                }
            });
            mReconnectThread.start();
        }

        // The controller is reset and disconnected, then start runs again after 500 ms unless
        // stopped or paused. The return keeps this error from reaching the listener.
        if (errorState == WisePadController.Error.FAIL_TO_START_BTV2) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mController.resetWisePadController();
                        if (!isStopped && isConnected())
                            mController.disconnect();
                        Thread.sleep(500);
                        if (isStopped || isPaused)
                            return;
                        start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return;
        }

        // Only the first error of a requested transaction reaches onError; clearing the flag
        // silences later errors until a new request sets it again.
        if (shouldStartTransaction) {
            shouldStartTransaction = false;
            if (readerListener != null)
                readerListener.onError();
            // Надо отменить транзакцию
            if (emvTransactionStarted) {
                // The ERROR result for an EMV flow already under way is sent from a separate
                // thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Даже в случае таймаута EMV-транзакция должна быть отменена
                        if (isStopped || isPaused)
                            return;
                        if (readerListener != null)
                            readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                    }
                });
                t.start();
            }
        }
        // В случае ошибки ведем запрос
        boolean wasEmvStarted = emvTransactionStarted;
        // This sleep blocks the thread that delivered the error for 500 ms before re-requesting a
        // card.
        try { Thread.sleep(500); } catch (InterruptedException ie) { ie.printStackTrace(); }
        // An invalid-input error, or one that occurred inside EMV, does not re-request a card;
        // requestInsertCard still returns early if stopped, paused or EMV has begun.
        if (errorState != WisePadController.Error.INPUT_INVALID && !wasEmvStarted)
            requestInsertCard();
    }


    @Override
    public void onRequestAdviceProcess(String advice) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onRequestAdviceProcess");
    }

    /**
     * Connectivity is always confirmed as available, and the transaction counts as under way from
     * here on.
     */
    @Override
    public void onRequestCheckServerConnectivity() {
        if (isStopped || isPaused)
            return;
        // Сразу стартуем Транзакцию. Все дальше идет автоматически (поэтому перейти в ожидание - мы процесс не можем)
        emvTransactionStarted = true;
        mController.sendServerConnectivity(true);
        Log.i("WISEPAD", "onRequestCheckServerConnectivity");
    }

    @Override
    public void onRequestClearDisplay() {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onRequestClearDisplay");
    }

    /**
     * Unlike most callbacks this runs even when stopped or paused, and each text is appended to
     * the buffer after a space.
     */
    @Override
    public void onRequestDisplayText(WisePadController.DisplayText displayText) {
        mDisplayTextString += " " + displayText.toString();

        Log.i("WISEPAD", "onRequestDisplayText:" + displayText);
    }

    /**
     * Final confirmation is always given, so the reader goes on without asking the user.
     */
    @Override
    public void onRequestFinalConfirm() {
        if (isStopped || isPaused)
            return;
        // Сразу стартуем Транзакцию. Все дальше идет автоматически (если не нужно ничего спрашивать больше PIN-кода) (поэтому перейти в ожидание - мы процесс не можем)
        emvTransactionStarted = true;
        Log.i("WISEPAD", "onRequestFinalConfirm");
        mController.sendFinalConfirmResult(true);
    }

    @Override
    public void onRequestVerifyID(String reserved) {
        // We do not support it now
    }

    @Override
    public void onRequestInsertCard() {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onRequestInsertCard");
    }

    @Override
    public void onRequestPrintData(int index, boolean isUserInterfaceRequired) {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onPrintDataEnd() {

    }

    /**
     * The listener's online processing runs on its own thread so this callback returns at once. An
     * exception from the listener is swallowed and sends a null result, and a stop or pause during
     * processing means no result is sent.
     */
    @Override
    public void onRequestOnlineProcess(final String tlv) {
        if (isStopped || isPaused)
            return;
        emvTransactionStarted = true;
        Log.i("WISEPAD", "onRequestOnlineProcess");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    result = (readerListener == null ? null : readerListener.onProcessOnline(tlv));
                } catch (Exception ex) { }
                if (isStopped || isPaused)
                    return;
                if (mController != null) mController.sendOnlineProcessResult(result);
            }
        });
        t.start();
    }

    @Override
    public void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onRequestPinEntry");
    }

    @Override
    public void onRequestReferProcess(String referData) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onRequestReferProcess");
    }

    /**
     * Runs the listener's choice on a separate thread so the callback returns at once. The
     * returned index is passed to selectApplication, and 9999 cancels the selection instead.
     */
    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) { // SELECT THE APPLICATION FROM A LIST
        if (isStopped || isPaused)
            return;

        Log.i("WISEPAD", "onRequestSelectApplication");
        emvTransactionStarted = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    int result = readerListener.onSelectApplication(applications);
                    Log.i("WISEPAD", "onRequestSelectApplication result = " + result);
                    // 9999 - пользователь отменил выбор
                    if (result == 9999) {
                        mController.cancelSelectApplication();
                        Log.i("WISEPAD", "onRequestSelectApplication canceled!");
                    } else {
                        mController.selectApplication(result);
                        Log.i("WISEPAD", "onRequestSelectApplication selected!");
                    }
                } else {
                    Log.i("WISEPAD", "onRequestSelectApplication readerListener = null!");
                }
            }
        });
        t.start();
    }

    /**
     * Sends the stored amount with a zero change value shown to the same number of decimals. A
     * zero amount instead cancels the prompt and reports ZERO_TRAN_EMV.
     */
    @Override
    public void onRequestSetAmount() {
        if (isStopped || isPaused)
            return;

        Log.i("WISEPAD", "onRequestSetAmount");

        if (mAmount != 0) {
            emvTransactionStarted = true;
            // With no currency name, the text comes from the "currencyId" preference in the
            // preferences file named after the package, defaulting to an empty string and so to no
            // sign.
            String currency;
            if (mCurrencyName == null) // имя валюты не задано - возьмем его из настроек
                currency = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getString("currencyId", "");
            else { // иначе - первые три символа заданного имени
                String trimmedName = mCurrencyName.trim();
                // For example " rub " trims to "rub" and "RUBLE" becomes "RUB"; names shorter than
                // three characters are used whole.
                currency = trimmedName.substring(0, Math.min(trimmedName.length(), 3));
            }

            WisePadController.CurrencyCharacter[] currSign = null;
            if (!currency.equals("")) {
                // One CurrencyCharacter per upper-cased character. A character with no matching
                // constant, or an empty currency, leaves currSign null.
                try {
                    currSign = new WisePadController.CurrencyCharacter[currency.length()];
                    for (int i = 0; i < currency.length(); i++)
                        currSign[i] = WisePadController.CurrencyCharacter.valueOf(String.valueOf(currency.charAt(i)).toUpperCase());
                } catch (IllegalArgumentException e) {
                    currSign = null;
                }
            }

            // With no decimals the amount is truncated, so 1234.5 gives "1234" and change "0". A
            // negative decimalsCount takes the same path.
            String amount = String.format("%d", (long)mAmount);
            String change = "0";
            if (decimalsCount > 0) {
                StringBuilder changeBuilder = new StringBuilder(2 + decimalsCount);
                changeBuilder.append("0.");
                for (int i =0; i < decimalsCount; i++)
                    changeBuilder.append("0");
                // With decimalsCount 2, 1234.5 gives "1234.50" and change "0.00"; Locale.US keeps
                // the decimal point a dot whatever the device locale.
                amount = String.format(Locale.US, "%." + decimalsCount + "f", mAmount);
                change = changeBuilder.toString();
            }

            // mCurrency is the code given to startEMVTransaction, and currSign may be null.
            mController.setAmount(amount, change, mCurrency, WisePadController.TransactionType.GOODS, currSign);
        } else {
            mController.cancelSetAmount();
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    /**
     * Sends the device's current local time as twelve digits, two each for year, month, day, hour,
     * minute and second.
     */
    @Override
    public void onRequestTerminalTime() {
        if (isStopped || isPaused)
            return;
        emvTransactionStarted = true;
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
        mController.sendTerminalTime(terminalTime);
        Log.i("WISEPAD", "onRequestTerminalTime");
    }

    @Override
    public void onReturnAmountConfirmResult(boolean amountConfirmed) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onReturnAmountConfirmResult : " + amountConfirmed);
    }

    /**
     * The last batch data received is kept and goes out with the next transaction result.
     */
    @Override
    public void onReturnBatchData(String batchData) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onReturnBatchData");
        mBatchData = batchData;
    }

    /**
     * The flag is cleared before the stop and pause check because pause sends this cancel and
     * relies on the reset. The listener hears about it only when a wait was actually cancelled and
     * the handler is active.
     */
    @Override
    public void onReturnCancelCheckCardResult(boolean success) {
        boolean wasWaiting = isWaiting4Card;
        if (success && wasWaiting)
            isWaiting4Card = false;
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onReturnCancelCheckCardResult (" + String.valueOf(success) + ")");
        if (readerListener != null && success && wasWaiting)
            readerListener.onWaitingForCardCanceled();
    }

    /**
     * A swipe is reported straight away. A chip starts EMV only when a transaction was requested,
     * and a non-chip result, an empty read or a bad swipe lead to another card request after 500
     * ms. NOT_ICC and NONE results without a requested transaction fall through to the log branch.
     */
    @Override
    public void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        if (isStopped || isPaused)
            return;

        Log.i("WISEPAD", "onReturnCheckCardResult:" + checkCardResult);
        if (checkCardResult == WisePadController.CheckCardResult.MCR) {
            shouldStartTransaction = false;
            // The swipe is sent as ksn + encTrack2 + ";" + encTrack1; any missing key appears as
            // the text "null" through string concatenation.
            String ksn = decodeData.get("ksn");
            String track2 = decodeData.get("encTrack2");
            String track1 = decodeData.get("encTrack1");

            if (readerListener != null)
                readerListener.onCardSwiped(ksn + track2 + ";" + track1);
        } else if (checkCardResult == WisePadController.CheckCardResult.TAP_CARD_DETECTED) {
            // Бесконтактная карта обнаружена - здесь ничего не делаем
        } else if (checkCardResult == WisePadController.CheckCardResult.ICC) {
            // With EMV disabled, a chip card is ignored and the reader is asked again;
            // requestInsertCard then uses startSwipe.
            if (!acceptEMV) {
                try { Thread.sleep(500); } catch (InterruptedException ie) { ie.printStackTrace(); }
                requestInsertCard();
                return;
            }

            if (shouldStartTransaction) {
                Log.i("WISEPAD", "onReturnCheckCardResult : EMV transaction started!");
                emvTransactionStarted = true;
                mController.startEmv(WisePadController.EmvOption.START);
                if (readerListener != null)
                    readerListener.onEMVInserted();
            }
        } else if (checkCardResult == WisePadController.CheckCardResult.NOT_ICC && shouldStartTransaction) {
            if (!acceptEMV) {
                try { Thread.sleep(500); } catch (InterruptedException ie) { ie.printStackTrace(); }
                requestInsertCard();
                return;
            }

            // Marks EMV as under way, so later card requests stay blocked until
            // finalizeTransaction, even though the result is reported at once.
            emvTransactionStarted = true;
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
            }
        } else if (checkCardResult == WisePadController.CheckCardResult.NONE && shouldStartTransaction) {
            try { Thread.sleep(500); } catch (InterruptedException ie) { ie.printStackTrace(); }
            requestInsertCard();
        } else if (checkCardResult == WisePadController.CheckCardResult.BAD_SWIPE) {
            if (readerListener != null)
                readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            try { Thread.sleep(500); } catch (InterruptedException ie) {}
            requestInsertCard();
        } else {
            Log.i("WISEPAD", "onReturnCheckCardResult error: " + checkCardResult);
        }
    }

    /**
     * A missing or non-numeric battery value skips the battery report without failing. A reading
     * below 10 percent also raises LOW_BATTERY, and the init cycle ends with onStopInit(true) only
     * if the reader is still connected.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onReturnDeviceInfo");
        try {
            String batteryPercentage = deviceInfoData.get("batteryPercentage") == null ? "" : deviceInfoData.get("batteryPercentage");
            int percentage = Integer.parseInt(batteryPercentage);
            if (readerListener != null) {
                readerListener.onBatteryStatus(percentage);
                if (percentage < 10)
                    readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
            }
        } catch (NumberFormatException e) {
        }

        if (mController != null && isConnected() && readerListener != null)
            readerListener.onStopInit(true);
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus updateResult) {
    }

    @Override
    public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus readResult, String terminalConfiguration) {
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnPhoneNumber(WisePadController.PhoneEntryResult result, String phoneNumber) {
    }


    @Override
    public void onReturnEmvCardDataResult(boolean success, String cardData) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onReturnEmvCardDataResult()");
    }

    @Override
    public void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data) {
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean success, Hashtable<String, String> data) {
    }

    /**
     * Reversal data is only logged; it is not passed to the listener.
     */
    @Override
    public void onReturnReversalData(String tlv) {
        Log.i("WISEPAD", "onReturnReversalData");
    }

    /**
     * Logs before the stop check, and marks EMV as started when active.
     */
    @Override
    @Deprecated
    public void onReturnStartEmvResult(WisePadController.StartEmvResult result, String cardDataDetail) {
        Log.i("WISEPAD", "onReturnStartEmvResult" + result);
        if (isStopped || isPaused)
            return;
        emvTransactionStarted = true;
    }

    @Override
    public void onReturnTransactionLog(String tlv) {
        Log.i("WISEPAD", "onReturnTransactionLog : " + tlv);
    }

    /**
     * The overload without decode data goes through the same mapping with null data.
     */
    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult) {
        onReturnTransactionResult(transactionResult, null);
    }

    /**
     * Any controller result not listed below stays ERROR. emvTransactionStarted is not cleared
     * here; that is left to finalizeTransaction.
     */
    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
        if (isStopped || isPaused)
            return;
        Log.i("WISEPAD", "onReturnTransactionResult");
        shouldStartTransaction = false;
        ReaderListener.TransactionResult result = ReaderListener.TransactionResult.ERROR;
        switch (transactionResult) {
            case APPROVED: 				result = ReaderListener.TransactionResult.APPROVED;					break;
            case NOT_ICC:				result = ReaderListener.TransactionResult.NOT_ICC;					break;
            case DECLINED:				result = ReaderListener.TransactionResult.DECLINED;					break;
            case CANCEL:				result = ReaderListener.TransactionResult.CANCEL;					break;
            case TERMINATED:			result = ReaderListener.TransactionResult.TERMINATED;				break;
            case DEVICE_ERROR:			result = ReaderListener.TransactionResult.DEVICE_ERROR;				break;
            case CAPK_FAIL:				result = ReaderListener.TransactionResult.CAPK_FAIL;				break;
            case SELECT_APP_FAIL:		result = ReaderListener.TransactionResult.SELECT_APP_FAIL;			break;
            case APPLICATION_BLOCKED:	result = ReaderListener.TransactionResult.APPLICATION_BLOCKED;		break;
            case CARD_BLOCKED:			result = ReaderListener.TransactionResult.CARD_BLOCKED;				break;
            case CARD_NOT_SUPPORTED:	result = ReaderListener.TransactionResult.CARD_NOT_SUPPORTED;		break;
            case CONDITION_NOT_SATISFIED: result = ReaderListener.TransactionResult.CONDITION_NOT_SATISFIED;	break;
            case INVALID_ICC_DATA:		result = ReaderListener.TransactionResult.INVALID_ICC_DATA;			break;
            case MISSING_MANDATORY_DATA: result = ReaderListener.TransactionResult.MISSING_MANDATORY_DATA;	break;
            case NO_EMV_APPS:			result = ReaderListener.TransactionResult.NO_EMV_APPS;				break;
            case ICC_CARD_REMOVED:		result = ReaderListener.TransactionResult.ICC_CARD_REMOVED;			break;
            case CARD_SCHEME_NOT_MATCHED: result = ReaderListener.TransactionResult.CARD_SCHEME_NOT_MATCHED; break;
        }
        if (readerListener != null)
            readerListener.onEMVFinished(result, mBatchData);
    }

    @Override
    public void onScanStopped() {
    }

    @Override
    public void onScanTimeout() {
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> resultData) {
    }

    @Override
    public void onReturnEmvCardBalance(boolean isSuccess, String balanceString) {
    }

    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
    }

    @Override
    public void onReturnEmvLoadLog(String[] tagList) {
    }

    @Override
    public void onReturnEmvTransactionLog(String[] tagList) {
    }

    @Override
    public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult checkCardResult, String cardNumber) {
    }


    /**
     * Results are dropped once isWaiting4Pin is false, so a PIN finished after cancelRequestPin or
     * pause is not reported. ENTERED sends ksn followed by epb, and any other outcome is reported
     * as a cancel key press.
     */
    @Override
    public void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult,
                                       Hashtable<String, String> decodeData) {
        if (isStopped || isPaused)
            return;

        Log.i("WISEPAD", "onReturnPinEntryResult(" + String.valueOf(pinEntryResult) + ")");
        if (readerListener != null && isWaiting4Pin) {
            if (pinEntryResult == WisePadController.PinEntryResult.ENTERED) {
                readerListener.onPinEntered(decodeData.get("ksn") + decodeData.get("epb"));
            } else {
                readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
            }
        }
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(
            Hashtable<Integer, String> returnValues) {
    }

    @Override
    public void onReturnViposExchangeApduResult(String returnValue) {
    }

    /**
     * Starts PIN entry without checking stop or pause, and marks the wait first so the result
     * callback will forward it.
     */
    @Override
    public void requestPin() {
        Log.i("WISEPAD", "requestPin");
        isWaiting4Pin = true;

        Hashtable<String, Object> pinEntryConfig = new Hashtable<String, Object>(2);
        pinEntryConfig.put("pinEntryTimeout", PIN_ENTRY_TIMEOUT); // sec
        pinEntryConfig.put("randomNumber", PIN_ENTRY_FID_46);
        mController.startPinEntry(pinEntryConfig);
    }

    @Override
    public void cancelRequestPin() {
        Log.i("WISEPAD", "cancelRequestPin");
        if (isWaiting4Pin) {
            mController.cancelPinEntry();
            isWaiting4Pin = false;
        }
        // Opens an init cycle that onReturnDeviceInfo closes with onStopInit.
        if (readerListener != null)
            readerListener.onStartInit();
        // A pending PIN entry is cancelled and isWaiting4Pin cleared, then the init cycle is
        // restarted through getDeviceInfo.
        mController.getDeviceInfo();
    }

    /**
     * If stopped or paused, the reader is told to stop waiting rather than stay idle. Otherwise
     * the device has accepted the request, so pending busy retries are cancelled and the request
     * counter returns to zero.
     */
    @Override
    public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {
        if (isStopped || isPaused) {
            if (mController != null)
                mController.cancelCheckCard();
            return;
        }
        isWaiting4Card = true;

        if (mCheckCardRetryThread != null) {
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }

        waitingForCheckCard = 0;
        if (readerListener != null)
            readerListener.onWaitingForCard();

        Log.i("WISEPAD", "onWaitingForCard(" + String.valueOf(checkCardMode) + ")");
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
    }

    @Override
    public void onReturnScanResults(List<BluetoothDevice> scanResults) {
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
    }

    /**
     * EMV reports are only logged.
     */
    @Override
    public void onReturnEmvReport(String emvReport) {
        Log.i("onReturnEmvReport", "EMV Report" + emvReport);
    }
    @Override
    public void onReturnPrintResult(WisePadController.PrintResult printResult) {
    }

    /**
     * CAPK list and update callbacks are left empty, so results for those operations go nowhere.
     */
    @Override
    public void onReturnCAPKList(List<CAPK> list) {
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
    }

    @Override
    public void onReturnCAPKLocation(String result) {
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean result) {
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> decodeData) {
    }

    /**
     * Holds only the most recent TIMEOUT reconnect thread, which onError interrupts when a new
     * timeout arrives.
     */
    private Thread mReconnectThread = null;

    /**
     * ICC power and APDU results are not used by this handler.
     */
    @Override
    public void onReturnPowerOnIccResult(boolean success, String atr, String atrLength, int cardType) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean success) {
    }

    @Override
    public void onReturnApduResult(boolean success, String apdu, int apduLength) {
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean success, String apdu) {
    }

    @Override
    public void onRequestPanConfirm() {
    }

    @Override
    public void onReturnPanConfirmResult(boolean success) {
    }

    /**
     * Session callbacks are left empty; session errors are neither logged nor reported.
     */
    @Override
    public void onSessionInitialized() {

    }

    @Override
    public void onSessionError(WisePadController.SessionError sessionError, String message) {

    }
}
