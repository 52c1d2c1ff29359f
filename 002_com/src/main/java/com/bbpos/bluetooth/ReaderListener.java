package com.bbpos.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;

public interface ReaderListener {

	void onBluetoothDeviceFound(BluetoothDevice device);
	void onCandidatesReceived(ArrayList<String> aidList);
	void onCardReadError(CardReadResult error, Hashtable<String, String> msg);
	void onDataReceived(Hashtable<String, String> decodeData);
	void onEmvDataReceived(Hashtable<String, String> decodeData);
	void onPrintResult(PrintResult printResult);
	void onReaderReset();
	void onSwipeStateChanged(boolean canSwipe);
	void onTransactionResult(TransactionResult transactionResult);

	void onBatteryLevelChanged(BatteryLevel batteryLevel);
	void onCancelled();
	void onDeviceInfoReceived(boolean leftBT, Hashtable<String, String> deviceInfoHashtable);
	void onDisplayPrompt(DisplayMessage displayMessage);
	void onDisconnected();
	void onFinished();
	void onStarted();
	void onStopped();

	void onSetCardEntryMode(CardEntryMode mode);
	void onReadyChanged(boolean canStart);
	void onPinEntryResult(PinEntryResult entryResult, Hashtable<String, String> resultHashtable);
	void onAmountEntryResult(AmountEntryResult amountEntryResult, String value);
	void onTimeout();
	void onVersionReceived(String ver);
	void onChargingChanged(boolean isCharging);
	void onReaderStatus(boolean successful);
	void onTlvResult(TlvResult tlvResult);
	void onTlvWriteResult(TlvResult result, String returnCode);
	void onProgressChanged(int percentage, boolean isWriteKey);
	void onSerialNumberReceived(String serialNumber);
    void onInputMethodChanged(InputMethod inputMethod);
	void onStatusChanged(boolean successful, String message);
	void onStatusUpdated(boolean successful, String message);
	void onCardReadErrorMessage(CardReadResult error, String message);
	void onConnected();
	void onPrompt(String message);
	void onErrorMessage(String errorMessage);
	void onTextReceived(String message);
	void onErrorOccurred(ErrorCode errorCode, String errorMessage);

}
