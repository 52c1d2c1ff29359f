package com.ralnenor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Events raised by the card reader during swipe and EMV transactions, including the connection,
 * progress and error states.
 */
public interface WalkerReaderListener
{
	void onSwipeRequested();
	void onCardRead(Card card);
	void onReaderConnected();
	void onProgress(int progress);
	void onError(CardFlightError error);
	void onStatus(String status);
	void onMessage(String title, String message);
	void onResponse(ReaderState response);
	void onReaderIdle();
	void onReaderReset();
	void onReaderBusy();
	void onReaderStopped();
	void onCardsLoaded(ArrayList cards);
	/**
	 * The only query method; all others are notifications.
	 */
	boolean isReaderReady();
	void onReaderDisconnected();
	void onEmvStart();
	void onEmvMessage(CFEMVMessage message);
	void onItemsLoaded(List items);
	void onEmvEnd();
	void onEmvCancelled();
	void onPaymentStarted();
	void onEmvResult(CFEMVMessage emvMessage, Charge charge, Boolean transactionCompleted);
	void onEmvStateChanged(CFEMVTransactionState state);
	void onTransactionComplete();
	void onTransactionCancelled();
}
