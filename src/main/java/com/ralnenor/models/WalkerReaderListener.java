/*
 * Callbacks that report reader events to a listener: connection, swipe and dip progress,
 * auto-config progress, EMV prompts and results, KSN-free serial number reporting, and power-down.
 * Every method returns nothing except walkerAutoConfigPresent, whose boolean answer goes back to
 * the caller.
 */
package com.ralnenor.models;

import java.util.ArrayList;
import java.util.List;

public interface WalkerReaderListener
{
	void walkerAutoConfigFailed();
	void walkerCard(Card card);
	void walkerReadyToSwipe();
	void walkerAutoConfigUpdate(int progress);
	void walkerEMVError(CardFlightError error);
	void walkerSerialNumber(String serialNumber);
	void walkerEMVCard(String title, String message);
	void walkerUpdateReaderState(ReaderState response);
	void walkerConnected();
	void walkerSwipeFailed();
	void walkerBatteryLow();
	void walkerSwipeTimeout();
	/**
	 * Takes a raw ArrayList, so the element type is not checked at compile time.
	 */
	void walkerEMVRequestSelectAID(ArrayList cards);
	boolean walkerAutoConfigPresent();
	void walkerAutoConfigFinished();
	void walkerEMVCardRemoved();
	void walkerEMVDisplayMessage(CFEMVMessage message);
	/**
	 * Also takes a raw List.
	 */
	void walkerCAPKList(List items);
	void walkerDipDetected();
	void walkerEMVCardRequireDip();
	void walkerDisconnected();
	void walkerTransactionResult(CFEMVMessage emvMessage, Charge charge, Boolean signatureRequired);
	void walkerOnPowerDown(CFEMVTransactionState state);
	void walkerSwipeDetected();
	void walkerEMVRequestAmount();
}
