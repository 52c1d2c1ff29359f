package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmvSwipeController {
	/**
	 * Null until the first successful getInstance, and again after deleteEmvSwipeController.
	 */
	private static EmvSwipeController instance = null;
	/**
	 * Never reassigned after construction, so the methods below dereference it without a null
	 * check.
	 */
	private EmvSwipeDriver driver = null;

	private EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
		// Each controller owns exactly one driver, created here and never replaced. Every public
		// method below only delegates to it.
		this.driver = new EmvSwipeDriver(context, listener);
	}

	/**
	 * Initialize EmvSwipeController instance. This allocates an EmvSwipeController instance in memory if this is the first time
	 * that this is called. On later calls the given listener replaces the current one.
	 * 
	 * @param context Context of the Activity or App.
	 * @param listener the listener for EmvSwipeController to callback events to the Activity or App.
	 * @return EmvSwipeController instance. A new object is only created in the 1st instance this is called upon opening the Activity or App;
	 */
	public static EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
		// The listener is checked before anything else, so a null listener throws even when an
		// instance already exists. In that case the instance and its current listener are left
		// untouched.
		if (listener == null) {
			throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");
		}

		// The single instance lives in a static field, so every caller in the process shares one
		// controller and one driver until deleteEmvSwipeController clears it.
		if (instance == null) {
			// The context is required only when the instance is first created. Once an instance
			// exists, a null context is accepted without error.
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			// The listener given on the first call goes to the driver constructor. Only later
			// calls use the static field path below.
			instance = new EmvSwipeController(context, listener);
		} else {
			// On later calls the context argument is ignored and only the listener changes. It is
			// written to a static field of EmvSwipeDriver rather than through this instance, so
			// the new listener applies to every driver, and the existing driver keeps the context
			// it was built with.
			EmvSwipeDriver.listener = listener;
		}
		return instance;
	}

	// public void functions
	/**
	 * Request device information.
	 */
	public void getDeviceInfo() {
		// Like the other void requests here, nothing is returned. The answer arrives through the
		// matching listener callback, here onReturnDeviceInfo.
		driver.getDeviceInfo();
	}

	/**
	 * Request CAPK list stored in the device.
	 */
	public void getCAPKList() {
		driver.getCapkList();
	}

	/**
	 * This functions returns the detail information for a CAPK.
	 * 
	 * @param location
	 *            the Chip Card Reader's CAPK location in the CAPK list.
	 */
	public void getCAPKDetail(String location) {
		driver.getCapkDetail(location);
	}

	/**
	 * This functions find a CAPK location from the list.
	 * 
	 * @param data
	 *            the key information of the CAPK.
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
		driver.findCapkLocation(data);
	}

	/**
	 * This function updates the CAPK list in memory.
	 * 
	 * @param capk
	 *            the CAPK for create, update or delete.
	 */
	public void updateCAPK(CAPK capk) {
		driver.startCapkUpdate(capk);
	}

	/**
	 * Request the EMV report list.
	 */
	public void getEmvReportList() {
		driver.getEmvReportList();
	}

	/**
	 * Request the EMV report.
	 * 
	 * @param applicationIndex
	 *            the application index in EMV report list.
	 */
	public void getEmvReport(String applicationIndex) {
		driver.getEmvReport(applicationIndex);
	}

	/**
	 * This functions set transaction amount, required to be called before startEmv.
	 * 
	 * @param amount
	 *            the transaction amount expressed in an ISO8583 decimal representation <br/>
	 *            Example: US$1.00 -> amount="1.00"; Japanese Yen ¥1 -> amount="1"; Bahrain Dinar BHD0.001 -> amount="0.001"
	 * @param cashbackAmount
	 *            the cashback amount expressed in an ISO8583 decimal representation
	 * @param currencyCode
	 *            the transaction ISO4217 currency code <br/>
	 *            Example: US$ -> currency="0840"; Japanese Yen ¥ -> currency="0392";The Bahraini Dinar -> currency="0048"
	 * @param transactionType
	 *            the transaction type.
	 * @return
	 * 		the result reported by the driver.
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		// The boolean is the driver's value passed through unchanged. This method adds no checks
		// of its own on the amount, currency or type strings.
		return driver.setTransactionParams(amount, cashbackAmount, currencyCode, transactionType);
	}

	/**
	 * This function cancels the setAmount operation.
	 */
	public void cancelSetAmount() {
		driver.cancelSetAmount();
	}

	/**
	 * This functions check swiped, inserted or tapped card.
	 */
	public void checkCard() {
		driver.checkCard();
	}

	/**
	 * This functions check swiped, inserted or tapped card.
	 * 
	 * @param data
	 *            a Hashtable<String, Object> that contains check card settings.
	 */
	public void checkCard(Hashtable<String, Object> data) {
		// The table is passed to the driver as is. Any keys it reads and any defaults it applies
		// are decided there.
		driver.startCheckCardWithOptions(data);
	}

	/**
	 * This function cancels ongoing {@link #checkCard()} and {@link #checkCard(Hashtable)} functions.
	 */
	public void cancelCheckCard() {
		driver.cancelCheckCard();
	}

	/**
	 * This function encrypts the PIN.
	 * 
	 * @param pin
	 *            the PIN.
	 * @param pan
	 *            the PAN.
	 */
	public void encryptPin(String pin, String pan) {
		driver.encryptPin(pin, pan);
	}

	/**
	 * This function encrypts the PIN.
	 * 
	 * @param data
	 *            a Hashtable<String, Object> that contains the PIN encryption settings.
	 */
	public void encryptPin(Hashtable<String, Object> data) {
		driver.startEncryptPinBlock(data);
	}

	public void encryptData(String data) {
		driver.encryptData(data);
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		driver.encryptDataWithSettings(data);
	}

	/**
	 * This functions start EMV process.
	 * 
	 * @param emvOption
	 *            {@link EmvOption#START} or {@link EmvOption#START_WITH_FORCE_ONLINE}.
	 */
	public void startEmv(EmvOption emvOption) {
		driver.startEmv(emvOption);
	}

	/**
	 * This functions start EMV process.
	 * 
	 * @param emvOption
	 *            {@link EmvOption#START} or {@link EmvOption#START_WITH_FORCE_ONLINE}.
	 * @param terminalTime
	 *            the terminal time expressed in "yyyyMMddHHmmss"
	 */
	public void startEmv(EmvOption emvOption, String terminalTime) {
		// The terminal time is a string in "yyyyMMddHHmmss" form, for example "20240131235959" for
		// 23:59:59 on 31 January 2024, 14 digits in all.
		driver.startEmvWithTerminalTime(emvOption, terminalTime);
	}

	/**
	 * This functions start EMV process.
	 * 
	 * @param data
	 *            a Hashtable<String, Object> that contains EMV settings.
	 */
	public void startEmv(Hashtable<String, Object> data) {
		driver.startEmvTransaction(data);
	}

	/**
	 * The index refers to a position in the list given to onRequestSelectApplication.
	 */
	public void selectApplication(int index) {
		driver.selectApplication(index);
	}

	/**
	 * This functions cancel application selection. Triggered after request to select application.
	 */
	public void cancelSelectApplication() {
		driver.cancelSelectApplication();
	}

	/**
	 * This functions send the PIN entry result.
	 * 
	 * @param pin
	 *            the entered PIN.
	 */
	public void sendPinEntryResult(String pin) {
		driver.sendPinEntryResult(pin);
	}

	public void bypassPinEntry() {
		driver.bypassPinEntry();
	}

	/**
	 * This functions cancel pin entry. Triggered after request to enter PIN.
	 */
	public void cancelPinEntry() {
		driver.cancelPinEntry();
	}

	/**
	 * This functions send the result for ID verification.
	 * 
	 * @param isSuccess
	 *            send true if ID is verified correct, or false if otherwise.
	 */
	public void sendVerifyIDResult(boolean isSuccess) {
		driver.sendVerifyIdResult(isSuccess);
	}

	/**
	 * This functions send the result of server connectivity checking.
	 * 
	 * @param isConnected
	 *            send true if device is connected with host, or false if otherwise.
	 */
	public void sendServerConnectivity(boolean isConnected) {
		driver.sendServerConnectivity(isConnected);
	}

	/**
	 * Send the TLV data responded from host.
	 * 
	 * @param tlv
	 *            the online response data returned from the transaction host.
	 */
	public void sendOnlineProcessResult(String tlv) {
		driver.sendOnlineProcessResult(tlv);
	}

	/**
	 * If a refer process is needed, the result can be sent with referralResult using this function.
	 * 
	 * @param referralResult
	 *            see {@link ReferralResult}.
	 */
	public void sendReferProcessResult(ReferralResult referralResult) {
		driver.sendReferProcessResult(referralResult);
	}

	/**
	 * This functions cancel the refer process.
	 */
	public void cancelReferProcess() {
		driver.cancelReferProcess();
	}

	/**
	 * This functions send the terminal time if {@link EmvSwipeControllerListener#onRequestTerminalTime()} is invoked.
	 * 
	 * @param terminalTime
	 *            the terminal time expressed in "yyyyMMddHHmmss".
	 */
	public void sendTerminalTime(String terminalTime) {
		// This answers onRequestTerminalTime and uses the same 14-digit "yyyyMMddHHmmss" format as
		// startEmv.
		driver.sendTerminalTime(terminalTime);
	}

	/**
	 * This functions send the result for final confirmation.
	 * 
	 * @param isConfirmed
	 *            true if the final confirmation is done, or false if this is canceled.
	 */
	public void sendFinalConfirmResult(boolean isConfirmed) {
		driver.sendFinalConfirmResult(isConfirmed);
	}

	public void powerOnIcc() {
		driver.powerOnIcc();
	}

	public void powerOffIcc() {
		driver.powerOffIcc();
	}

	/**
	 * The APDU string and its length are passed separately. The driver receives both as given, and
	 * nothing here checks that they agree.
	 */
	public void sendApdu(String apdu, int apduLength) {
		driver.sendApdu(apdu, apduLength);
	}

	public void sendApduWithPkcs7Padding(String apdu) {
		driver.sendApduWithPkcs7Padding(apdu);
	}

	public void viposExchangeApdu(String apdu) {
		driver.viposExchangeApdu(apdu);
	}

	public void viposBatchExchangeApdu(Hashtable<Integer, String[]> apduCommands) {
		// Each Integer key marks one command group. The results come back in
		// onReturnViposBatchExchangeApduResult keyed by the same kind of Integer index.
		driver.viposBatchExchangeApdu(apduCommands);
	}

	/**
	 * Request the EMV card balance.
	 * 
	 * @param data
	 *            a Hashtable<String, Object> that contains the balance request settings.
	 */
	public void getEmvCardBalance(Hashtable<String, Object> data) {
		driver.getEmvCardBalance(data);
	}

	/**
	 * Request the EMV card transaction log.
	 * 
	 * @param data
	 *            a Hashtable<String, Object> that contains the transaction log request settings.
	 */
	public void getEmvTransactionLog(Hashtable<String, Object> data) {
		driver.getEmvTransactionLog(data);
	}

	/**
	 * Request the EMV card load log.
	 * 
	 * @param data
	 *            a Hashtable<String, Object> that contains the load log request settings.
	 */
	public void getEmvLoadLog(Hashtable<String, Object> data) {
		driver.getEmvLoadLog(data);
	}

	/**
	 * Request the EMV card data.
	 */
	public void getEmvCardData() {
		driver.getEmvCardData();
	}

	/**
	 * Request the EMV card number.
	 */
	public void getEmvCardNumber() {
		driver.getEmvCardNumber();
	}

	/**
	 * This functions power on the nfc component.
	 * 
	 * @param data
	 *            the power on NFC data.
	 */
	public void powerOnNfc(String data) {
		driver.powerOnNfc(data);
	}

	public void powerOffNfc() {
		driver.powerOffNfc();
	}

	/**
	 * As with sendApdu, the length travels separately from the data string, and this method does
	 * not compare them.
	 */
	public void nfcDataExchange(String data, int dataLength) {
		driver.nfcDataExchange(data, dataLength);
	}

	/**
	 * This functions gets KSN.
	 */
	public void getKsn() {
		driver.getKsn();
	}

	public void updateTerminalSetting(String tlv) {
		driver.setTerminalSettings(tlv);
	}

	public void readTerminalSetting(String tag) {
		driver.readTerminalSetting(tag);
	}

	/**
	 * Check if SwipeCard Controller is inserted into the phone.
	 * 
	 * @return true if SwipeCard Controller device is inserted into the phone, false otherwise.
	 */
	public boolean isDevicePresent() {
		// Unlike isDeviceHere, this returns the answer directly instead of through a callback.
		return driver.isConnected();
	}

	/**
	 * Triggers callback {@link EmvSwipeControllerListener#onDeviceHere(boolean)} to indicate if SwipeCard Controller is inserted into the phone.<br/>
	 * See the callback for more information.
	 */
	public void isDeviceHere() {
		// The result arrives only through onDeviceHere(boolean). This method itself returns
		// nothing.
		driver.startDeviceCheck();
	}

	/**
	 * This functions start the auto configuration process.
	 */
	public void startAutoConfig() {
		driver.startAutoConfig();
	}

	public void cancelAutoConfig() {
		driver.stopAutoConfig();
	}

	public void setAutoConfig(String settings) {
		driver.setAutoConfigSettings(settings);
	}

	public void resetConfig() {
		driver.resetConfig();
	}

	/**
	 * This functions retrieves the SDK version.
	 * 
	 * @return the SDK version string
	 */
	public static String getApiVersion() {
		// Static, so it can be read before any instance exists or after the instance is deleted.
		return EmvSwipeDriver.getSdkVersion();
	}

	public void stopAudio() {
		driver.stopAudio();
	}

	public void startUsb() {
		driver.startUsb();
	}

	public void stopUsb() {
		driver.stopUsb();
	}

	public ConnectionMode getConnectionMode() {
		return driver.getConnectionMode();
	}

	public void startAudio() {
		driver.startAudio();
	}

	/**
	 * This functions resets the EMV SwipeCard Controller.
	 */
	public void resetEmvSwipeController() {
		driver.startDeviceReset();
	}

	/**
	 * Sets whether device changes are detected.
	 */
	public void setDetectDeviceChange(boolean detectDeviceChange) {
		driver.setVolumeBoost(detectDeviceChange);
	}

	/**
	 * Returns the flag the driver currently holds, which setDetectDeviceChange sets.
	 */
	public boolean detectDeviceChange() {
		return driver.isVolumeBoosted();
	}

	public void deleteEmvSwipeController() {
		// The driver is told to delete itself before the reference is cleared. If that call
		// throws, instance keeps pointing at the old controller, and getInstance will keep
		// returning it.
		driver.destroy();
		// Once this is null, the next getInstance builds a new controller and driver, and that
		// call needs a non-null context again. Any reference a caller still holds to this object
		// keeps the old driver.
		instance = null;
	}

	/**
	 * Decode the TLV string and return the value hashtable.
	 * 
	 * @param tlv
	 *            a TLV (Tag-Length-Value) data string.
	 * @return a Hashtable with keys as tags and values as corresponding values.
	 */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		// Static and routed to TlvDecoder, not the driver, so it works without an instance or a
		// connected device.
		return TlvDecoder.decode(tlv);
	}

	/**
	 * This functions get ICC data.
	 * 
	 * @param tlv
	 *            a TLV (Tag-Length-Value) data string.
	 */
	public static String viposGetIccData(String tlv) {
		// Static as well. It goes through a static method of EmvSwipeDriver and needs no instance.
		return EmvSwipeDriver.buildTagString(tlv);
	}

	public static void setDebugLogEnabled(boolean isEnabled) {
		// Static. The setting lives in DebugLog, not in this controller, so it outlasts
		// deleteEmvSwipeController.
		DebugLog.setEnabled(isEnabled);
	}

	public static boolean isDebugLogEnabled() {
		return DebugLog.isEnabled();
	}

	/**
	 * Starts audio mode with the reader's firmware version from the BBDevice facade's handshake
	 * (null: the engine asks the reader for it). Passes the array straight to the driver without
	 * copying or checking it here.
	 */
	public void startAudioWithFirmwareVersion(byte[] firmwareVersion) {
		driver.startAudioWithFirmwareVersion(firmwareVersion);
	}

	public void injectTerminalKey(String keyHex) {
		driver.injectTerminalKey(keyHex);
	}

	public void readSerial() {
		driver.readSerial();
	}

	// inner classes
	public interface EmvSwipeControllerListener {
		void onWaitingForCard(CheckCardMode mode);

		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		void onOnlineProcessDataDetected();

		void onBatchDataDetected();

		void onReversalDataDetected();

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnEncryptPinResult(Hashtable<String, String> decodeData);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData);

		void onReturnStartEmvResult(StartEmvResult startEmvResult, String tlv);

		void onReturnDeviceInfo(Hashtable<String, String> decodeData);

		void onReturnCAPKList(List<CAPK> capkList);

		void onReturnCAPKDetail(CAPK capk);

		void onReturnCAPKLocation(String capkLocation);

		void onReturnUpdateCAPKResult(boolean isSuccess);

		void onReturnEmvReportList(Hashtable<String, String> content);

		void onReturnEmvReport(String emvReport);

		void onReturnTransactionResult(TransactionResult transactionResult);

		/**
		 * This overload also carries transaction details in a string table. It is a separate
		 * method from the one above, so handling one does not cover the other.
		 */
		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> transactionInfo);

		void onReturnBatchData(String tlv);

		void onReturnTransactionLog(String tlv);

		void onReturnReversalData(String tlv);

		/**
		 * The ATR length is given alongside the tlv string so the receiver does not have to derive
		 * it.
		 */
		void onReturnPowerOnIccResult(boolean isSuccess, String info, String tlv, int atrLength);

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnApduResult(boolean isSuccess, String apduResult, int apduResultLength);

		/**
		 * Call back function to return APDU transaction result.
		 * 
		 * @param isSuccess
		 *            Boolean value if APDU is transmitted successfully.
		 * @param tlvResultWithPadding
		 *            String PKCS7 padding TLV result.
		 */
		void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String tlvResultWithPadding);

		/**
		 * Call back function to return APDU transaction result.
		 * 
		 * @param tlvResult
		 *            The APDU response to be decoded.
		 */
		void onReturnViposExchangeApduResult(String tlvResult);

		/**
		 * Call back function to return APDU transaction result.
		 * 
		 * @param tlvResultHash
		 *            APDU responses to be decoded, by index.
		 */
		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> tlvResultHash);

		/**
		 * Call back to return card balance.
		 * 
		 * @param success
		 *            Boolean value to show success or not.
		 * @param cardBalance
		 *            the card balance.
		 */
		void onReturnEmvCardBalance(boolean success, String cardBalance);

		/**
		 * Call back to return card data.
		 * 
		 * @param success
		 *            Boolean value to show success or not.
		 * @param cardData
		 *            Card data after reading
		 */
		void onReturnEmvCardDataResult(boolean success, String cardData);

		/**
		 * This function returns the card number of EMV Card.
		 * 
		 * @param cardNumber
		 *            the card number
		 */
		void onReturnEmvCardNumber(String cardNumber);

		/**
		 * This function returns the load log of EMV card.
		 * 
		 * @param loadLog
		 *            the load log entries
		 */
		void onReturnEmvLoadLog(String[] loadLog);

		/**
		 * This function returns the transaction log of EMV card.
		 * 
		 * @param transactionLog
		 *            the transaction log entries
		 */
		void onReturnEmvTransactionLog(String[] transactionLog);

		/**
		 * Same pattern as onReturnPowerOnIccResult, but with no info string.
		 */
		void onReturnPowerOnNfcResult(boolean isSuccess, String tlv, int atrLength);

		void onReturnPowerOffNfcResult(boolean isSuccess);

		void onReturnNfcDataResult(NfcDataExchangeStatus status, String tlv, int tlvLength);

		void onReturnKsn(Hashtable<String, String> decodeData);

		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus updateResult);

		void onReturnReadTerminalSettingResult(TerminalSettingStatus readResult, String tlv);

		void onRequestSelectApplication(ArrayList<String> applicationLabelList);

		void onRequestSetAmount();

		void onRequestPinEntry();

		void onRequestVerifyID(String message);

		void onRequestCheckServerConnectivity();

		void onRequestOnlineProcess(String message);

		void onRequestTerminalTime();

		void onRequestDisplayText(DisplayText displayText);

		void onRequestClearDisplay();

		void onRequestReferProcess(String message);

		void onRequestAdviceProcess(String tlv);

		void onRequestFinalConfirm();

		/**
		 * The progress is a double. The driver decides its scale.
		 */
		void onAutoConfigProgressUpdate(double percentage);

		void onAutoConfigCompleted(boolean isDefaultSettings, String message);

		void onAutoConfigError(AutoConfigError autoConfigError);

		void onBatteryLow(BatteryStatus batteryStatus);

		void onNoDeviceDetected();

		void onDevicePlugged();

		void onDeviceUnplugged();

		/**
		 * isHere indicates if SwipeCard Controller is plugged in the phone.
		 * 
		 * @param isHere
		 *            true if SwipeCard Controller is plugged in the phone, false of we are unable to detect the SwipeCard Controller device.
		 */
		void onDeviceHere(boolean isHere);

		/**
		 * This Error is the nested enum below, not java.lang.Error. Inside this file the simple
		 * name refers to the nested type.
		 */
		void onError(Error errorState, String message);

		void onPowerDown();

		/** Called when the USB link that startUsb opened is up; only USB callers override it. */
		default void onUsbConnected() {
		}

		default void onUsbDisconnected() {
		}
	}

	/**
	 * Only these four modes exist. There is no mode that combines tap with the other two.
	 */
	public enum CheckCardMode {
		// CheckCardMode can be {SWIPE, INSERT, TAP, SWIPE_OR_INSERT}
		// SWIPE: only enable SWIPE mode
		// INSERT: only enable INSERT mode
		// TAP: only enable TAP mode
		// SWIPE_OR_INSERT: enable SWIPE and INSERT mode
		SWIPE, INSERT, TAP, SWIPE_OR_INSERT
	}

	/**
	 * NOT_ICC appears in both this enum and TransactionResult. They are distinct constants of
	 * different types.
	 */
	public enum CheckCardResult {
		NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD, TAP_CARD_DETECTED
	}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED
	}

	/**
	 * Shadows java.lang.Error within this class. Code outside must refer to it as
	 * EmvSwipeController.Error, or import it, to avoid mixing up the two.
	 */
	public enum Error {
		UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_AUDIO, COMM_LINK_UNINITIALIZED, INVALID_FUNCTION_IN_CURRENT_MODE, USB_NOT_SUPPORTED, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED
	}

	/**
	 * The link the driver uses: none until startAudio or startUsb.
	 */
	public enum ConnectionMode {
		NONE, AUDIO, USB
	}

	public enum BatteryStatus {
		LOW, CRITICALLY_LOW
	}

	public enum AutoConfigError {
		PHONE_NOT_SUPPORTED, INTERRUPTED
	}

	/**
	 * Passed to sendReferProcessResult in answer to onRequestReferProcess.
	 */
	public enum ReferralResult {
		APPROVED, DECLINED
	}

	/**
	 * Both startEmv(EmvOption) overloads take one of these two values.
	 */
	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	public enum DisplayText {
		AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY, INSERT_OR_TAP_CARD, SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED
	}

	public enum StartEmvResult {
		SUCCESS, FAIL
	}

	/**
	 * Reported by onReturnNfcDataResult. NOT_YET_POWER_ON names the case where nfcDataExchange
	 * runs before powerOnNfc.
	 */
	public enum NfcDataExchangeStatus {
		SUCCESS, NOT_YET_POWER_ON, NO_RESPONSE
	}

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
	}

	/**
	 * Shared by the update and read terminal-setting callbacks.
	 */
	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_CHANGE, TAG_NOT_WRITTEN_CORRECTLY, USER_DEFINED_DATA_NOT_ENALBLED
	}

	/**
	 * This specifies the encryption key source.
	 */
	public enum EncryptionKeySource {
		/**
		 * The constant names state the key length in bytes, 16 or 8, which is fixed by the chosen
		 * source.
		 */
		BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY
	}

	/**
	 * This specifies the usage of the encryption key.
	 */
	public enum EncryptionKeyUsage {
		TEK, TAK, TPK
	}

	/**
	 * This specifies the encryption or MAC method.
	 */
	public enum EncryptionMethod {
		/**
		 * The first four are cipher modes and the last four are MAC methods, all in one enum.
		 */
		TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2
	}

	/**
	 * This specifies the padding method of encryption/decryption.
	 */
	public enum EncryptionPaddingMethod {
		/**
		 * The padding choice is independent of EncryptionMethod.
		 */
		ZERO_PADDING, PKCS7
	}
}
