/*
 * Handles the card-reader controller's callbacks for the enclosing Walker, turning each into
 * changes on Walker fields and messages to its terminal. Reader setup runs from plugging in
 * through a presence check to a device-info request, and the stored info is later read to tag
 * online requests. A sale moves through card-check results (chip, swipe or fallback, with retry
 * counts kept on Walker), amount and confirmation requests, online processing that rewrites the
 * card's TLV data, and a final transaction result. That final outcome depends on the shared inTxn,
 * coreSale, saleResponse, reversal and offlineDecline fields, so the order in which callbacks set
 * and clear them matters. Many callbacks only write a log line.
 */
package com.elvevo.core;

import android.os.Environment;
import android.os.Handler;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController$AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController$BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController$CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController$CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController$DisplayText;
import com.bbpos.emvswipe.EmvSwipeController$EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController$Error;
import com.bbpos.emvswipe.EmvSwipeController$NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController$StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController$TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController$TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController$TransactionType;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.TransactionType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Walker$3 implements EmvSwipeController$EmvSwipeControllerListener
{
    /**
     * The enclosing Walker. Every callback reads or writes its fields, so state set in one
     * callback is what a later one sees.
     */
    final Walker this$0;
    Walker$3(Walker walker)
    {
        super();
        this$0 = walker;
    }

    @Override
    public void onAutoConfigCompleted(boolean flag, String s)
    {
        this$0.terminal.log("Walker onAutoConfigCompleted ");
        // The settings file sits in the app folder on external storage and is rewritten whole each
        // time, because the stream opens without append.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
        String fileName = "settings.txt";
        // A true flag removes any stored settings file. A false flag stores the returned string in
        // it, creating the folder first if needed.
        if(flag)
        {
            new File(dir + fileName).delete();
        } else
        {
            // keep the settings returned by the auto configuration
            try
            {
                File file = new File(dir);
                if(!file.isDirectory())
                    file.mkdirs();
                FileOutputStream stream = new FileOutputStream(dir + fileName, false);
                stream.write(s.getBytes());
                stream.flush();
                stream.close();
            }
            catch(Exception e)
            {
            }
        }
        this$0.terminal.sendUserMessages(CoreMessage.AUTO_CONFIG_COMPLETED);
        // This restarts the presence check, whose answer this listener gets in onDeviceHere, so a
        // configured reader goes on to report its device info.
        this$0.walkerController.isDeviceHere();
    }

    @Override
    public void onAutoConfigError(EmvSwipeController$AutoConfigError autoConfigError)
    {
        this$0.terminal.log("Walker onAutoConfigError ");
        this$0.terminal.sendDeviceError(CoreDeviceError.AUTO_CONFIG_ERROR);
    }

    @Override
    public void onAutoConfigProgressUpdate(double d)
    {
        this$0.terminal.log("Walker onAutoConfigProgressUpdate " + d);
        // The progress value is truncated to an integer before sending, so 42.9 is reported as
        // "42".
        this$0.terminal.sendAutoConfigProgressUpdate(String.valueOf((int) d));
    }

    @Override
    public void onBatchDataDetected()
    {
        this$0.terminal.log("Walker onBatchDataDetected ");
    }

   @Override
    public void onBatteryLow(EmvSwipeController$BatteryStatus batteryStatus)
    {
         this$0.terminal.log("Walker onBatteryLow ");
        this$0.terminal.sendUserMessages(CoreMessage.BATTERY_LOW);

    }

    @Override
    public void onDeviceHere(boolean flag)
    {
        this$0.terminal.log("Walker onDeviceHere : " + flag);
        // A present reader leads to a device-info request. calledDeviceInfo stays true until
        // onReturnDeviceInfo clears it, and onError uses it to tell a failed info request from
        // other errors.
        if(flag)
        {
            this$0.calledDeviceInfo = true;
            if(this$0.walkerController != null)
                this$0.walkerController.getDeviceInfo();
        } else
        {
            this$0.terminal.sendConnectionError("");
        }
    }

    @Override
    public void onDevicePlugged() {
        // Nothing is logged or shown when the controller has not been created yet.
        if(this$0.walkerController != null)
        {
            this$0.terminal.log("Walker onDevicePlugged ");
            this$0.terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
            this$0.walkerController.isDeviceHere();
        }
    }

    @Override
    public void onDeviceUnplugged()
    {
        this$0.terminal.log("Walker onDeviceUnplugged ");
        // Dropping the device info matters because onRequestOnlineProcess reads csn and pinKsn
        // from it.
        this$0.deviceInfo = null;
        this$0.terminal.sendDeviceDisconnected(DeviceEnum.WALKER);
    }

    @Override
    public void onError(EmvSwipeController$Error error, String s)
    {
        this$0.terminal.log("Walker onError " + error.name() + " " + s);
        // Any controller error ends the current transaction, so later display-text and
        // transaction-result callbacks are ignored.
        this$0.inTxn = false;
        // The controller error's name is mapped to a CoreDeviceError. A null result means there is
        // no match and the generic TRANSACTION_ERROR is sent.
        CoreDeviceError coredeviceerror = (CoreDeviceError)CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROE, error.name());
        if(coredeviceerror != null)
        {
            // A communication error while device info is still pending is reported as a connection
            // failure, not as a device error.
            if(this$0.calledDeviceInfo && error.equals(EmvSwipeController$Error.COMM_ERROR))
                this$0.terminal.sendConnectionError("");
            else
                this$0.terminal.sendDeviceError(coredeviceerror);
        } else
        {
            this$0.terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
        }
    }

    @Override
    public void onNoDeviceDetected()
    {
        this$0.terminal.log("Walker onNoDeviceDetected ");
        this$0.terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
    }

    @Override
    public void onOnlineProcessDataDetected() {
        this$0.terminal.log("Walker onOnlineProcessDataDetected ");
    }

    @Override
    public void onPowerDown()
    {
        this$0.terminal.log("Walker onPowerDown ");
    }

    @Override
    @Deprecated
    public void onRequestAdviceProcess(String s)
    {
        this$0.terminal.log("Walker onRequestAdviceProcess ");
    }

    @Override
    public void onRequestCheckServerConnectivity()
    {
        this$0.terminal.log("Walker onRequestCheckServerConnectivity ");
        // The controller is told whether the network is up, as Walker.isNetworkAvailable reports
        // it.
        this$0.walkerController.sendServerConnectivity(this$0.isNetworkAvailable());
    }

    @Override
    public void onRequestClearDisplay()
    {
        this$0.terminal.log("Walker onRequestClearDisplay ");
    }

    @Override
    public void onRequestDisplayText(EmvSwipeController$DisplayText displaytext)
    {
        this$0.terminal.log("Walker onRequestDisplayText " + displaytext.name());
        // The display prompt's name is mapped to a CoreMessage. It is forwarded only while a
        // transaction is running and before any sale response exists, so prompts after the host
        // has answered are dropped.
        CoreMessage coremessage = (CoreMessage)CoreUtil.checkIfEnumExists(CoreMessage.AMOUNT, displaytext.name());
        if(coremessage != null && this$0.inTxn && this$0.saleResponse == null)
        {
            this$0.terminal.log("Walker displayText message " + coremessage);
            this$0.terminal.sendUserMessages(coremessage);
            if(coremessage.equals(CoreMessage.TRANSACTION_TERMINATED))
            {
                // A terminated prompt also ends the transaction and raises an error, so a later
                // transaction result finds inTxn false and does nothing.
                this$0.inTxn = false;
                this$0.terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            }
        }
    }

    @Override
    public void onRequestFinalConfirm()
    {
        this$0.terminal.log("Walker onRequestFinalConfirm ");
        // The final confirmation is accepted automatically, but only when a sale is in progress.
        // Otherwise the request goes unanswered.
        if(this$0.coreSale != null)
        {
            this$0.walkerController.sendFinalConfirmResult(true);
            this$0.terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
        }
    }

    @Override
    public void onRequestOnlineProcess(String s)
    {
        // With no sale in progress, the controller gets a null online result.
        if(this$0.coreSale == null)
        {
            this$0.walkerController.sendOnlineProcessResult(null);
        } else
        {
            // The tag map is decoded from the original string before any prepending. This keeps
            // the loop over the device's own tags, while s keeps growing in front.
            Iterator iterator = EmvSwipeController.decodeTlv(s).entrySet().iterator();
            this$0.terminal.log("Walker TLV string length : " + s.length());
            // set when the TLV data carries a cardholder name (5f20)
            boolean flag = false;
            // The sale is converted to its EMV form before the loop, because later steps cast it
            // to CoreSaleEmv.
            this$0.coreSale = CoreUtil.retrieveEmvFromCoreSale(this$0.coreSale);
            while(iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                String tag = (String)entry.getKey();
                String value = (String)entry.getValue();
                switch(tag)
                {
                    case "5f20":
                        flag = true;
                        break;

                    case "4f":
                        this$0.terminal.log("CARD AID: "+value);
                        this$0.coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(value));
                        // The value found under tag 4f is copied again, under 9f06, at the front
                        // of the string.
                        s = prependTlv(s,"9f06",value);
                        break;
                    case "9f1a":
                        s = prependTlv(s,"9f42",value);
                        break;
                    // onlineMessageKsn is read from the decoded map and stored on the sale as its
                    // KSN.
                    case "onlineMessageKsn":
                        ((CoreSaleEmv)this$0.coreSale).setKsn(value);
                        break;

                }
            }

            // The first 14 characters of the reader's csn and pinKsn are prepended. This needs
            // device info from onReturnDeviceInfo; it is null after an unplug.
            s = prependTlv(s,"DF79",((String) this$0.deviceInfo.get("csn")).substring(0, 14));
            s = prependTlv(s,"DF78",((String) this$0.deviceInfo.get("pinKsn")).substring(0, 14));
            if(this$0.tapCard)
            {
                // tap data without a cardholder name gets empty placeholder tags
                if(!flag)
                {
                    // Each placeholder is an empty value with length 00. Tag 82 alone gets the
                    // two-byte value 0000, so it is written as 82020000.
                    s=prependTlv(s,"5F20","");

                    s=prependTlv(s,"9F33","");

                    s=prependTlv(s,"9F27","");

                    s = prependTlv(s,"9F12","");

                    s = prependTlv(s,"82","0000");
                }

                ((CoreSaleEmv)this$0.coreSale).setTlvString(s);
                // Tap sales go straight to online sending; chip-insert sales go to the signature
                // step instead.
                this$0.terminal.sendSaleOnline(this$0.coreSale);
                return;
            } else
            {
                ((CoreSaleEmv)this$0.coreSale).setTlvString(s);
                this$0.terminal.sendSignatureRequired(this$0.coreSale);
                return;
            }
        }
    }

    // Puts a TLV element (tag, one-byte hex length, value) in front of the given TLV string.
    private String prependTlv(String orig,String tlvTag,String tlvValue){
        // The length is the value's hex-character count halved, written in hex. For
        // "A0000000031010", 14 characters give 7, then "07", and the result starts
        // "9f0607A0000000031010". An empty value gives "00", an odd count drops the half byte, and
        // values over 255 bytes get three length digits.
        StringBuilder sb=new StringBuilder(Integer.toHexString(tlvValue.length()/2));
        if(sb.length()<2)   sb.insert(0,'0');

        sb.insert(0,tlvTag);
        sb.append(tlvValue);
        sb.append(orig);
        return sb.toString();
    }



    @Override
    @Deprecated
    public void onRequestPinEntry()
    {
    }

    @Override
    @Deprecated
    public void onRequestReferProcess(String s)
    {
    }

    @Override
    public void onRequestSelectApplication(ArrayList arraylist)
    {
        this$0.terminal.log("Walker onRequestSelectApplication ");
        if(this$0.coreSale != null)
            this$0.terminal.sendSelectApplicationRequired(arraylist);
    }

    @Override
    public void onRequestSetAmount()
    {
        this$0.terminal.log("Walker onRequestSetAmount ");
        // The amount is sent only while a sale exists. It uses the sale amount's string form, "0",
        // the code 840 (labelled as currency in the log line) and the GOODS type.
        if(this$0.coreSale != null)
        {
            String s = this$0.coreSale.getAmount().toString();
            this$0.walkerController.setAmount(s, "0", "840", EmvSwipeController$TransactionType.GOODS);
            this$0.terminal.log("Walker onRequestSetAmount Currency 840  Amount : " + s + "");
        }
    }

    @Override
    public void onRequestTerminalTime()
    {
        this$0.terminal.log("Walker onRequestTerminalTime ");
    }

    @Override
    public void onRequestVerifyID(String s)
    {
        this$0.terminal.log("Walker onRequestVerifyID : " + s);
    }

    @Override
    public void onReturnApduResult(boolean flag, String s, int i)
    {
        this$0.terminal.log("Walker onReturnApduResult ");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean flag, String s)
    {
        this$0.terminal.log("Walker onReturnApduResultWithPkcs7Padding ");
    }

    @Override
    public void onReturnBatchData(String s)
    {
        this$0.terminal.log("Walker onReturnBatchData ");
        // This only runs when a sale exists that the online step has not already turned into
        // CoreSaleEmv. That case is taken as an offline transaction.
        if(this$0.coreSale != null)
        {
            if(!(this$0.coreSale instanceof CoreSaleEmv))
            {
                // offlineDecline is read by onReturnTransactionResult, which then sends the sale
                // online as OFFLINE_DECLINE and clears the flag.
                this$0.offlineDecline = true;
                this$0.terminal.log("WalkeronReturnBatchData OFFLINE TRANSACTION ");
                Iterator iterator = EmvSwipeController.decodeTlv(s).entrySet().iterator();
                this$0.coreSale = CoreUtil.retrieveEmvFromCoreSale(this$0.coreSale);
                while(iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    String tag = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    switch(tag)
                    {
                        // The batch data's batchKsn becomes the sale's KSN. A 4f value sets the
                        // card type and is prepended under 9f06, as in the online step.
                        case "batchKsn":
                            ((CoreSaleEmv)this$0.coreSale).setKsn(value);
                            break;
                        case "4f":
                            this$0.coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(value));
                            s = prependTlv(s, "9f06", value);
                            break;
                    }
                }

                ((CoreSaleEmv)this$0.coreSale).setTlvString(s);

                return;
            }
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean flag)
    {
        this$0.terminal.log("Walker onReturnCancelCheckCardResult ");
    }

    protected String hexStringtoASCII(String s)
    {
        // Each pair of hex digits becomes one character, so "4142" gives "AB". An odd-length
        // string fails on its last pair, and a non-hex pair throws NumberFormatException.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < s.length(); i += 2)
        {
            sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    @Override
    public void onReturnCheckCardResult(EmvSwipeController$CheckCardResult checkcardresult, Hashtable hashtable)
    {
        this$0.terminal.log("Walker Check card result : " + checkcardresult);
        // A chip card starts EMV processing in insert mode.
        if(checkcardresult == EmvSwipeController$CheckCardResult.ICC)
        {
            this$0.terminal.log("Walker ICC Detected ");
            this$0.terminal.sendUserMessages(CoreMessage.CARD_DETECTED);
            this$0.startEmv(EmvSwipeController$CheckCardMode.INSERT);
        } else
        if(checkcardresult == EmvSwipeController$CheckCardResult.NOT_ICC)
        {
            // Swipe fallback is refused only when the allowMsrFallback feature is present and
            // false. If it is missing or true, the card gets retries.
            if(this$0.terminal.getSettings().getFeatures().get("allowMsrFallback") != null && !((Boolean) this$0.terminal.getSettings().getFeatures().get("allowMsrFallback")).booleanValue())
            {
                this$0.chances = 0;
                this$0.terminal.sendDeviceError(CoreDeviceError.INVALID_CARD);
            } else
            if(this$0.chances == 2)
            {
                this$0.chances = 0;
                this$0.terminal.sendDeviceError(CoreDeviceError.INVALID_CARD);
            } else
            {
                // isFallback marks later swipes as fallback, so they skip the chip-required check
                // below and are flagged on the sale.
                this$0.isFallback = true;
                this$0.chances += 1;
                this$0.terminal.sendUserMessages(CoreMessage.INVALID_CARD_PLEASE_TRY_AGAIN);
                waitBeforeRetry();
            }
        } else
        if(hashtable != null && this$0.coreSale != null)
        {
            // A swipe needs a sale in progress and a non-empty track2Length. Otherwise it counts
            // as a failed swipe.
            if(hashtable.get("track2Length") == null || ((String)hashtable.get("track2Length")).isEmpty())
            {
                handleSwipeFailure();
            } else
            {
                // Track 2 lengths of 10 or less count as a bad read. Only longer ones are used for
                // the sale.
                if(Integer.parseInt((String)hashtable.get("track2Length")) > 10)
                {
                    this$0.coreSale = CoreUtil.retrieveTrackFromCoreSale(this$0.coreSale);
                    this$0.coreSale.setFallback(this$0.isFallback);
                    this$0.terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
                    String s = (String)hashtable.get("serviceCode");
                    this$0.terminal.log("Walker serviceCode is " + s);
                    // A service code starting with 2 or 6 forces a chip read unless this is
                    // already a fallback swipe. The sale has by then been converted to its track
                    // form.
                    if((s.charAt(0) == '2' || s.charAt(0) == '6') && !this$0.isFallback)
                    {
                        this$0.terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                        waitBeforeRetry();
                        return;
                    }
                    ((CoreSaleTrack)this$0.coreSale).setKsn(((String)hashtable.get("ksn")).toUpperCase());
                    this$0.coreSale.setCardHolderName((String)hashtable.get("cardholderName"));
                    ((CoreSaleTrack)this$0.coreSale).setEncryptedTrackData(((String)hashtable.get("encTrack2")).toUpperCase());
                    this$0.terminal.log("Walker Encrypted Track From Swipe received");
                    this$0.coreSale.setCardType(CoreUtil.cardTypeBasedOnBin((String)hashtable.get("maskedPAN")));
                    this$0.terminal.sendSignatureRequired(this$0.coreSale);
                    return;
                }
                handleSwipeFailure();
            }
        } else
        {
            handleSwipeFailure();
        }
    }

    private void handleSwipeFailure()
    {
        // swipeAttempts is not reset here, so the first two failures retry after a second and the
        // third drops the sale and reports SWIPE_FAILED.
        this$0.swipeAttempts++;
        if(this$0.swipeAttempts < 3)
        {
            runAfterDelay(1000);
            this$0.terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
        } else
        {
            this$0.inTxn = false;
            this$0.coreSale = null;
            this$0.terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
        }
    }

    private void waitBeforeRetry()
    {
        runAfterDelay(2500);
    }

    private void runAfterDelay(int i)
    {
        // A Handler built this way uses the current thread's Looper, so the delayed task runs on
        // the thread that received the callback.
        Handler handler = new Handler();
        Walker$3$1 walker$3$1 = new Walker$3$1(this);
        handler.postDelayed(walker$3$1, i);
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk)
    {
        this$0.terminal.log("Walker onReturnCAPKDetail ");
    }

    @Override
    public void onReturnCAPKList(List list)
    {
        this$0.terminal.log("Walker onReturnCAPKList ");
    }

    @Override
    public void onReturnCAPKLocation(String s)
    {
        this$0.terminal.log("Walker onReturnCAPKLocation ");
    }

    @Override
    public void onReturnDeviceInfo(Hashtable hashtable)
    {
        // Clearing calledDeviceInfo means later communication errors are sent as device errors,
        // not as connection failures.
        this$0.calledDeviceInfo = false;
        this$0.terminal.log("Walker onReturnDeviceInfo ");
        this$0.deviceInfo = hashtable;
        // isSupportedNfc is only replaced when the reader reports it; otherwise the earlier value
        // stays.
        if(hashtable.get("isSupportedNfc") != null)
            this$0.isSupportedNfc = (String)hashtable.get("isSupportedNfc");
        this$0.reportDeviceConnected();
    }

    @Override
    public void onReturnEmvCardBalance(boolean flag, String s)
    {
        this$0.terminal.log("Walker onReturnEmvCardBalance ");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean flag, String s)
    {
        this$0.terminal.log("Walker onReturnEmvCardDataResult ");
    }

    @Override
    public void onReturnEmvCardNumber(String s)
    {
        this$0.terminal.log("Walker onReturnEmvCardNumber ");
    }

    @Override
    public void onReturnEmvLoadLog(String as[])
    {
        this$0.terminal.log("Walker onReturnEmvLoadLog ");
    }

    @Override
    public void onReturnEmvReport(String s)
    {
        this$0.terminal.log("Walker onReturnEmvReport ");
    }

    @Override
    public void onReturnEmvReportList(Hashtable hashtable)
    {
        this$0.terminal.log("Walker onReturnEmvReportList ");
    }

    @Override
    public void onReturnEmvTransactionLog(String as[])
    {
        this$0.terminal.log("Walker onReturnEmvTransactionLog ");
    }

    @Override
    public void onReturnEncryptDataResult(boolean flag, Hashtable hashtable)
    {
        this$0.terminal.log("Walker onReturnEncryptDataResult ");
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable hashtable)
    {
        this$0.terminal.log("Walker onReturnEncryptPinResult ");
    }

    @Override
    public void onReturnKsn(Hashtable hashtable)
    {
        this$0.terminal.log("Walker onReturnKsn ");
    }

    @Override
    public void onReturnNfcDataResult(EmvSwipeController$NfcDataExchangeStatus nfcdataexchangestatus, String s, int i)
    {
        this$0.terminal.log("Walker onReturnNfcDataResult ");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean flag)
    {
        this$0.terminal.log("Walker onReturnPowerOffIccResult ");
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean flag)
    {
        this$0.terminal.log("Walker onReturnPowerOffNfcResult ");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean flag, String s, String s1, int i)
    {
        this$0.terminal.log("Walker onReturnPowerOnIccResult ");
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean flag, String s, int i)
    {
        this$0.terminal.log("Walker onReturnPowerOnNfcResult ");
    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController$TerminalSettingStatus terminalsettingstatus, String s)
    {
        this$0.terminal.log("Walker terminalSettingStatus " + s);
    }

    @Override
    public void onReturnReversalData(String s)
    {
        this$0.terminal.log("Walker onReturnReversalData ");
        // A reversal is only attempted for a sale response with code "A" outside demo mode. The
        // CoreReversal is stored before the delayed task is posted one second later.
        if(this$0.saleResponse != null && this$0.saleResponse.getCode() != null && this$0.saleResponse.getCode().equals("A") && this$0.terminal.getMode() != CoreMode.DEMO)
        {
            this$0.terminal.sendUserMessages(CoreMessage.REVERSAL_ATTEMPTING);
            // A non-null reversal stops onReturnTransactionResult from sending an error or a
            // finished transaction for a declined or terminated result.
            this$0.reversal = new CoreReversal("WALKER", this$0.saleResponse.getUniqueRef());
            (new Handler()).postDelayed(new Walker$3$2(this), 1000L);
        }
    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController$StartEmvResult startemvresult, String s)
    {
        this$0.terminal.log("Walker onReturnStartEmvResult " + s);
    }

    @Override
    @Deprecated
    public void onReturnTransactionLog(String s)
    {
        this$0.terminal.log("Walker onReturnTransactionLog " + s);
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController$TransactionResult transactionresult)
    {
        this$0.terminal.log("Walker onReturnTransactionResult " + transactionresult.toString());
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController$TransactionResult transactionresult, Hashtable hashtable)
    {
        this$0.terminal.log("Walker onReturnTransactionResult : " + transactionresult);
        // Only the first result for a running transaction is handled. Clearing inTxn here makes
        // repeats and results after an error do nothing.
        if(this$0.inTxn)
        {
            this$0.inTxn = false;
            if(transactionresult.equals(EmvSwipeController$TransactionResult.APPROVED))
            {
                this$0.terminal.sendTransactionFinished(this$0.saleResponse);
                return;
            }
            // Results other than APPROVED, DECLINED and TERMINATED go straight to the error
            // mapping.
            if(!transactionresult.equals(EmvSwipeController$TransactionResult.DECLINED) && !transactionresult.equals(EmvSwipeController$TransactionResult.TERMINATED))
            {
                sendTransactionError(transactionresult);
                return;
            }
            // For a decline or termination with no host answer, an offline decline is sent online.
            // Otherwise it becomes an error unless a reversal is pending.
            if(this$0.coreSale != null && this$0.saleResponse == null)
            {
                if(this$0.offlineDecline)
                {
                    this$0.offlineDecline = false;
                    this$0.terminal.log("Walker OFFLINE TRANSACTION ");

                    this$0.coreSale.setTransactionType(TransactionType.OFFLINE_DECLINE);
                    this$0.terminal.sendSaleOnline(this$0.coreSale);
                    return;
                }
                if(this$0.reversal == null)
                {
                    sendTransactionError(transactionresult);
                    return;
                }
            } else
            if(this$0.saleResponse != null && this$0.reversal == null)
            {
                this$0.terminal.sendTransactionFinished(this$0.saleResponse);
                return;
            } else
            if(this$0.reversal == null)
            {
                sendTransactionError(transactionresult);
                return;
            }
        }
    }

    private void sendTransactionError(EmvSwipeController$TransactionResult transactionresult)
    {
        // This uses the same name-based mapping as onError, with TRANSACTION_ERROR when no
        // CoreDeviceError matches.
        CoreDeviceError coredeviceerror = (CoreDeviceError)CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROE, transactionresult.name());
        if(coredeviceerror != null)
            this$0.terminal.sendDeviceError(coredeviceerror);
        else
            this$0.terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean flag)
    {
        this$0.terminal.log("Walker onReturnUpdateCAPKResult ");
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController$TerminalSettingStatus terminalsettingstatus)
    {
        this$0.terminal.log("Walker onReturnUpdateTerminalSettingResult ");
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable hashtable)
    {
        this$0.terminal.log("Walker onReturnViposBatchExchangeApduResult ");
    }

    @Override
    public void onReturnViposExchangeApduResult(String s)
    {
        this$0.terminal.log("Walker onReturnViposExchangeApduResult ");
    }

    @Override
    public void onReversalDataDetected()
    {
        this$0.terminal.log("Walker onReversalDataDetected ");
    }

    @Override
    public void onUsbConnected()
    {
    }

    @Override
    public void onUsbDisconnected()
    {
    }

    @Override
    public void onWaitingForCard(EmvSwipeController$CheckCardMode checkcardmode)
    {
        // The insert-or-swipe prompt is skipped in tap mode.
        if(!checkcardmode.equals(EmvSwipeController$CheckCardMode.TAP))
            this$0.terminal.sendUserMessages(CoreMessage.CARD_INSERT_SWIPE);
    }
}
