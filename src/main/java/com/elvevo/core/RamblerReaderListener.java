/*
 * Turns reader controller callbacks into events posted through the Rambler object and updates its
 * shared ksn, readerRetries, transactionActive and sale. When a device is plugged in, the listener
 * asks for its KSN. A non-empty answer marks the device connected, while an empty one is retried a
 * few times before the device is reported as wrong. A decoded swipe fills track data into a new
 * PaymentMethod on the active sale and then posts a signature request. Decode errors, general
 * errors, interruption and timeout clear transactionActive.
 */
package com.elvevo.core;

import java.util.HashMap;

import net.galravan.reader.ReaderController;

class RamblerReaderListener implements ReaderController.ReaderStateChangedListener {
	
	final Rambler rambler;
	
	RamblerReaderListener(Rambler rambler) {
		this.rambler = rambler;
	}

	@Override
	public void onDevicePlugged() {
		CoreLogger.getInstance().log("Rambler onDevicePlugged");
		rambler.postEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_CONNECTED);
		// The answer arrives later in onGetKsnCompleted.
		rambler.reader.getReaderKsn();
	}

	@Override
	public void onDeviceUnplugged() {
		CoreLogger.getInstance().log("Rambler onDeviceUnplugged");
		// Clearing ksn means a later plug-in has to fetch it again.
		rambler.ksn = null;
		rambler.postEvent(EventType.DEVICE_DISCONNECTED, "device", DeviceEnum.RAMBLER);
	}

	@Override
	public void onGetKsnCompleted(String ksn) {
		CoreLogger.getInstance().log("Rambler onGetKsnCompleted " + ksn);
		if (ksn == null || ksn.isEmpty()) {
			// The counter counts consecutive empty answers: empties one to four re-request, the
			// fifth posts WRONG_DEVICE and resets to 0.
			rambler.readerRetries++;
			if (rambler.readerRetries < 5)
				rambler.reader.getReaderKsn();
			else {
				rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.WRONG_DEVICE);
				rambler.readerRetries = 0;
			}
		} else {
			rambler.ksn = ksn;
			rambler.postDeviceConnected();
			// A success also resets the counter, so a later empty answer starts counting from zero
			// again.
			rambler.readerRetries = 0;
		}
	}
	
	@Override
	public void onCardSwipeDetected() {
		CoreLogger.getInstance().log("Rambler onCardSwipeDetected ");
		rambler.postEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_SWIPE_DETECTED);
	}

	@Override
	public void onDecodeCompleted(HashMap<String, String> decodeData) {
		CoreLogger.getInstance().log("Rambler onDecodeCompleted controller state " + rambler.reader.getReaderState().name());
		// The payment method is built before the sale check and is simply dropped when no sale is
		// active.
		TrackData trackData = new TrackData();
		PaymentMethod pm = new PaymentMethod();
		pm.setTrack2(trackData);
		if (rambler.sale == null) {
			CoreLogger.getInstance().log("Rambler onDecodeCompleted with no active sale ");
			return;
		}
		// Attached before decodeData is checked, so a null decode still leaves the sale holding a
		// payment method with empty track data.
		rambler.sale.setPaymentMethod(pm);
		if (decodeData != null) {
			CoreLogger.getInstance().log("Rambler decodeData is not empty ");
			rambler.postEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_SWIPE_DETECTED);
			// decodeData must hold ksn and maskedPAN, because get returns null for a missing key
			// and the call on it then throws NullPointerException.
			trackData.setKsn(decodeData.get("ksn").toUpperCase());
			trackData.setFallback(true);
			trackData.setEncryptedData(decodeData.get("encTracks"));
			trackData.setCardHolderName(decodeData.get("cardholderName"));
			trackData.setCardType(Dispatcher.getInstance().detectCardBrand(decodeData.get("maskedPAN")));
			rambler.sale.setCardHolderName(decodeData.get("cardholderName"));
			// For example, "4111XXXXXXXX1111" becomes "4111********1111".
			rambler.sale.setMaskedPan(decodeData.get("maskedPAN").replace('X', '*'));
			rambler.sale.setTransactionType("swipeSig");
			rambler.sale.setExpiryDate(decodeData.get("expiryDate"));
			// Posted only after every sale field above is set.
			rambler.postEvent(EventType.SIGNATURE_REQUIRED, "sale", rambler.sale);
		}
		else {
			CoreLogger.getInstance().log("Rambler decodeData is empty ");
			rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.SWIPE_FAILED);
		}
	}

	@Override
	public void onDecodeError(ReaderController.DecodeResult decodeError) {
		CoreLogger.getInstance().log("Rambler onDecodeError ");
		// Only a swipe failure maps to SWIPE_FAILED; CRC, communication and any other result all
		// map to TRANSACTION_ERROR.
		if (decodeError == ReaderController.DecodeResult.DECODE_SWIPE_FAIL)
			rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.SWIPE_FAILED);
		else if (decodeError == ReaderController.DecodeResult.DECODE_CRC_ERROR)
			rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TRANSACTION_ERROR);
		else if (decodeError == ReaderController.DecodeResult.DECODE_COMM_ERROR)
			rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TRANSACTION_ERROR);
		else
			rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TRANSACTION_ERROR);
		rambler.transactionActive = false;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onError(String errorMessage) {
		CoreLogger.getInstance().log("Rambler onError " + errorMessage);
		rambler.transactionActive = false;
		// A map is built so the error code and the reader's message text travel in one event.
		HashMap map = new HashMap();
		map.put("error", CoreDeviceError.TRANSACTION_ERROR);
		map.put("message", errorMessage);
		Dispatcher.getInstance().sendEventWithMap(EventType.ERROR_DEVICE, map);
	}

	@Override
	public void onInterrupted() {
		CoreLogger.getInstance().log("Rambler onInterrupted ");
		rambler.transactionActive = false;
		rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.INTERRUPTED);
	}

	@Override
	public void onTimeout() {
		CoreLogger.getInstance().log("Rambler onTimeout ");
		rambler.transactionActive = false;
		rambler.postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TIMEOUT);
	}

	@Override
	public void onWaitingForCardSwipe() {
		CoreLogger.getInstance().log("Rambler onWaitingForCardSwipe ");
		rambler.postEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_SWIPE);
	}

	@Override
	public void onWaitingForDevice() {
		// Only logged; no event is posted.
		CoreLogger.getInstance().log("Rambler onWaitingForDevice ");
	}

	@Override
	public void onNoDeviceDetected() {
		CoreLogger.getInstance().log("Rambler onNoDeviceDetected ");
	}
}
