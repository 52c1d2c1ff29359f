/*
 * Receives the EMV swipe controller's listener events and passes them to a BBDeviceController,
 * converting library enums, results and CAPK objects into the controller's own types. Each enum is
 * converted the same way. The source constant's ordinal indexes a table from ResultMapper, and a
 * switch turns the table value into a controller constant. A null source or an unmatched value
 * yields null, which is still forwarded. Events that carry several scalars are first packed into a
 * Hashtable of strings. A few requests are answered directly through the static emvSwipeController
 * instead of being forwarded, and several events have empty bodies that reach nothing.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.AutoConfigProgress;
import com.bbpos.callback.BBDeviceController.BatteryLevel;
import com.bbpos.callback.BBDeviceController.CardCheckResult;
import com.bbpos.callback.BBDeviceController.CardEntryMode;
import com.bbpos.callback.BBDeviceController.DetectedDevice;
import com.bbpos.callback.BBDeviceController.DeviceStatus;
import com.bbpos.callback.BBDeviceController.ErrorCode;
import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.ReferralResult;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class EmvListenerAdapter implements EmvSwipeControllerListener {
   /**
    * Receives every forwarded event; set once in the constructor and used by each handler.
    */
   private BBDeviceController controller;
   /**
    * Starts false and is set true by onDevicePlugged; onDeviceUnplugged leaves it unchanged.
    */
   protected boolean devicePlugged = false;

   protected EmvListenerAdapter(BBDeviceController controller) {
      this.controller = controller;
   }

   @Override
   public final void onAutoConfigCompleted(boolean success, String settings) {
      this.controller.handleAutoConfigCompleted(success, settings);
   }

   @Override
   public final void onAutoConfigError(AutoConfigError error) {
      BBDeviceController target = this.controller;
      AutoConfigError source = error;
      AutoConfigProgress mapped = null;
      AutoConfigProgress candidate = null;
      // A null error skips the table lookup, because calling ordinal on null would throw; mapped
      // then stays null.
      if(source == null) {
         candidate = null;
      } else {
         // Table value 1 gives PHONE_NOT_SUPPORTED and 2 gives INTERRUPTED; any other value leaves
         // candidate null. handleAutoConfigError is called in every case, including with null.
         switch(ResultMapper.autoConfigErrorOrdinals()[source.ordinal()]) {
         case 1:
            candidate = AutoConfigProgress.PHONE_NOT_SUPPORTED;
            break;
         case 2:
            candidate = AutoConfigProgress.INTERRUPTED;
            break;
         default:
            break;
         }
         mapped = candidate;
      }

      target.handleAutoConfigError(mapped);
   }

   @Override
   public final void onAutoConfigProgressUpdate(double percentage) {
      // presetAmount is static, so all adapters share it. When the library's percentage is below
      // it, the controller gets presetAmount raised by one instead of the library's figure. For
      // example, presetAmount 40 with percentage 10 reports 41. Either way, the reported value is
      // at least the presetAmount held before the call.
      if(percentage < BBDeviceController.presetAmount) {
         BBDeviceController.presetAmount++;
         // Undoes the step if it reaches 100, so this branch cannot lift a value below 100 to
         // completion: 99 becomes 100 and is set back to 99, which is reported.
         if(BBDeviceController.presetAmount >= 100.0D) {
            --BBDeviceController.presetAmount;
         }

         this.controller.handleAutoConfigProgress(BBDeviceController.presetAmount);
      } else {
         // A percentage at or above presetAmount is reported as given, and presetAmount is not
         // updated.
         this.controller.handleAutoConfigProgress(percentage);
      }

   }

   @Override
   public final void onBatchDataDetected() {
   }

   @Override
   public final void onBatteryLow(BatteryStatus status) {
      BBDeviceController target = this.controller;
      BatteryStatus source = status;
      BatteryLevel mapped = null;
      BatteryLevel candidate = null;
      if(source == null) {
         candidate = null;
      } else {
         // Table value 1 maps to LOW and 2 to CRITICALLY_LOW; a null status or any other value
         // sends null to handleBatteryLow.
         switch(ResultMapper.batteryStatusOrdinals()[source.ordinal()]) {
         case 1:
            candidate = BatteryLevel.LOW;
            break;
         case 2:
            candidate = BatteryLevel.CRITICALLY_LOW;
            break;
         default:
            break;
         }
         mapped = candidate;
      }

      target.handleBatteryLow(mapped);
   }

   @Override
   public final void onDeviceHere(boolean isHere) {
      // The presence flag goes to the controller unchanged.
      this.controller.handleDeviceHere(isHere);
   }

   @Override
   public final void onDevicePlugged() {
      this.devicePlugged = true;
   }

   @Override
   public final void onDeviceUnplugged() {
   }

   @Override
   public final void onError(Error error, String message) {
      BBDeviceController target = this.controller;
      Error source = error;
      ErrorCode mapped = null;
      ErrorCode candidate = null;
      if(source == null) {
         candidate = null;
      } else {
         // Several library errors collapse into one controller code: table values 6 through 10 all
         // become INPUT_INVALID. Value 4 has no case, so, like any unmatched value, it is passed
         // on as null together with the original message.
         switch(ResultMapper.errorOrdinals()[source.ordinal()]) {
         case 1:
            candidate = ErrorCode.UNKNOWN;
            break;
         case 2:
            candidate = ErrorCode.CMD_NOT_AVAILABLE;
            break;
         case 3:
            candidate = ErrorCode.TIMEOUT;
            break;
         case 5:
            candidate = ErrorCode.DEVICE_BUSY;
            break;
         case 6:
            candidate = ErrorCode.INPUT_INVALID;
            break;
         case 7:
            candidate = ErrorCode.INPUT_INVALID;
            break;
         case 8:
            candidate = ErrorCode.INPUT_INVALID;
            break;
         case 9:
            candidate = ErrorCode.INPUT_INVALID;
            break;
         case 10:
            candidate = ErrorCode.INPUT_INVALID;
            break;
         case 11:
            candidate = ErrorCode.CRC_ERROR;
            break;
         case 12:
            candidate = ErrorCode.COMM_ERROR;
            break;
         case 13:
            candidate = ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
            break;
         case 14:
            candidate = ErrorCode.FAIL_TO_START_AUDIO;
            break;
         default:
            break;
         }
         mapped = candidate;
      }

      // The message text is forwarded even when the error maps to null, so the controller still
      // gets the library's description.
      target.handleError(mapped, message);
   }

   @Override
   public final void onNoDeviceDetected() {
      // Forwarded with no data; the controller decides how to report the missing device.
      this.controller.handleNoDeviceDetected();
   }

   @Override
   public final void onOnlineProcessDataDetected() {
   }

   @Override
   public final void onPowerDown() {
   }

   @Override
   public final void onRequestAdviceProcess(String tlv) {
   }

   @Override
   public final void onRequestCheckServerConnectivity() {
      // Always answers that the server is reachable, without consulting the controller or checking
      // any connection.
      BBDeviceController.emvSwipeController.sendServerConnectivity(true);
   }

   @Override
   public final void onRequestClearDisplay() {
      // The clear request is forwarded; nothing is cleared here.
      this.controller.handleClearDisplay();
   }

   @Override
   public final void onRequestDisplayText(DisplayText text) {
      BBDeviceController target = this.controller;
      DisplayText source = text;
      DetectedDevice mapped = null;
      DetectedDevice candidate = null;
      if(source == null) {
         candidate = null;
      } else {
         // Converts the library's display prompt into the controller's DetectedDevice constant.
         // Table values 1 through 36 each select one constant, in the order listed. For example, 9
         // gives ENTER_PIN and 36 gives MULTIPLE_CARDS_DETECTED. A null text or any other value is
         // passed on as null.
         switch(ResultMapper.displayTextOrdinals()[source.ordinal()]) {
         case 1:
            candidate = DetectedDevice.AMOUNT;
            break;
         case 2:
            candidate = DetectedDevice.AMOUNT_OK_OR_NOT;
            break;
         case 3:
            candidate = DetectedDevice.APPROVED;
            break;
         case 4:
            candidate = DetectedDevice.CALL_YOUR_BANK;
            break;
         case 5:
            candidate = DetectedDevice.CANCEL_OR_ENTER;
            break;
         case 6:
            candidate = DetectedDevice.CARD_ERROR;
            break;
         case 7:
            candidate = DetectedDevice.DECLINED;
            break;
         case 8:
            candidate = DetectedDevice.ENTER_AMOUNT;
            break;
         case 9:
            candidate = DetectedDevice.ENTER_PIN;
            break;
         case 10:
            candidate = DetectedDevice.INCORRECT_PIN;
            break;
         case 11:
            candidate = DetectedDevice.INSERT_CARD;
            break;
         case 12:
            candidate = DetectedDevice.NOT_ACCEPTED;
            break;
         case 13:
            candidate = DetectedDevice.PIN_OK;
            break;
         case 14:
            candidate = DetectedDevice.PLEASE_WAIT;
            break;
         case 15:
            candidate = DetectedDevice.PROCESSING_ERROR;
            break;
         case 16:
            candidate = DetectedDevice.REMOVE_CARD;
            break;
         case 17:
            candidate = DetectedDevice.USE_CHIP_READER;
            break;
         case 18:
            candidate = DetectedDevice.USE_MAG_STRIPE;
            break;
         case 19:
            candidate = DetectedDevice.TRY_AGAIN;
            break;
         case 20:
            candidate = DetectedDevice.REFER_TO_YOUR_PAYMENT_DEVICE;
            break;
         case 21:
            candidate = DetectedDevice.TRANSACTION_TERMINATED;
            break;
         case 22:
            candidate = DetectedDevice.TRY_ANOTHER_INTERFACE;
            break;
         case 23:
            candidate = DetectedDevice.ONLINE_REQUIRED;
            break;
         case 24:
            candidate = DetectedDevice.PROCESSING;
            break;
         case 25:
            candidate = DetectedDevice.WELCOME;
            break;
         case 26:
            candidate = DetectedDevice.PRESENT_ONLY_ONE_CARD;
            break;
         case 27:
            candidate = DetectedDevice.CAPK_LOADING_FAILED;
            break;
         case 28:
            candidate = DetectedDevice.LAST_PIN_TRY;
            break;
         case 29:
            candidate = DetectedDevice.INSERT_OR_TAP_CARD;
            break;
         case 30:
            candidate = DetectedDevice.SELECT_ACCOUNT;
            break;
         case 31:
            candidate = DetectedDevice.APPROVED_PLEASE_SIGN;
            break;
         case 32:
            candidate = DetectedDevice.TAP_CARD_AGAIN;
            break;
         case 33:
            candidate = DetectedDevice.AUTHORISING;
            break;
         case 34:
            candidate = DetectedDevice.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
            break;
         case 35:
            candidate = DetectedDevice.INSERT_OR_SWIPE_CARD;
            break;
         case 36:
            candidate = DetectedDevice.MULTIPLE_CARDS_DETECTED;
            break;
         default:
            break;
         }
         mapped = candidate;
      }

      target.handleDisplayText(mapped);
   }

   @Override
   public final void onRequestFinalConfirm() {
      // The controller is expected to answer the final confirmation; this adapter only relays the
      // request.
      this.controller.handleFinalConfirm();
   }

   @Override
   public final void onRequestOnlineProcess(String tlv) {
      // The TLV string is forwarded as received, with no parsing here.
      this.controller.handleOnlineProcess(tlv);
   }

   @Override
   public final void onRequestPinEntry() {
      // The PIN request always carries DeviceStatus.PHONE, whatever the library's state.
      this.controller.handlePinEntry(DeviceStatus.PHONE);
   }

   /**
    * Always answers DECLINED, since no issuer or operator referral path exists here; the pan
    * argument is not used.
    */
   @Override
   public final void onRequestReferProcess(String pan) {
      BBDeviceController.emvSwipeController.sendReferProcessResult(ReferralResult.DECLINED);
   }

   @Override
   public final void onRequestSelectApplication(ArrayList<String> applications) {
      // The application list is forwarded as the same reference, with the second argument always
      // false.
      this.controller.handleSelectApplication(applications, false);
   }

   @Override
   public final void onRequestSetAmount() {
      // Amount requests carry no data from the library; the controller supplies the amount.
      this.controller.handleSetAmount();
   }

   @Override
   public final void onRequestTerminalTime() {
      this.controller.handleTerminalTime();
   }

   @Override
   public final void onRequestVerifyID(String tlv) {
      this.controller.handleVerifyId(tlv);
   }

   @Override
   public final void onReturnApduResult(boolean success, String apdu, int apduLength) {
      // Packs the results into a Hashtable: apdu under "apdu" and the length as decimal text under
      // "apduLength", so 12 becomes "12". Hashtable rejects null values, so a null apdu throws
      // NullPointerException before the controller is reached.
      Hashtable data = new Hashtable();
      data.put("apdu", apdu);
      data.put("apduLength", String.valueOf(apduLength));
      this.controller.handleApduResult(success, data);
   }

   @Override
   public final void onReturnApduResultWithPkcs7Padding(boolean success, String apdu) {
      // Builds the same table without an "apduLength" entry, since this event carries no length; a
      // null apdu throws here too.
      Hashtable data = new Hashtable();
      data.put("apdu", apdu);
      this.controller.handleApduResult(success, data);
   }

   @Override
   public final void onReturnBatchData(String tlv) {
      this.controller.handleBatchData(tlv);
   }

   @Override
   public final void onReturnCAPKDetail(CAPK capk) {
      // The single CAPK is converted through ResultMapper before the controller sees it.
      this.controller.handleCapkDetail(ResultMapper.mapCapk(capk));
   }

   @Override
   public final void onReturnCAPKList(List<CAPK> capkList) {
      // Converts each CAPK in list order into a new list, leaving the library's list untouched. An
      // empty list gives the controller an empty list; a null list throws on size.
      List converted = new ArrayList();

      for(int index = 0; index < capkList.size(); ++index) {
         converted.add(ResultMapper.mapCapk(capkList.get(index)));
      }

      this.controller.handleCapkList(converted);
   }

   @Override
   public final void onReturnCAPKLocation(String location) {
      this.controller.handleCapkLocation(location);
   }

   @Override
   public final void onReturnCancelCheckCardResult(boolean success) {
      this.controller.handleCancelCheckCardResult(success);
   }

   @Override
   public final void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> data) {
      BBDeviceController target = this.controller;
      CheckCardResult source = result;
      CardCheckResult mapped = null;
      CardCheckResult candidate = null;
      if(source == null) {
         candidate = null;
      } else {
         // Table values 1 to 4 map to NO_CARD, ICC, NOT_ICC and BAD_SWIPE, 6 to MAG_HEAD_FAIL, 10
         // to USE_ICC_CARD and 11 to TAP_CARD_DETECTED. Values 5 and 8 both become MCR. Values 7
         // and 9 and any unmatched value leave the result null, which is still passed on with the
         // data table.
         switch(ResultMapper.checkCardResultOrdinals()[source.ordinal()]) {
         case 1:
            candidate = CardCheckResult.NO_CARD;
            break;
         case 2:
            candidate = CardCheckResult.ICC;
            break;
         case 3:
            candidate = CardCheckResult.NOT_ICC;
            break;
         case 4:
            candidate = CardCheckResult.BAD_SWIPE;
            break;
         case 5:
            candidate = CardCheckResult.MCR;
            break;
         case 6:
            candidate = CardCheckResult.MAG_HEAD_FAIL;
            break;
         case 7:
         case 9:
         default:
            break;
         case 8:
            candidate = CardCheckResult.MCR;
            break;
         case 10:
            candidate = CardCheckResult.USE_ICC_CARD;
            break;
         case 11:
            candidate = CardCheckResult.TAP_CARD_DETECTED;
            mapped = candidate;
         }

         mapped = candidate;
      }

      target.handleCheckCardResult(mapped, data);
   }

   @Override
   public final void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
      // The device info table is passed by reference, not copied.
      this.controller.handleDeviceInfo(deviceInfo);
   }

   @Override
   public final void onReturnEmvCardBalance(boolean success, String balance) {
      this.controller.handleEmvCardBalance(success, balance);
   }

   @Override
   public final void onReturnEmvCardDataResult(boolean success, String tlv) {
      this.controller.handleEmvCardData(success, tlv);
   }

   @Override
   public final void onReturnEmvCardNumber(String cardNumber) {
      this.controller.handleEmvCardNumber(cardNumber);
   }

   @Override
   public final void onReturnEmvLoadLog(String[] logs) {
   }

   @Override
   public final void onReturnEmvReport(String tlv) {
      this.controller.handleEmvReport(tlv);
   }

   @Override
   public final void onReturnEmvReportList(Hashtable<String, String> reports) {
      this.controller.handleEmvReportList(reports);
   }

   @Override
   public final void onReturnEmvTransactionLog(String[] logs) {
   }

   @Override
   public final void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data) {
      this.controller.handleEncryptDataResult(success, data);
   }

   @Override
   public final void onReturnEncryptPinResult(Hashtable<String, String> data) {
      this.controller.handleEncryptPinResult(data);
   }

   @Override
   public final void onReturnKsn(Hashtable<String, String> ksnTable) {
      // The KSN table is forwarded as the same reference received from the library.
      this.controller.handleKsn(ksnTable);
   }

   @Override
   public final void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int dataLength) {
   }

   @Override
   public final void onReturnPowerOffIccResult(boolean success) {
      this.controller.handlePowerOffIccResult(success);
   }

   @Override
   public final void onReturnPowerOffNfcResult(boolean success) {
   }

   @Override
   public final void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength) {
      // Bundles ksn, atr and atrLength (as decimal text, e.g. 8 becomes "8") into one table. A
      // null ksn or atr makes Hashtable.put throw NullPointerException.
      Hashtable data = new Hashtable();
      data.put("ksn", ksn);
      data.put("atr", atr);
      data.put("atrLength", String.valueOf(atrLength));
      this.controller.handlePowerOnIccResult(success, data);
   }

   @Override
   public final void onReturnPowerOnNfcResult(boolean success, String data, int dataLength) {
   }

   @Override
   public final void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value) {
      // Status conversion is done by ResultMapper; the value string is forwarded unchanged beside
      // it.
      this.controller.handleReadTerminalSettingResult(ResultMapper.mapTerminalSettingStatus(status), value);
   }

   @Override
   public final void onReturnReversalData(String tlv) {
      this.controller.handleReversalData(tlv);
   }

   @Override
   public final void onReturnStartEmvResult(StartEmvResult result, String ksn) {
   }

   @Override
   public final void onReturnTransactionLog(String log) {
   }

   @Override
   public final void onReturnTransactionResult(TransactionResult result) {
      // The result is converted by ResultMapper before reaching the controller.
      this.controller.handleTransactionResult(ResultMapper.mapTransactionResult(result));
   }

   @Override
   public final void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data) {
      // The data table of this overload is not forwarded; both overloads report only the mapped
      // result.
      this.controller.handleTransactionResult(ResultMapper.mapTransactionResult(result));
   }

   @Override
   public final void onReturnUpdateCAPKResult(boolean success) {
      this.controller.handleUpdateCapkResult(success);
   }

   @Override
   public final void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
      // Uses the same ResultMapper status conversion as the read-setting result.
      this.controller.handleUpdateTerminalSettingResult(ResultMapper.mapTerminalSettingStatus(status));
   }

   @Override
   public final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> results) {
      // The map of APDU results keyed by Integer is forwarded as the same reference.
      this.controller.handleViposBatchExchangeApduResult(results);
   }

   @Override
   public final void onReturnViposExchangeApduResult(String apdu) {
      this.controller.handleViposExchangeApduResult(apdu);
   }

   @Override
   public final void onReversalDataDetected() {
   }

   @Override
   public final void onWaitingForCard(CheckCardMode mode) {
      BBDeviceController target = this.controller;
      CheckCardMode source = mode;
      CardEntryMode mapped = null;
      CardEntryMode candidate = null;
      if(source == null) {
         candidate = null;
      } else {
         // Table values 1 to 4 map to SWIPE, INSERT, TAP and SWIPE_OR_INSERT. A null mode or any
         // other value is passed to handleWaitingForCard as null.
         switch(ResultMapper.checkCardModeOrdinals()[source.ordinal()]) {
         case 1:
            candidate = CardEntryMode.SWIPE;
            break;
         case 2:
            candidate = CardEntryMode.INSERT;
            break;
         case 3:
            candidate = CardEntryMode.TAP;
            break;
         case 4:
            candidate = CardEntryMode.SWIPE_OR_INSERT;
            break;
         default:
            break;
         }
         mapped = candidate;
      }

      target.handleWaitingForCard(mapped);
   }
}
