/*
 * Bridges a WisePad card reader to the app's event bus. App events arrive in handle, reader
 * callbacks arrive through the WisePadControllerListener methods, and both sides report back by
 * posting events through Dispatcher. A sale starts with REQUEST_CARD, which asks the reader for a
 * swipe or an insert. A chip card runs through startEmv and onRequestOnlineProcess, and a swipe
 * runs through onReturnCheckCardResult; both end in SIGNATURE_REQUIRED or SALE. The outcome
 * returns as SALE_RETRIEVED, and for EMV sales it is encoded as TLV and handed back to the reader.
 * currentSale, transactionActive, fallbackToSwipe and pinEntryPending carry state between these
 * callbacks, so their order matters.
 */
package com.elvevo.core;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrinterResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * 
 * Card reader plugin that drives a WisePad device over Bluetooth and
 * runs transactions in swipe or EMV mode.
 * 
 */
class Nomad extends AndroidPluginBluetooth implements
		WisePadControllerListener {

	private static String TAG = "NOMAD";
	/**
	 * Set by the connect callbacks, and by onBTv4DeviceListRefresh as soon as it asks to connect;
	 * cleared only by the disconnect callbacks. init starts a scan only while it is false.
	 */
	private Boolean connected = false;
	/**
	 * Turned on when an inserted card is reported as NOT_ICC, and reset only on REQUEST_CARD, so
	 * every later swipe in the same sale is marked fallback.
	 */
	private boolean fallbackToSwipe;
	/**
	 * Guards cancelTransaction, onReturnTransactionResult and onRequestDisplayText; set on
	 * REQUEST_CARD, cleared by SALE_RETRIEVED, cancel, stop, onError and a non-approved result.
	 */
	private boolean transactionActive = false;
	/**
	 * Filled by onReturnDeviceInfo after a BTv4 connect and cleared on either disconnect;
	 * deviceInfo returns null while it is null.
	 */
	private Hashtable<String, String> deviceInfoMap;
	/**
	 * The sale being run, taken from event payloads and filled in by the card callbacks. Most
	 * callbacks use it without a null check, so it must be set before the reader reports a card.
	 */
	private Sale currentSale;
	/**
	 * No method here assigns it except stop, which nulls it; every call outside stop,
	 * cancelTransaction and the BTv4 scan callbacks assumes it is non-null.
	 */
	WisePadController wisePadController;
	/**
	 * Set when the reader asks for a PIN and cleared when a chip is detected;
	 * onRequestOnlineProcess reads it to choose the PIN or the signature path.
	 */
	boolean pinEntryPending;

	public Nomad(Context context) {
		super(context);
	}

	/**
	 * Reacts to four app event types; any other type is only logged.
	 */
	@Override
	public void handle(Event event) {
		CoreLogger.getInstance().log(TAG + " handle event "+ event.getType().toString());
		if (event.getType().equals(EventType.REQUEST_CARD)) {
			currentSale = (Sale) event.getPayload().get("sale");
			CoreLogger.getInstance().log(TAG + " Starting txn ");
			// Each new sale starts without fallback, so a swipe with a chip-only service code is
			// refused until an insert has failed.
			fallbackToSwipe = false;
			transactionActive = true;
			Hashtable<String, Object> checkCard = new Hashtable<String, Object>();
			checkCard.put("checkCardMode",
					WisePadController.CheckCardMode.SWIPE_OR_INSERT);
			wisePadController.checkCard(checkCard);
		} else if (event.getType().equals(EventType.SIGNATURE_COMPLETED)) {
			// The network is checked before the signed sale is submitted; without a network the
			// reader gets a null online result and no SALE event is posted.
			if (!isNetworkAvailable()) {
				postEvent(EventType.ERROR_DEVICE, "error",
						CoreDeviceError.NETWORK_NOT_AVAILABLE);

				wisePadController.sendOnlineProcessResult(null);
				return;
			}
			currentSale = (Sale) event.getPayload().get("sale");
			// The signature travels on a fresh Customer attached to the sale, replacing any
			// customer it already had.
			Customer customer = new Customer();
			currentSale.setCustomer(customer);
			String signature = (String) event.getPayload().get("signature");
			customer.setSignature(signature);
			postEvent(EventType.SALE, "sale", currentSale);
		} else if (event.getType().equals(EventType.SALE_RETRIEVED)) {
			// Only EMV sales (emvPin, emvSig) are still waiting on the reader for an online
			// result; a swipeSig sale never entered the EMV flow, so nothing is sent back.
			transactionActive = false;
			if (!currentSale.getTransactionType().equals("swipeSig")) {
				TransactionResponse response = (TransactionResponse) event
						.getPayload().get("transactionResponse");
				String tlv = encodeTlvResponse(response);
				wisePadController.sendOnlineProcessResult(tlv);
			}
		} else if (event.getType().equals(EventType.ERROR_PERM)) {
			// With no sale there is nothing to cancel. An EMV sale first gets an online result:
			// null when offline, in which case the method returns without cancelling, or a fixed
			// response otherwise.
			if (currentSale != null) {
				if (!currentSale.getTransactionType().equals("swipeSig")) {
					if (!isNetworkAvailable()) {
						wisePadController.sendOnlineProcessResult(null);
						return;
					} else {
						// Uses the same tag-length-value layout as encodeTlvResponse: tag 8A,
						// length 02 (two bytes), then the two-byte value.
						String data = "8A" + "02" + "3035";
						wisePadController.sendOnlineProcessResult(data);
					}
				}
				cancelTransaction();
			}
		} else if (event.getType().equals(EventType.SELECT_APPLICATION_COMPLETED)) {
			// The index chosen from the list sent by onRequestSelectApplication goes straight to
			// the reader.
			int selectedApp = (Integer) event.getPayload().get("application");
			wisePadController.selectApplication(selectedApp);
		}

	}

	/**
	 * Takes the TransactionResponse Object and converts this to a TLV data
	 * stream
	 * 
	 */
	private String encodeTlvResponse(TransactionResponse response) {
		// Each EmvTag becomes its hex tag, a one-byte hex length and its value, and the tags are
		// concatenated in the order the response lists them.
		StringBuilder tlv = new StringBuilder();
		for (EmvTag e : response.getEmvTags()) {
			String value = e.getValue();
			// The length counts bytes, two hex digits each; for example, value "123456" gives len
			// 3, which becomes "3" and is then padded to "03", so the element reads tag +
			// "03123456".
			int len = value.length() / 2;
			String convertedLength = Integer.toString(len, 16);

			// Single-digit lengths get a leading zero so the length field is two hex digits;
			// lengths from 16 to 255 already have two.
			if (len <= 15) {
				convertedLength = "0" + convertedLength;
			}
			StringBuilder tlvBuilder = new StringBuilder();
			tlvBuilder.append(convertedLength.toUpperCase(Locale.ENGLISH));
			tlvBuilder.append(value.toUpperCase(Locale.ENGLISH));
			// The tag is inserted ahead of length and value, so getHex() must already be the tag
			// in hex form.
			tlvBuilder.insert(0, e.getHex());
			tlv.append(tlvBuilder.toString());
		}
		CoreLogger.getInstance().log(TAG + " TLV " + tlv.toString());
		return tlv.toString();
	}

	/**
	 * Tears down the reader link and always posts DEVICE_NOT_CONNECTED and DEVICE_DISCONNECTED,
	 * even when there was no controller; connected is left unchanged.
	 */
	@Override
	public void stop() {
		if (wisePadController != null) {
			CoreLogger.getInstance().log(TAG + " killController nomad ");
			wisePadController.disconnectBTv4();
			wisePadController.resetWisePadController();
			wisePadController = null;
		}
		transactionActive = false;
		postEvent(EventType.USER_MESSAGES, "message",
				CoreMessage.DEVICE_NOT_CONNECTED);
		postEvent(EventType.DEVICE_DISCONNECTED, "device", DeviceEnum.NOMAD);
	}

	/**
	 * Builds three display lines from the keys stored by onReturnDeviceInfo; a missing key shows
	 * as "null" in its line.
	 */
	@Override
	public ArrayList<String> deviceInfo() {
		if (deviceInfoMap != null) {
			ArrayList<String> list = new ArrayList<String>();
			list.add("Firmware Version: " + deviceInfoMap.get("firmwareVersion"));
			list.add("EMV Ksn: " + deviceInfoMap.get("emvKsn"));
			list.add("Track Ksn: " + deviceInfoMap.get("trackKsn"));
			return list;
		}
		return null;
	}

	/**
	 * A scan is started on the UI thread only when no controller exists and connected is false.
	 * context must be an Activity; a failed cast or any other exception is only logged. The
	 * configuration argument is not read.
	 */
	@Override
	public void init(TerminalConfiguration configuration) {

		deviceType = DeviceEnum.NOMAD;
		try {
			if (wisePadController == null && !connected) {
				((Activity) context).runOnUiThread(new DeviceScanTask(this));
			}
		} catch (Exception e) {
			CoreLogger.getInstance().log(
					TAG + " cannot initialize " + e.getMessage());
		}
	}

	/**
	 * Storing the name first makes onBTv4DeviceListRefresh connect only to a device with that name
	 * instead of the first one found.
	 */
	@Override
	public void init(TerminalConfiguration configuration, String devicename) {
		this.bluetoothDeviceName = devicename;
		init(configuration);
	}

	/**
	 * Does nothing unless a controller exists and a transaction is active. The reader answers
	 * cancelCheckCard through onReturnCancelCheckCardResult, which posts TRANSACTION_CANCELLED.
	 */
	@Override
	public void cancelTransaction() {
		if ((wisePadController != null) && transactionActive) {
			CoreLogger.getInstance().log(
					TAG + " Transaction cancelled nomad");
			wisePadController.cancelCheckCard();
			wisePadController.resetWisePadController();
			currentSale = null;
			transactionActive = false;
		}
	}

	/**
	 * Sends an event whose payload holds a single key/value pair.
	 */
	private void postEvent(EventType event, String key, Object value) {
		Dispatcher.getInstance().sendEventWithValue(event, key, value);
	}

	/**
	 * The BTv2 connect announces only the device type, unlike the BTv4 path, which also sends
	 * bluetooth details and requests device info.
	 */
	@Override
	public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
		CoreLogger.getInstance().log(TAG + " onBTv2Connected");
		connected = true;
		postEvent(EventType.DEVICE_CONNECTED, "device", DeviceEnum.NOMAD);
	}

	@Override
	public void onBTv2Disconnected() {
		CoreLogger.getInstance().log(TAG + " onBTv2Disconnected");
		connected = false;
		deviceInfoMap = null;
		postEvent(EventType.DEVICE_DISCONNECTED, "device", DeviceEnum.NOMAD);
	}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
		CoreLogger.getInstance().log(TAG + " onWaitingForCard");
		postEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_INSERT_SWIPE);
	}

	@Override
	public void onBTv2Detected() {
		CoreLogger.getInstance().log(TAG + " onBTv2Detected");
	}

	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {
		CoreLogger.getInstance().log(TAG + " onBTv2DeviceListRefresh");
	}

	@Override
	public void onBTv2ScanStopped() {
		CoreLogger.getInstance().log(TAG + " onBTv2ScanStopped");
	}

	@Override
	public void onBTv2ScanTimeout() {
		CoreLogger.getInstance().log(TAG + " onBTv2ScanTimeout");
	}

	@Override
	public void onBTv4DeviceListRefresh(List<BluetoothDevice> bluetoothDeviceList) {

		CoreLogger.getInstance().log(TAG + " onBTv4DeviceListRefresh");
		// A null or empty list is ignored, since get(0) needs at least one device.
		if (bluetoothDeviceList == null || bluetoothDeviceList.isEmpty()) {
			return;
		}
		// Connects at most once: a controller must exist and connected must still be false.
		if (wisePadController != null && !connected) {
			if (bluetoothDeviceName == null) {
				/* connect to the first device in the list */
				bluetoothDeviceName = bluetoothDeviceList.get(0).getName();
				// The first device's name was stored just above, so later rescans reconnect only
				// to it.
				wisePadController.connectBTv4(bluetoothDeviceList.get(0));
				// connected is set before onBTv4Connected arrives, so further list refreshes
				// during the connect do not start a second connection.
				connected = true;
				wisePadController.stopScanBTv4();
			} else {
				/* connect to the stored device */
				CoreLogger.getInstance().log(
						TAG + " bluetoothDeviceName address stored "
								+ bluetoothDeviceName);
				for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
					CoreLogger.getInstance().log(
							TAG + " device address  " + bluetoothDevice.getName());

					// Devices are matched by getName(), and each matching device in the list is
					// connected.
					if (bluetoothDevice.getName().equals(bluetoothDeviceName)) {
						bluetoothDeviceName = bluetoothDevice.getName();
						wisePadController.connectBTv4(bluetoothDevice);
						connected = true;
						wisePadController.stopScanBTv4();
					}
				}
			}
		}

	}

	/**
	 * This DEVICE_CONNECTED event carries a map: the device type plus a deviceInfo map holding the
	 * stored bluetooth name and the connection type.
	 */
	private void notifyDeviceConnected() {
		/* notify the SDK */
		HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
		deviceInfo.put("bluetoothID", bluetoothDeviceName);
		deviceInfo.put("connectionType", "bluetooth");

		HashMap<String, Object> deviceMap = new HashMap<String, Object>();
		deviceMap.put("deviceInfo", deviceInfo);
		deviceMap.put("device", DeviceEnum.NOMAD);
		Dispatcher.getInstance().sendEventWithMap(EventType.DEVICE_CONNECTED, deviceMap);
	}

	@Override
	public void onBTv4Connected() {
		CoreLogger.getInstance().log(TAG + " onBTv4Connected");
		// getDeviceInfo answers through onReturnDeviceInfo, which fills deviceInfoMap for
		// deviceInfo().
		wisePadController.getDeviceInfo();
		notifyDeviceConnected();
	}

	/**
	 * bluetoothDeviceName is kept, so the rescan started here with the name filters "WP" and
	 * "Wisepad" lets the refresh callback reconnect only to the same device.
	 */
	@Override
	public void onBTv4Disconnected() {
		CoreLogger.getInstance().log(TAG + " onBTv4Disconnected");
		connected = false;
		deviceInfoMap = null;
		postEvent(EventType.DEVICE_DISCONNECTED, "device", DeviceEnum.NOMAD);
		if (wisePadController != null) {
			wisePadController.scanBTv4(new String[] { "WP", "Wisepad" }, 5000);
		}

	}

	@Override
	public void onBTv4ScanStopped() {
		CoreLogger.getInstance().log(TAG + " onBTv4ScanStopped");
	}

	@Override
	public void onBTv4ScanTimeout() {
		CoreLogger.getInstance().log(TAG + " onBTv4ScanTimeout");
	}

	/**
	 * Routes the card check. A chip starts EMV, a failed chip read turns on fallback and retries,
	 * a decoded swipe is checked and turned into a swipeSig sale, and anything else posts
	 * SWIPE_FAILED.
	 */
	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult,
			Hashtable<String, String> decodeData) {

		CoreLogger.getInstance().log(TAG + " onReturnCheckCardResult");
		if (checkCardResult == WisePadController.CheckCardResult.ICC) {
			// Cleared on each chip attempt, so a PIN request from an earlier attempt cannot steer
			// onRequestOnlineProcess.
			pinEntryPending = false;
			wisePadController.startEmv(WisePadController.EmvOption.START);

		} else if (checkCardResult == WisePadController.CheckCardResult.NOT_ICC) {
			postEvent(EventType.USER_MESSAGES, "message",
					CoreMessage.REINSERT_OR_SWIPE);
			// From here on, swipes are accepted even with chip service codes and are marked
			// fallback.
			fallbackToSwipe = true;
			scheduleRetry();

		} else if (decodeData != null) {
			TrackData trackData = new TrackData();

			// The swipe replaces any payment method the sale already had.
			PaymentMethod paymentMethod = new PaymentMethod();
			paymentMethod.setTrack2(trackData);
			currentSale.setPaymentMethod(paymentMethod);
			trackData.setFallback(Boolean.valueOf(fallbackToSwipe));

			String serviceCode = decodeData.get("serviceCode");

			// serviceCode must be present and non-empty. For example, a code beginning with 2
			// while fallback is off posts CARD_REQUIRES_CHIP_READ and checks again in two seconds;
			// the same code after a NOT_ICC result is accepted.
			if ((serviceCode.charAt(0) == '2'
					|| serviceCode.charAt(0) == '6') && !trackData
							.getFallback()) {
				postEvent(EventType.USER_MESSAGES, "message",
						CoreMessage.CARD_REQUIRES_CHIP_READ);
				scheduleRetry();
			} else {
				CoreLogger.getInstance().log(TAG + " cardDetails is not empty");
				postEvent(EventType.USER_MESSAGES, "message",
						CoreMessage.CARD_SWIPE_DETECTED);
				// ksn and encTrack2 are uppercased here, so both keys must be present in
				// decodeData.
				trackData.setKsn(decodeData.get("ksn").toUpperCase());
				// An accepted swipe is marked fallback only when it follows a failed chip read.
				trackData.setFallback(Boolean.valueOf(fallbackToSwipe));
				trackData.setCardHolderName(decodeData.get("cardholderName"));

				trackData.setEncryptedData(decodeData.get("encTrack2").toUpperCase());

				CoreLogger.getInstance().log(
						TAG + " Encrypted Track From Swipe: "
								+ decodeData.get("encTrack2").toUpperCase());

				trackData.setCardType(Dispatcher.getInstance().detectCardBrand(
						decodeData.get("maskedPAN")));

				currentSale.setCardHolderName(decodeData.get("cardholderName"));
				// The reader masks digits with 'X' and the sale stores '*' instead; for example,
				// 1234XXXX5678 becomes 1234****5678.
				currentSale.setMaskedPan(decodeData.get("maskedPAN").replace('X', '*'));

				// This type makes SALE_RETRIEVED skip the online reply and makes ERROR_PERM cancel
				// without one.
				currentSale
						.setTransactionType("swipeSig");

				currentSale.setExpiryDate(decodeData.get("expiryDate"));

				// The signature comes back through the SIGNATURE_COMPLETED event handled in
				// handle.
				postEvent(EventType.SIGNATURE_REQUIRED, "sale", currentSale);

			}
		} else {
			postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.SWIPE_FAILED);
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one; NomadCheckCardTask runs after 2000 ms.
	 */
	private void scheduleRetry() {
		/* run the card check task again after a delay */
		new Handler().postDelayed(new NomadCheckCardTask(this), 2000);

	}

	/**
	 * Posts TRANSACTION_CANCELLED whether or not the cancel succeeded.
	 */
	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		CoreLogger.getInstance().log(
				TAG + " onReturnCancelCheckCardResult");
		postEvent(EventType.ERROR_DEVICE, "error",
				CoreDeviceError.TRANSACTION_CANCELLED);

	}

	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult,
			String emvData) {
		CoreLogger.getInstance().log(TAG + " onReturnStartEmvResult");

	}

	/**
	 * Stores the reader's table as given; deviceInfo reads firmwareVersion, emvKsn and trackKsn
	 * from it.
	 */
	@Override
	public void onReturnDeviceInfo(Hashtable<String, String > tableData) {

		CoreLogger.getInstance().log(TAG + " onReturnDeviceInfo");
		this.deviceInfoMap = tableData;
	}

	@Override
	public void onReturnEmvTransactionLog(String[] emvTxnLog) {

	}

	@Override
	public void onReturnEmvLoadLog(String[] emvLoadLog) {

	}

	@Override
	public void onReturnTransactionResult(TransactionResult result) {
		CoreLogger.getInstance().log(TAG + " onReturnTransactionResult");
	}

	/**
	 * Only failures during an active transaction are reported, and only once, because the flag is
	 * cleared after posting; an approved result posts nothing here.
	 */
	@Override
	public void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data) {
		CoreLogger.getInstance().log(TAG + " onReturnTransactionResult");
	
		if (transactionActive) {
			if (result != TransactionResult.APPROVED) {
				// findEnumByName gets APDU_ERROE and the result's name; a null return falls back
				// to TRANSACTION_ERROR.
				CoreDeviceError error = (CoreDeviceError) Dispatcher.getInstance().findEnumByName(CoreDeviceError.APDU_ERROE, result.name());
				if (error != null) {
					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("error", error);
					Dispatcher.getInstance().sendEventWithMap(
							EventType.ERROR_DEVICE, map);
				} else {
					postEvent(EventType.ERROR_DEVICE, "error",
							CoreDeviceError.TRANSACTION_ERROR);
				}
				transactionActive = false;
			}
		}
		
		
		
	}

	@Override
	public void onReturnBatchData(String tlv) {
		CoreLogger.getInstance().log(TAG + " onReturnBatchData " + tlv);

	}

	@Override
	public void onReturnTransactionLog(String tlv) {
		CoreLogger.getInstance().log(
				TAG + " onReturnTransactionLog " + tlv);
	}

	@Override
	public void onReturnReversalData(String tlv) {
		CoreLogger.getInstance().log(
				TAG + " onReturnReversalData " + tlv);

	}

	@Override
	public void onReturnAmountConfirmResult(boolean isSuccess) {
		CoreLogger.getInstance().log(
				TAG + " onReturnAmountConfirmResult ");
	}

	@Override
	public void onReturnPinEntryResult(PinEntryResult pinEntryResult,
			Hashtable<String, String> data) {
		CoreLogger.getInstance().log(
				TAG + " onReturnPinEntryResult ");
		// Each PinEntryResult goes out as the CoreMessage of the same name; TIMEOUT has none and
		// goes out as the device error TIMEOUT.
		CoreMessage message = (CoreMessage) Dispatcher.getInstance().findEnumByName(CoreMessage.AMOUNT, pinEntryResult.name());
		if (message != null) {
			postEvent(EventType.USER_MESSAGES, "message", message);
		} else {
			postEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TIMEOUT);
		}

	}

	@Override
	public void onReturnPrinterResult(PrinterResult printerResult) {

		CoreLogger.getInstance().log(
				TAG + " onReturnPrinterResult ");

	}

	@Override
	public void onReturnAmount(Hashtable<String, String> data) {
		CoreLogger.getInstance().log(
				TAG + " onReturnAmount ");

	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {
		CoreLogger.getInstance().log(
				TAG + " onReturnUpdateTerminalSettingResult ");

	}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus,
			String tagValue) {
		CoreLogger.getInstance().log(
				TAG + " onReturnReadTerminalSettingResult ");

	}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {
		CoreLogger.getInstance().log(
				TAG + " onReturnEnableInputAmountResult ");

	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {
		CoreLogger.getInstance().log(
				TAG + " onReturnDisableInputAmountResult ");
	}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
		CoreLogger.getInstance().log(
				TAG + " onReturnPhoneNumber ");

	}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String hexString) {
		CoreLogger.getInstance().log(
				TAG + " onReturnEmvCardBalance ");

	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		CoreLogger.getInstance().log(
				TAG + " onReturnEmvCardDataResult ");

	}

	@Override
	public void onReturnEmvCardNumber(String cardNumber) {
		CoreLogger.getInstance().log(
				TAG + " onReturnEmvCardNumber ");

	}

	@Override
	public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {

		CoreLogger.getInstance().log(
				TAG + " onReturnMagStripeCardNumber ");

	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess,
			Hashtable<String, String> data) {
		CoreLogger.getInstance().log(
				TAG + " onReturnEncryptDataResult ");

	}

	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess) {
		CoreLogger.getInstance().log(
				TAG + " onReturnInjectSessionKeyResult ");

	}

	@Override
	public void onReturnViposBatchExchangeApduResult(
			Hashtable<Integer, String> data) {

	}

	@Override
	public void onReturnViposExchangeApduResult(String apdu) {

	}

	/**
	 * Forwards the reader's application list; the chosen index returns through
	 * SELECT_APPLICATION_COMPLETED.
	 */
	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {

		CoreLogger.getInstance().log(
				TAG + " onRequestSelectApplication ");

		Dispatcher.getInstance().sendEventWithValue(
				EventType.SELECT_APPLICATION_REQUIRED, "applications", appList);

	}

	@Override
	public void onRequestSetAmount() {
		CoreLogger.getInstance().log(
				TAG + " onRequestSetAmount ");
		// Currency characters only change what the reader displays. The currency code passed below
		// is "978" for euro sales and "840" otherwise.
		String amount = currentSale.getAmount().getAmount().toString();
		String currencyCode = "840";
		CurrencyCharacter[] currency = {CurrencyCharacter.A, CurrencyCharacter.B, CurrencyCharacter.C};
		if (currentSale.getAmount().getCurrency()
				.equals(Currency.USD)) {
			currency = new CurrencyCharacter[] {CurrencyCharacter.DOLLAR};
		} else if (currentSale.getAmount().getCurrency().equals(Currency.EUR)) {
			currency = new CurrencyCharacter[] {CurrencyCharacter.EURO};
			currencyCode = "978";
		}
		
		// The amount is sent in its toString form; the second argument is always "0" and the
		// transaction type always GOODS.
		wisePadController.setAmount(amount, "0",
				currencyCode, WisePadController.TransactionType.GOODS, currency);

	}

	/**
	 * Records that a PIN was requested; onRequestOnlineProcess combines this with the 9f34 value
	 * to pick emvPin or emvSig.
	 */
	@Override
	public void onRequestPinEntry(PinEntrySource pinEntrySource) {

		CoreLogger.getInstance().log(
				TAG + " onRequestPinEntry ");
		pinEntryPending = true;
		postEvent(EventType.USER_MESSAGES, "message", CoreMessage.ENTER_PIN);

	}

	/**
	 * Answers the reader with the phone's current network state from isNetworkAvailable.
	 */
	@Override
	public void onRequestCheckServerConnectivity() {
		CoreLogger.getInstance().log(TAG+ " onRequestCheckServerConnectivity ");
		wisePadController.sendServerConnectivity(isNetworkAvailable());
	}

	/**
	 * Turns the reader's online request into a sale. Decoded tags fill the card fields, the raw
	 * TLV is stored on a new EmvTlv payment method, and the sale goes either straight to SALE as
	 * emvPin or to SIGNATURE_REQUIRED as emvSig.
	 */
	@Override
	public void onRequestOnlineProcess(String tlv) {

		CoreLogger.getInstance().log(TAG+ " onRequestOnlineProcess ");
		Hashtable<String, String> tlvMap = WisePadController.decodeTlv(tlv);

		Iterator<Map.Entry<String, String>> tlvIt = tlvMap.entrySet().iterator();
		CoreLogger.getInstance().log(
				TAG + " TLV string is : " + tlv);
		EmvTlv tlvData = new EmvTlv();
		PaymentMethod paymentMethod = new PaymentMethod();
		paymentMethod.setEmvTlv(tlvData);
		currentSale.setPaymentMethod(paymentMethod);
        boolean verifiedByPin=false;
		while (tlvIt.hasNext()) {

			Map.Entry<String, String> pairs = tlvIt.next();

			String key = pairs.getKey();
			String value = pairs.getValue();
			if (key.equals("5f20")) {
				// The cardholder name arrives hex-encoded and is converted at one byte per
				// character.
				currentSale.setCardHolderName(hexToAscii(value));

			} else if (key.equals("maskedPAN")) {
				// Masked digits arrive as 'f' and are stored as '*'; the brand is detected from
				// the unreplaced masked value.
				currentSale.setMaskedPan(value.replace("f", "*"));
				tlvData.setCardType(Dispatcher
						.getInstance().detectCardBrand(value));

			} else if (key.equals("5f24")) {
				// Keeps the first four characters of the value.
				currentSale.setExpiryDate(value.substring(0, 4));

			} else if (key.equals("onlineMessageKsn")) {
				tlvData.setKsn(value);
			} else if (key.equals("9f26")) {
				currentSale.setArqc(value);
			} else if (key.equals("4f")) {
				currentSale.setAid(value);
				// The AID is prepended to the stored TLV under tag 9f06, so the stored string
				// carries it under both 4f and 9f06.
				tlv = wrapTlv(tlv, "9f06", value);
			} else if (key.equals("9f34")) {
				// Only the first byte (two hex digits) of the CVM results is checked, and "03"
				// sets verifiedByPin.
				String cvmResults = value.substring(0, 2);
				if(cvmResults.equals("03"))
				{
				 verifiedByPin=true;
				}
			}
		}
		tlvData.setTlvString(tlv);
		
		// For example, a PIN request with 9f34 starting "03" gives emvSig, a PIN request with any
		// other first byte gives emvPin, and no PIN request gives emvSig whatever 9f34 holds.
		if(pinEntryPending && !verifiedByPin)
		{
			// The PIN path skips the signature step, so the network is checked here instead of in
			// SIGNATURE_COMPLETED.
			if (!isNetworkAvailable()) {
				postEvent(EventType.ERROR_DEVICE, "error",
						CoreDeviceError.NETWORK_NOT_AVAILABLE);
	
				wisePadController.sendOnlineProcessResult(null);
				return;
			}
			
			currentSale
			.setTransactionType("emvPin");
			postEvent(EventType.SALE, "sale", currentSale); 
		}
		else
		{
			currentSale
			.setTransactionType("emvSig");
			postEvent(EventType.SIGNATURE_REQUIRED, "sale",
					currentSale);
		}

	
	}

	/**
	 * wraps a specifed tag and value to the front of a tlv string
	 * 
	 * 
	 */
	private String wrapTlv(String tlv, String tag, String value) {
		// Builds tag + two-digit lowercase hex length + value, then appends the old string; for
		// example, a value of 14 hex digits gives length 7, written "07".
		StringBuilder stringBuilder = new StringBuilder(
				Integer.toHexString(value.length() / 2));
		if (stringBuilder.length() < 2) {

			stringBuilder.insert(0, '0');

		}

		stringBuilder.insert(0, tag);
		stringBuilder.append(value);

		stringBuilder.append(tlv);
		return stringBuilder.toString();
	}

	/**
	 * convers hex string to ascii
	 * 
	 * 
	 */

	protected static String hexToAscii(String hex) {

		// Each pair of hex digits becomes one char; for example, "4869" gives "Hi". An odd length
		// makes the last substring run past the end and throw.
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < hex.length(); i += 2) {

			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));

		}
		return sb.toString();
	}

	@Override
	public void onRequestTerminalTime() {
		CoreLogger.getInstance().log(TAG + " onRequestTerminalTime ");

	}

	/**
	 * Forwards display prompts as same-named CoreMessages only while a transaction is active, and
	 * prompts without a match are dropped; TRANSACTION_TERMINATED also posts TRANSACTION_ERROR.
	 */
	@Override
	public void onRequestDisplayText(DisplayText displayText) {
		
		CoreLogger.getInstance().log(TAG + " onRequestDisplayText " + displayText.name());
		
		if (transactionActive) {
			CoreMessage message = (CoreMessage) Dispatcher
					.getInstance().findEnumByName(CoreMessage.AMOUNT,
							displayText.name());
			if (message != null) {
				if (transactionActive) {
					CoreLogger.getInstance().log(
							TAG + " displayText message " + message);

					postEvent(EventType.USER_MESSAGES, "message", message);
					if (message.equals(CoreMessage.TRANSACTION_TERMINATED)){
						postEvent(
								EventType.ERROR_DEVICE,
								"error",
								CoreDeviceError.TRANSACTION_ERROR);
					}
					
				}
			}
		}

	}

	@Override
	public void onRequestClearDisplay() {

		CoreLogger.getInstance().log(TAG + " onRequestClearDisplay ");

	}

	@Override
	public void onRequestReferProcess(String pan) {

		CoreLogger.getInstance().log(TAG + " onRequestReferProcess ");

	}

	@Override
	public void onRequestAdviceProcess(String tlv) {
		CoreLogger.getInstance().log(TAG + " onRequestAdviceProcess ");

	}

	@Override
	public void onRequestFinalConfirm() {

		CoreLogger.getInstance().log(TAG + " onRequestFinalConfirm ");
		// Final confirmation is always accepted without asking the user.
		wisePadController.sendFinalConfirmResult(true);

	}

	@Override
	public void onRequestVerifyID(String tlv) {
		CoreLogger.getInstance().log(TAG + " onRequestVerifyID ");

	}

	@Override
	public void onRequestInsertCard() {

		CoreLogger.getInstance().log(TAG + " onRequestInsertCard ");
		postEvent(EventType.USER_MESSAGES, "message", CoreMessage.INSERT_CARD);

	}

	@Override
	public void onRequestPrinterData(int index, boolean isReprint) {

		CoreLogger.getInstance().log(TAG + " onRequestPrinterData ");
	}

	@Override
	public void onPrinterOperationEnd() {
		CoreLogger.getInstance().log(TAG + " onPrinterOperationEnd ");

	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
		CoreLogger.getInstance().log(TAG + " onBatteryLow ");
		postEvent(EventType.USER_MESSAGES, "message", CoreMessage.BATTERY_LOW);

	}

	@Override
	public void onBTv2DeviceNotFound() {
		CoreLogger.getInstance().log(TAG + " onBTv2DeviceNotFound ");

	}

	@Override
	public void onAudioDeviceNotFound() {
		CoreLogger.getInstance().log(TAG + " onAudioDeviceNotFound ");

	}

	@Override
	public void onDevicePlugged() {

		CoreLogger.getInstance().log(TAG + " onDevicePlugged ");
	}

	@Override
	public void onDeviceUnplugged() {
		CoreLogger.getInstance().log(TAG + " onDeviceUnplugged ");

	}

	/**
	 * Clearing transactionActive first makes cancelTransaction, onReturnTransactionResult and
	 * onRequestDisplayText ignore the failed sale. The error's name is then looked up with
	 * findEnumByName, falling back to TRANSACTION_ERROR.
	 */
	@Override
	public void onError(Error error) {

		CoreLogger.getInstance().log(TAG + " onError Nomad " + error.name());
		/* error happened - abort the transaction */
		transactionActive = false;

		CoreDeviceError deviceError = (CoreDeviceError) Dispatcher
				.getInstance().findEnumByName(CoreDeviceError.APDU_ERROE,
						error.name());

		if (deviceError != null) {
			postEvent(EventType.ERROR_DEVICE, "error", deviceError);
		} else {
			postEvent(EventType.ERROR_DEVICE, "error",
					CoreDeviceError.TRANSACTION_ERROR);
		}

	}

	/* check for network availability */
	private boolean isNetworkAvailable() {
		// True only with an active network that reports connected; a network that is present but
		// still connecting counts as unavailable.
		boolean network = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnected()) {
			network = true;
		}

		return network;
	}
}
