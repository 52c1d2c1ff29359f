/*
 * Drives a card reader from an Android app. Public request methods encode commands, and the on...
 * methods turn reader events into listener callbacks. A static block picks maxPacketSize and
 * deviceModeCode from the phone model and fills the table of fraction digits per currency code.
 * Most requests hand off to activeSession while sessionActive is set; otherwise they build a
 * Command and pass it to sendCommand, which routes by connectionMode. Replies come back through
 * handleResponse and dispatchCommand, and callbacks are posted to mainHandler so the listener runs
 * on the main thread. Nearly all state is static, so the mode, the amount fields and the upload
 * cursor are shared across calls and threads.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.command.BBDeviceController;
import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.EmvOptionEnum;
import com.bbpos.command.BBDeviceController.TransactionKind;
import com.bbpos.command.Transaction;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Only getInstance can create it, since the constructor is private, and the one instance is kept
 * in the static field instance. Most fields are static, so their state belongs to the class and is
 * seen by every caller and thread that touches it. This class uses no locking.
 */
public class WisePadController {
	
	protected static final byte[] magicBytes = {(byte) -52, (byte) 109, (byte) 97, (byte) 29};
	protected static byte[] cipherNameMiddle = {(byte) 67, (byte) 66, (byte) 47, (byte) 78, (byte) 111, (byte) 80, (byte) 97};

	/**
	 * Set on the first getInstance call and returned from then on. HeadsetPlugReceiver reaches the
	 * controller through this field to report plug and unplug events, so those events depend on
	 * getInstance having run first.
	 */
	protected static WisePadController instance;
	/**
	 * Target of the callbacks. Most reach it through a post to mainHandler, while
	 * onReceiveDataFromAudio calls it on whatever thread delivered the data. Each later
	 * getInstance call replaces it. The posted lambdas read this static field when they run, so a
	 * callback already queued goes to whichever listener is current at that moment.
	 */
	protected static ReaderListener listener;

	/**
	 * Picked once by the static block as 2000, 4000 or 7350. In this class it is read only there,
	 * to choose deviceModeCode. Upload chunk sizes come from chunkSize instead.
	 */
	private static int maxPacketSize;
	
	/**
	 * While sessionActive is set, public requests are forwarded to this object instead of being
	 * encoded here. disposeConnection and closeActiveDevice set it back to null, and only
	 * closeActiveDevice stops and releases it first.
	 */
	protected static BBDeviceController activeSession;
	/**
	 * Version bytes that startEmv compares with 0338. A value such as 03 40 selects the TLV
	 * payload, while 03 37 selects the two-byte payload.
	 */
	protected static byte[] supportedTags = null;
	/**
	 * Checked at the top of most public request methods, which then forward to activeSession and
	 * skip every local check. onBtV2Disconnected and onDeviceUnplugged clear it.
	 */
	protected static boolean sessionActive = false;
	/**
	 * Used as the first payload byte by getDeviceInfo, checkCard, setAmount's request, startEmv,
	 * the terminal-setting calls and the card-data calls. The static block fixes it for the life
	 * of the process, so all of them send the same value.
	 */
	protected static byte deviceModeCode;

	// number of fraction digits per currency code
	protected static final Hashtable commandLengthTable = new Hashtable();
	
	/**
	 * Stored by the constructor from the first getInstance call. disconnect, disconnectBtV4 and
	 * connectBtV4 query its package manager for the Bluetooth LE feature before touching a
	 * Bluetooth 4 link.
	 */
	static Context appContext;
	/**
	 * Created on the main looper when the class loads, so posts from any thread run on the main
	 * thread in the order they were posted. Callbacks posted one after another keep that order, as
	 * with the listener call and the reset task in onBtV2Disconnected.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Response parser built by the constructor. Request methods call resetLastTag on it before
	 * sending, and sendChunk does the same before each chunk. dispatchCommand compares its last
	 * tag with the incoming command to decide whether the pending message is cleared.
	 */
	static ResponseParser packetQueue;

	/**
	 * Bluetooth link manager built by the constructor. sendCommand gives it messages in both
	 * Bluetooth modes, and handleResponse returns status packets to it through handleAck. The
	 * connect and disconnect methods start and close its links.
	 */
	static BluetoothConnection connectionManager;
	/**
	 * Starts as NONE in the constructor. connectBtV2 and connectBtV4 set it only when it is NONE,
	 * and the disconnect methods and onBtV2Disconnected put it back. ConnectThread also resets it
	 * to NONE through setConnectionMode after a failed connect. Sending, acknowledgement and chunk
	 * sizing all branch on it.
	 */
	private static com.bbpos.bluetooth.ConnectionType connectionMode;
	
	/**
	 * Bytes of the current encrypt request. encryptData fills it, and sendChunk and sendFixedChunk
	 * cut chunks from it by chunkIndex. Both read its length directly, so neither may run before
	 * encryptData has set it.
	 */
	static byte[] pendingData;
	/**
	 * Counts chunks, not bytes, so a chunk starts at chunkIndex times chunkSize. encryptData sets
	 * it to 0 before the first chunk.
	 */
	static int chunkIndex = 0;
	/**
	 * sendFixedChunk reads this value without setting it, so it reuses the size from the last
	 * sendChunk call.
	 */
	static int chunkSize = 240; // the link's, set by sendChunk
	
	/**
	 * sendCommand clears it for full Command objects, and handleResponse clears it again at its
	 * start. handleResponse sets it for statuses 0xF0 and 0xF2, and going_fe sets it for any
	 * packet at all.
	 */
	protected static boolean ackReceived = false;
	protected static boolean pendingAck = false;
	protected static boolean statusFlag = false;
	private static boolean pendingCommandFlag = false;
	/**
	 * Chooses the callback for the shared card-data command. getEmvCardNumber sets it and
	 * getEmvCardData clears it, each only after its send succeeds. A failed send leaves the value
	 * from the previous call.
	 */
	private static boolean emvCardNumberRequested = false;
	private static boolean cardRequestFlag = false;

	/**
	 * Size of the last application list from the device, or -1 before any list has arrived.
	 * selectApplication accepts indexes from 0 to this value minus one. With a list of 3, only 0,
	 * 1 and 2 pass, and before any list every index is out of range.
	 */
	private static int selectableAppCount = -1;
	/**
	 * Set by onRequestSetAmount when the device asks before any amount is stored; setAmount then
	 * sends the amount at once instead of a request command. sendAmountCommand and cancelSetAmount
	 * clear it.
	 */
	private static boolean amountRequested = false;

	/**
	 * Amount text as checked by setAmount, with any comma already turned into a dot; "0" means
	 * nothing is pending. The cashback and currency code below work the same way: setAmount sets
	 * them together and sendAmountCommand reads them together.
	 */
	private static String amountText = "0";
	private static String cashbackText = "0";
	private static String currencyCodeText = "";
	/**
	 * A null type means no amount is stored. Only in that case does onRequestSetAmount ask the app
	 * for one.
	 */
	private static TransactionType transactionTypeValue = null;
	/**
	 * Replaced by every local setAmount call, with null when no characters were given.
	 * resetAmountFields and cancelSetAmount leave it as is.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;

	/**
	 * Only when this is true and characters were given does sendAmountCommand add its trailer of
	 * fraction count and glyphs.
	 */
	protected static boolean extraItemsEnabled = false;

	/* 
	 * Picks the max data packet size and the device mode code from the phone model.
	 */
	static{
		
		// Marks phone models placed in the legacy group. Together with the packet size, this picks
		// deviceModeCode.
		boolean isLegacyDevice = false;
		// Model names are compared ignoring case but must otherwise match in full. A model can
		// also appear in one of the packet-size lists below, and the two answers together decide
		// deviceModeCode.
		if (Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("droid2")
                || Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX")
                || Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("ME722")
                || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("XT800")
                || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("ME600")
                || Build.MODEL.equalsIgnoreCase("HTC T528w") || Build.MODEL.equalsIgnoreCase("milestone")
                || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
                || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("GT-P3110")
                || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("ST25i")
                || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ME525+")
                || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("XT1058")
                || Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID X2")
                || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT620")) {
			isLegacyDevice = true;
		}
		
		// Some phones get smaller maximum packets of 2000 or 4000 instead of 7350. A few are
		// matched by substring, so model variants also match.
		if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902")
                || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906")
                || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("vivo S3")
                || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100")
                || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A366t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A500")
                || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("VS930 4G")
                || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SCH-R680")
                || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("Huawei-M835")
                || Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("LG-LS840")
                || Build.MODEL.equalsIgnoreCase("LG-P999") || Build.MODEL.equalsIgnoreCase("SCH-I200")
                || Build.MODEL.equalsIgnoreCase("SGH-T769") || Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
                || Build.MODEL.equalsIgnoreCase("YUSUN--W 800") || Build.MODEL.equalsIgnoreCase("ZTE-T U830")
                || Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			// For example, a model found both here and in the legacy list ends with deviceModeCode
			// 3, while a model found only here gets 2.
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A360") || Build.MODEL.equalsIgnoreCase("Lenovo A690")
                || Build.MODEL.equalsIgnoreCase("Lenovo A789") || Build.MODEL.equalsIgnoreCase("Lenovo A798T")
                || Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("Lenovo S880")
                || Build.MODEL.equalsIgnoreCase("Nexus One") || Build.MODEL.equalsIgnoreCase("HTC One X")
                || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("TOOKY T1982")
                || Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("Hyundai H6")
                || Build.MODEL.equalsIgnoreCase("HUAWEI T8951") || Build.MODEL.equalsIgnoreCase("R801")
                || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("MI 1SC")
                || Build.MODEL.equalsIgnoreCase("MI-One Plus") || Build.MODEL.equalsIgnoreCase("MI 2")
                || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("LG-LS970")
                || Build.MODEL.equalsIgnoreCase("LG-E975") || Build.MODEL.equalsIgnoreCase("ST25i")
                || Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("K-Touch W619")
                || Build.MODEL.equalsIgnoreCase("U705T") || Build.MODEL.equalsIgnoreCase("HTC One X+")
                || Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("ADR6400L")
                || Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("LG-E739")
                || Build.MODEL.equalsIgnoreCase("LG-MS840") || Build.MODEL.equalsIgnoreCase("7260A")
                || Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("R811")
                || Build.MODEL.equalsIgnoreCase("GT-I9082i") || Build.MODEL.equalsIgnoreCase("R821T")
                || Build.MODEL.equalsIgnoreCase("2013022") || Build.MODEL.equalsIgnoreCase("Lenovo A750")
                || Build.MODEL.equalsIgnoreCase("H30-T00") || Build.MODEL.equalsIgnoreCase("HTC S720t")
                || Build.MODEL.equalsIgnoreCase("GT-I9082") || Build.MODEL.equalsIgnoreCase("S36h")
                || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") || Build.MODEL.equalsIgnoreCase("SM-N9009")
                || Build.MODEL.equalsIgnoreCase("SM-N9005") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			// The substring checks upper-case the model with the English locale before searching.
			// A lower-case name, or a longer name that contains one of these codes, therefore also
			// lands here.
			maxPacketSize = 4000;
		} else {
			// Any model named in neither list gets the largest size.
			maxPacketSize = 7350;
		}
		
		// The device mode code is one of six values, one for each pairing of legacy group and
		// packet size. Every command that carries deviceModeCode depends on this pairing.
		if (isLegacyDevice) {
			// Legacy branch: 2000 gives 3, 4000 gives 1, and the default 7350 gives 0x11.
			if (maxPacketSize == 2000) {
				deviceModeCode = 3;
			} else if (maxPacketSize == 4000) {
				deviceModeCode = 1;
			} else {
				deviceModeCode = 0x11;
			}
		} else {
			// Non-legacy branch: 2000 gives 2, 4000 gives 0, and 7350 gives 0x10, which is what a
			// phone in no list receives.
			if (maxPacketSize == 2000) {
				deviceModeCode = 2;
			} else if (maxPacketSize == 4000) {
				deviceModeCode = 0;
			} else {
				deviceModeCode = 0x10;
			}
		}
		
		// Keys are four-character codes, the form setAmount produces by left-padding, so "0840"
		// matches but "840" would not. Codes here take 0 fraction digits, so setAmount accepts
		// only whole amounts of 1 to 12 digits for them.
		commandLengthTable.put("0108", 0);
		commandLengthTable.put("0152", 0);
		commandLengthTable.put("0174", 0);
		commandLengthTable.put("0218", 0);
		commandLengthTable.put("0262", 0);
		commandLengthTable.put("0324", 0);
		commandLengthTable.put("0352", 0);
		commandLengthTable.put("0392", 0);
		commandLengthTable.put("0410", 0);
		commandLengthTable.put("0548", 0);
		commandLengthTable.put("0600", 0);
		commandLengthTable.put("0646", 0);
		commandLengthTable.put("0704", 0);
		commandLengthTable.put("0800", 0);
		commandLengthTable.put("0940", 0);
		commandLengthTable.put("0950", 0);
		commandLengthTable.put("0952", 0);
		commandLengthTable.put("0953", 0);
		commandLengthTable.put("0974", 0);
		commandLengthTable.put("0990", 0);
		
		// Codes here take 2 fraction digits. setAmount allows up to 10 integer digits and up to 2
		// decimals, and sendAmountCommand pads "5" to "0000000005" followed by "00".
		commandLengthTable.put("0008", 2);
		commandLengthTable.put("0012", 2);
		commandLengthTable.put("0032", 2);
		commandLengthTable.put("0036", 2);
		commandLengthTable.put("0044", 2);
		commandLengthTable.put("0050", 2);
		commandLengthTable.put("0051", 2);
		commandLengthTable.put("0052", 2);
		commandLengthTable.put("0060", 2);
		commandLengthTable.put("0064", 2);
		commandLengthTable.put("0068", 2);
		commandLengthTable.put("0072", 2);
		commandLengthTable.put("0084", 2);
		commandLengthTable.put("0090", 2);
		commandLengthTable.put("0096", 2);
		commandLengthTable.put("0104", 2);
		commandLengthTable.put("0116", 2);
		commandLengthTable.put("0124", 2);
		commandLengthTable.put("0132", 2);
		commandLengthTable.put("0136", 2);
		commandLengthTable.put("0144", 2);
		commandLengthTable.put("0156", 2);
		commandLengthTable.put("0170", 2);
		commandLengthTable.put("0188", 2);
		commandLengthTable.put("0191", 2);
		commandLengthTable.put("0192", 2);
		commandLengthTable.put("0203", 2);
		commandLengthTable.put("0208", 2);
		commandLengthTable.put("0214", 2);
		commandLengthTable.put("0222", 2);
		commandLengthTable.put("0230", 2);
		commandLengthTable.put("0232", 2);
		commandLengthTable.put("0238", 2);
		commandLengthTable.put("0242", 2);
		commandLengthTable.put("0270", 2);
		commandLengthTable.put("0292", 2);
		commandLengthTable.put("0320", 2);
		commandLengthTable.put("0328", 2);
		commandLengthTable.put("0332", 2);
		commandLengthTable.put("0340", 2);
		commandLengthTable.put("0344", 2);
		commandLengthTable.put("0348", 2);
		commandLengthTable.put("0356", 2);
		commandLengthTable.put("0360", 2);
		commandLengthTable.put("0364", 2);
		commandLengthTable.put("0376", 2);
		commandLengthTable.put("0388", 2);
		commandLengthTable.put("0398", 2);
		commandLengthTable.put("0404", 2);
		commandLengthTable.put("0408", 2);
		commandLengthTable.put("0417", 2);
		commandLengthTable.put("0418", 2);
		commandLengthTable.put("0422", 2);
		commandLengthTable.put("0426", 2);
		commandLengthTable.put("0428", 2);
		commandLengthTable.put("0430", 2);
		commandLengthTable.put("0440", 2);
		commandLengthTable.put("0446", 2);
		commandLengthTable.put("0454", 2);
		commandLengthTable.put("0458", 2);
		commandLengthTable.put("0462", 2);
		commandLengthTable.put("0478", 2);
		commandLengthTable.put("0480", 2);
		commandLengthTable.put("0484", 2);
		commandLengthTable.put("0496", 2);
		commandLengthTable.put("0498", 2);
		commandLengthTable.put("0504", 2);
		commandLengthTable.put("0516", 2);
		commandLengthTable.put("0524", 2);
		commandLengthTable.put("0532", 2);
		commandLengthTable.put("0533", 2);
		commandLengthTable.put("0554", 2);
		commandLengthTable.put("0558", 2);
		commandLengthTable.put("0566", 2);
		commandLengthTable.put("0578", 2);
		commandLengthTable.put("0586", 2);
		commandLengthTable.put("0590", 2);
		commandLengthTable.put("0598", 2);
		commandLengthTable.put("0604", 2);
		commandLengthTable.put("0608", 2);
		commandLengthTable.put("0634", 2);
		commandLengthTable.put("0643", 2);
		commandLengthTable.put("0654", 2);
		commandLengthTable.put("0678", 2);
		commandLengthTable.put("0682", 2);
		commandLengthTable.put("0690", 2);
		commandLengthTable.put("0694", 2);
		commandLengthTable.put("0702", 2);
		commandLengthTable.put("0706", 2);
		commandLengthTable.put("0710", 2);
		commandLengthTable.put("0728", 2);
		commandLengthTable.put("0748", 2);
		commandLengthTable.put("0752", 2);
		commandLengthTable.put("0756", 2);
		commandLengthTable.put("0760", 2);
		commandLengthTable.put("0764", 2);
		commandLengthTable.put("0776", 2);
		commandLengthTable.put("0780", 2);
		commandLengthTable.put("0784", 2);
		commandLengthTable.put("0807", 2);
		commandLengthTable.put("0818", 2);
		commandLengthTable.put("0826", 2);
		commandLengthTable.put("0834", 2);
		commandLengthTable.put("0840", 2);
		commandLengthTable.put("0858", 2);
		commandLengthTable.put("0860", 2);
		commandLengthTable.put("0882", 2);
		commandLengthTable.put("0886", 2);
		commandLengthTable.put("0901", 2);
		commandLengthTable.put("0931", 2);
		commandLengthTable.put("0932", 2);
		commandLengthTable.put("0934", 2);
		commandLengthTable.put("0936", 2);
		commandLengthTable.put("0937", 2);
		commandLengthTable.put("0938", 2);
		commandLengthTable.put("0941", 2);
		commandLengthTable.put("0943", 2);
		commandLengthTable.put("0944", 2);
		commandLengthTable.put("0946", 2);
		commandLengthTable.put("0947", 2);
		commandLengthTable.put("0948", 2);
		commandLengthTable.put("0949", 2);
		commandLengthTable.put("0951", 2);
		commandLengthTable.put("0967", 2);
		commandLengthTable.put("0968", 2);
		commandLengthTable.put("0969", 2);
		commandLengthTable.put("0970", 2);
		commandLengthTable.put("0971", 2);
		commandLengthTable.put("0972", 2);
		commandLengthTable.put("0973", 2);
		commandLengthTable.put("0975", 2);
		commandLengthTable.put("0976", 2);
		commandLengthTable.put("0977", 2);
		commandLengthTable.put("0978", 2);
		commandLengthTable.put("0979", 2);
		commandLengthTable.put("0980", 2);
		commandLengthTable.put("0981", 2);
		commandLengthTable.put("0984", 2);
		commandLengthTable.put("0985", 2);
		commandLengthTable.put("0986", 2);
		commandLengthTable.put("0997", 2);
		commandLengthTable.put("0998", 2);
		commandLengthTable.put("0933", 2);
		
		// Codes here take 3 fraction digits, which leaves 9 integer digits. An amount of "1.5" is
		// sent as "000000001" followed by "500".
		commandLengthTable.put("0048", 3);
		commandLengthTable.put("0368", 3);
		commandLengthTable.put("0400", 3);
		commandLengthTable.put("0414", 3);
		commandLengthTable.put("0434", 3);
		commandLengthTable.put("0512", 3);
		commandLengthTable.put("0788", 3);
	}

	// constructor for WisePadController class
	private WisePadController(Context context, ReaderListener readerListener){ 
		// Runs only from getInstance, on its first successful call. It sets the shared statics
		// first, then builds the parser and the link, each of which receives this controller.
		DebugLog.warn("[WisePadController] [WisePadController]");
		
		// Context and listener are stored in static fields, so every instance shares them.
		this.appContext = context;
		this.listener = readerListener;
		DebugLog.setUp();

		// Hands ByteUtil this controller before the parser and link are created.
		ByteUtil.controller = this;

		// Clears the device id, the session key and Command's static copy of the key, so Command
		// holds no key once construction is done.
		initializeGlobalState();

		// The parser and the link each receive this controller as their owner.
		packetQueue = new ResponseParser(this);
		connectionManager = new BluetoothConnection(context, this);

		// Audio is configured once, and the mode starts as NONE until a connect call sets it.
		BBDeviceController.configureAudio(5538, 257);
		connectionMode = com.bbpos.bluetooth.ConnectionType.NONE;
	}
	
	/**
	 * The session is dropped at once. The rest of the teardown runs later on the main thread.
	 */
	protected final void disposeConnection(){
        // Only the reference is dropped here. closeActiveDevice is the method that also stops and
        // releases a session.
        activeSession = null;

		if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2) {
			// Only a Bluetooth 2 link has its running flag cleared; other modes leave the link
			// manager as it is.
			connectionManager.running = false;
		}

		// The lambda reads listener when it runs, so whichever listener is current at that moment
		// receives the call.
		mainHandler.post(() -> listener.disposeConnection());
	}
	
	/**
	 * Stops audio or USB according to the session's mode before releasing it. It does nothing when
	 * there is no session.
	 */
	protected static void closeActiveDevice() {
		if (activeSession == null) {
			return;
		}
		
		// Only AUDIO and USB sessions get a stop call. A session in any other mode goes straight
		// to release.
		if (activeSession.getCurrentMode() == ConnectionType.AUDIO) {
			activeSession.stopAudio();
		} else if (activeSession.getCurrentMode() == ConnectionType.USB) {
			activeSession.stopUsb();
		}
		
		activeSession.release();
		// Cleared after release, so a second call returns at the null check.
		activeSession = null;
	}
	
	/**
	 * Clears the device id and session key, including the copy held by Command.
	 */
	private void initializeGlobalState() {
		// Runs from the constructor and from onBtV2Disconnected. Command's flag and byte copy are
		// cleared along with the strings, so a new link starts with no key.
		deviceId = "";
		sessionKey = "";
		Command.sessionKeySet = false;
		Command.sessionKeyBytes = null;
	}
	
	/**
	 * Emptied by initializeGlobalState at construction and on a Bluetooth 2 disconnect.
	 */
	private String deviceId = "";
	protected final String getDeviceId(){
		return deviceId;
	}
	
	/**
	 * Hex text of the key. setSessionKey fills it and initializeGlobalState empties it.
	 */
	private String sessionKey = "";
	protected final String getSessionKey(){
		return sessionKey;
	}
	
	/**
	 * Stores the hex key both as text and as bytes, and marks it set for Command.
	 */
	protected final void setSessionKey(String aSessionKey){
		sessionKey = aSessionKey;
		Command.sessionKeySet = true;
		Command.sessionKeyBytes = TlvUtils.fromHexString(sessionKey);
	}
	
	/**
	 * Static so that ConnectThread can put the mode back to NONE after a failed connect without
	 * holding a controller.
	 */
	protected static void setConnectionMode(com.bbpos.bluetooth.ConnectionType newConnectionMode) {
		connectionMode = newConnectionMode;
	}
	
	protected static com.bbpos.bluetooth.ConnectionType getConnectionMode() {
		return connectionMode;
	}
	
	/**
	 * In both Bluetooth modes the result comes from the link manager. Most callers turn a false
	 * result into DEVICE_BUSY.
	 */
	protected final boolean sendCommand(CipherBase cipherBase){
    	boolean rv = false;

		// Only full Command objects reset the ack state. Plain DesCipher acks leave it unchanged.
		if(cipherBase instanceof Command){
	    	pendingCommandFlag = false; 
			ackReceived = false;
		}

		if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO) {
			rv = ((AudioCommandSender) null).sendCommand(cipherBase);
			
    	} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2
    			|| connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4) {
    		rv = connectionManager.sendMessage(cipherBase);
    		
    	} else{
    		// With no link, the error is reported here and true is returned, so callers do not add
    		// a second DEVICE_BUSY error.
    		onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
    		rv = true;
    	}
		return rv;
	}

	/**
	 * A DesCipher is not a Command, so sending one leaves ackReceived and pendingCommandFlag
	 * unchanged. The second constructor value is 0 here.
	 */
	protected final void sendSimpleCommand(byte commandCode) {
		DesCipher command = new DesCipher(commandCode, (byte) 0);
		sendCommand(command);
	}

	/**
	 * Same as sendSimpleCommand but with 0xF2, written as -14 because Java bytes are signed.
	 */
	protected final void sendFlaggedCommand(byte commandCode) {
		DesCipher command = new DesCipher(commandCode, (byte) -14);
		sendCommand(command);
	}
	
	/**
	 * Reads the status from getKeyVersion and the command from getMode. In most branches the app
	 * is told first, then the link gets the packet through handleAck, and an acknowledged encrypt
	 * chunk is followed by the next one.
	 */
	protected final void handleResponse(DesCipher desCipher){
		// Cleared first, so after this method only the 0xF0 and 0xF2 branch leaves it set.
		ackReceived = false;

		// Statuses 0xF0 and 0xF2 count as acknowledgements. Over Bluetooth they restart the reader
		// thread to wait for the real response.
		if(desCipher.getKeyVersion() == (byte) 0xf0 || desCipher.getKeyVersion() == (byte) 0xf2){
			ackReceived = true;
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).retryLast();
	    		
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.startReaderThread();
			}
		} else if(desCipher.getKeyVersion() == (byte) 0xf1){
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				if(((AudioCommandSender) null).getLastCommandCode() == desCipher.getMode()){
					if (desCipher.getMode() == (byte)0x7e){
						onReturnCancelCheckCardResult(false);
					} else if(desCipher.getMode() == (byte) 0x5c){
						onReturnDisableInputAmountResult(false);
					} else{
						onError(ErrorCode.CMD_NOT_AVAILABLE, "");
					}

					((AudioCommandSender) null).onResponse(desCipher);
					
				}
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				// A 0xF1 is handled only when its command matches the one the link still has
				// pending. A status for any other command is dropped without a callback.
				if(connectionManager.getPendingCmd() == desCipher.getMode()) {
					if (desCipher.getMode() == (byte) 0x7e) {
						onReturnCancelCheckCardResult(false);
					} else if (desCipher.getMode() == (byte) 0x5c) {
						onReturnDisableInputAmountResult(false);
					} else if (desCipher.getMode() == (byte) 0x50) {
						// For command 0x50, the 0xF1 status is reported as a completed connection
						// in whichever Bluetooth mode is active, with the link's last device.
						if (connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2)
							onBtV2Connected(BluetoothConnection.lastDevice);
						else if (connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4)
							onBtV4Connected(BluetoothConnection.lastDevice);
					} else {
						onError(ErrorCode.CMD_NOT_AVAILABLE, "");
					}

					// The link gets the packet only after the app events are queued, and only for
					// a matching command.
					connectionManager.handleAck(desCipher);
				}
			}
		} else if(desCipher.getKeyVersion() == (byte) 0xf3){
			// 0xF3 is reported as TIMEOUT and then handed to the link like the other statuses.
			onError(ErrorCode.TIMEOUT, "");
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).onResponse(desCipher);
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.handleAck(desCipher);
			}
		} else if(desCipher.getKeyVersion() == (byte) 0xf4){
			// no action for this status
		} else if(desCipher.getKeyVersion() == (byte) 0xf5){
			// 0xF5 still completes a pending cancel or disable as a success and lets an upload go
			// on. It also warns of a low battery.
			if(desCipher.getMode() == (byte) 0x7e){
				onReturnCancelCheckCardResult(true);
			} else if(desCipher.getMode() == (byte) 0x5c){
				onReturnDisableInputAmountResult(true);
			} 
			onBatteryLow(BatteryLevel.LOW);
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).onResponse(desCipher);
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.handleAck(desCipher);
			}
			if(desCipher.getMode() == 0x68){ // the next chunk once the acknowledged one is no longer pending
				sendFixedChunk();
			} 
		} else if(desCipher.getKeyVersion() == (byte) 0xf6){
			// 0xF6 warns of a critically low battery. Unlike 0xF5, it reports no cancel result and
			// sends no further chunk.
			onBatteryLow(BatteryLevel.CRITICALLY_LOW);
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).onResponse(desCipher);
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.handleAck(desCipher);
			}
		} else if(desCipher.getKeyVersion() == (byte) 0xf7){
			// 0xF7 reports DEVICE_BUSY, while 0xF8 and 0xF9 below both report an invalid session.
			// In each case the link then gets the packet.
			onError(ErrorCode.DEVICE_BUSY, "");
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).onResponse(desCipher);
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.handleAck(desCipher);
			}
		} else if(desCipher.getKeyVersion() == (byte) 0xf8){
			onSessionError(SessionError.SessionError_InvalidSession, "");
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).onResponse(desCipher);
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.handleAck(desCipher);
			}
		} else if(desCipher.getKeyVersion() == (byte) 0xf9){
			onSessionError(SessionError.SessionError_InvalidSession, "");

			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).onResponse(desCipher);
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.handleAck(desCipher);
			}
		} else {
			// Any status not listed above counts as success. A cancel or disable request is
			// confirmed, the link gets the packet, and an upload goes on with its next chunk.
			if(desCipher.getMode() == (byte) 0x7e){
				onReturnCancelCheckCardResult(true);
			} else if(desCipher.getMode() == (byte) 0x5c){
				onReturnDisableInputAmountResult(true);
			} 
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).onResponse(desCipher);
			} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2 || connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
				connectionManager.handleAck(desCipher);
			}
			if(desCipher.getMode() == 0x68){ // the next chunk once the acknowledged one is no longer pending
				sendFixedChunk();
			} 
		}
	}
	
	/** Called for every packet the reader sends, good or not: the reader is answering. */
	static void going_fe() {
		ackReceived = true;
	}

	/** The data of the upload in progress, sent in chunks of chunkSize bytes. */
	static byte[] getUploadData() {
		// With no upload pending it returns an empty array, so callers see length 0 rather than
		// null.
		return pendingData == null ? new byte[0] : pendingData;
	}

	protected final void onReturnCheckPinResult(boolean isCorrect) {
		// The boolean is captured when this is posted, while listener is read when the task runs.
		mainHandler.post(() -> listener.onReturnCheckPinResult(isCorrect));
	}

	protected final void onReturnCardEntryMode(CardEntryMode cardEntryMode) {
		mainHandler.post(() -> listener.onRequestCheckCardMode(cardEntryMode));
	}

	protected final void onReceiveDataFromAudio(String data) {
		// Calls the listener directly on the current thread, without mainHandler, so the listener
		// runs this on the calling thread.
		listener.onReceiveDataFromAudio(data);
	}

	/**
	 * Clears the values that setAmount stores but not currencyCharacters. Afterwards
	 * transactionTypeValue is null, so the next onRequestSetAmount asks the app.
	 */
	protected static void resetAmountFields() {
		amountText = "0";
		cashbackText = "0";
		transactionTypeValue = null;
		currencyCodeText = "";
	}

	/**
	 * Builds the amount command from the fields that setAmount stored. The payload is the amount,
	 * the cashback, the currency code, then a type byte.
	 */
	private void sendAmountCommand() {
		// Copies the stored fields into locals. The fields are cleared only at the end, after the
		// command has been handed to sendCommand.
		String amount = amountText;
		String cashbackAmount = cashbackText;
		String currencyCode = currencyCodeText;
		TransactionType transactionType = transactionTypeValue;

		// Falls back to 2 fraction digits when the stored currency code is not in the table.
		// setAmount rejects such codes, so the fallback only matters if the fields are set some
		// other way.
		int len = 2;
		if(commandLengthTable.containsKey(currencyCode)){
			len = (Integer) commandLengthTable.get(currencyCode);
		}

		String aString = "";
		// Splits at the first dot. An amount with no dot gets an empty fraction that is filled
		// with zeros, so "12" and "12.00" encode the same.
		int indexOfDot = amount.indexOf(".");
		if(indexOfDot != -1){
			aString = amount.substring(indexOfDot + 1);
			amount = amount.substring(0, indexOfDot);
		}
		// Left-pads the integer part so that it plus the fraction makes 12 digits. For example,
		// with 2 fraction digits and amount "12.5", the integer "12" becomes "0000000012" and the
		// fraction "5" becomes "50". The result is "000000001250", which hexToBytes packs into 6
		// bytes.
		while(amount.length() < (12 - len)){
			amount = "0"+amount;
		}
		// The fraction is only right-padded, never cut. setAmount's pattern is what keeps it at or
		// under len digits, so the total stays at 12 digits.
		while(aString.length() < len){
			aString = aString + "0";
		}
		amount = amount + aString;
		byte[] amountByteArray = ByteUtil.hexToBytes(amount);

		String cashbackString = "";
		// Cashback goes through the same split and padding with the same fraction count, so a
		// stored "0" becomes twelve zeros.
		indexOfDot = cashbackAmount.indexOf(".");
		if(indexOfDot != -1){
			cashbackString = cashbackAmount.substring(indexOfDot + 1);
			cashbackAmount = cashbackAmount.substring(0, indexOfDot);
		}

		while(cashbackAmount.length() < (12 - len)){
			cashbackAmount = "0"+cashbackAmount;
		}
		while(cashbackString.length() < len){
			cashbackString = cashbackString + "0";
		}
		cashbackAmount = cashbackAmount + cashbackString;
		byte[] cashbackAmountByteArray = ByteUtil.hexToBytes(cashbackAmount);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// setAmount has already left-padded the currency code to 4 digits, so "0840" becomes 2
		// bytes.
		byte[] currencyCodeByteArray = ByteUtil.hexToBytes(currencyCode);
		
		// Each type writes the amount, the cashback and the currency code in that order and
		// differs only in the final type byte. A type not matched here writes nothing, so only a
		// trailer, if any, would be sent.
		if(transactionType == TransactionType.GOODS){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(4);
			
		} else if(transactionType == TransactionType.SERVICES){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(8);
			
		} else if(transactionType == TransactionType.CASHBACK){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(2);
			
		} else if(transactionType == TransactionType.INQUIRY){
			// zero amount and zero cashback amount
			byte[] tempIntArray = new byte[6];
			// Inquiry ignores the stored amounts and writes two 6-byte zero fields, so its payload
			// has the same layout as the other types.
			baos.write(tempIntArray, 0, 6);
			baos.write(tempIntArray, 0, 6);
			
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(6);
			
		} else if(transactionType == TransactionType.TRANSFER){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(0x10);
			
		} else if(transactionType == TransactionType.PAYMENT){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(0x12);
			
		} else if(transactionType == TransactionType.REFUND){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(0x14);

		} else if(transactionType == TransactionType.VOID){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(0x5A);

		} else if(transactionType == TransactionType.REVERSAL){
			baos.write(amountByteArray, 0, amountByteArray.length);
			baos.write(cashbackAmountByteArray, 0, cashbackAmountByteArray.length);
			baos.write(currencyCodeByteArray, 0, currencyCodeByteArray.length);
			baos.write(0x5B);

		}

		// The trailer is the fraction-digit count, the number of currency characters, then each
		// character's glyph bytes in order.
		if(extraItemsEnabled && currencyCharacters != null){
			baos.write((byte) len);
			baos.write((byte)currencyCharacters.length);
			for(int i = 0; i < currencyCharacters.length; i++){
				// Each glyph array comes from CharacterGlyphs, keyed by the character, and is
				// written at its own length.
				byte[] byteArray = (byte[]) CharacterGlyphs.glyphs.get(currencyCharacters[i]);
				baos.write(byteArray, 0, byteArray.length);
			}
		}
		
		// cancelSetAmount also sends command code 4, with the single byte 0xF4 instead of an
		// amount payload.
		Command command = new Command((byte) 4, baos.toByteArray());
		sendCommand(command);

		// Clears the request flag and the stored fields after sending, so a later
		// onRequestSetAmount asks the app again instead of resending old values.
		amountRequested = false;
        resetAmountFields();
	}
	
	/**
	 * Sends the next part of pendingData on a new thread.
	 */
	protected final void sendChunk(){
		// The size is chosen from the current mode on every call, before the offset is worked out,
		// so a mode change between uploads changes the chunk size.
		chunkSize = 240;
		if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
			// Bluetooth 4 connections send smaller chunks of 80 bytes instead of 240.
			chunkSize  = 80;
		}
		int chunkLength = 0;
		// Works out the size of the chunk at chunkIndex. For example, with 500 bytes and chunks of
		// 240, index 2 starts at 480 and only 20 bytes remain.
		if(chunkIndex*chunkSize+chunkSize>pendingData.length){
			chunkLength = pendingData.length-chunkIndex*chunkSize;
		}else{
			chunkLength = chunkSize;
		}
		
		// Once chunkIndex has passed the end of the data, nothing is sent, which ends the chunk
		// sequence.
		if(chunkLength <= 0)
			return;
		
		byte[] chunkData = new byte[chunkLength];
		System.arraycopy(pendingData, chunkIndex*chunkSize, chunkData, 0, chunkLength);

		// Resets the parser's last tag before each chunk so the reply is not taken as part of an
		// earlier multi-part message.
		packetQueue.resetLastTag();
		
		int _chunkSize = chunkSize;
		byte[] _chunkData = chunkData;
		int _chunkLength = chunkLength;
		// The write runs on a new thread, so this returns before the bytes go out. The next chunk
		// is started from handleResponse once the reader acknowledges command 0x68.
		Thread thread = new Thread(new SendBytesTask(this, _chunkData, _chunkLength));
		thread.start();
	}
	
	// the next chunkSize-byte part of pendingData, after the reader acknowledged the last one
	private void sendFixedChunk(){
		// Unlike sendChunk, this keeps the chunkSize from the last sendChunk and does not reset
		// the parser's last tag.
		int chunkLength = 0;
		if(chunkIndex*chunkSize+chunkSize>pendingData.length)
			chunkLength = pendingData.length-chunkIndex*chunkSize;
		else 
			chunkLength = chunkSize;
		
		if(chunkLength <= 0)
			return;
		
		byte[] chunkData = new byte[chunkLength];
		System.arraycopy(pendingData, chunkIndex*chunkSize, chunkData, 0, chunkLength);
		
		int _chunkLength = chunkLength;
		byte[] _chunkData = chunkData;
		Thread thread = new Thread(new SendBytesTask(this, _chunkData, _chunkLength));
		thread.start();
	}
	
    protected static void dispatchCommand(Command command){
		// The pending outgoing message is cleared unless this command continues the same tag with
		// a nonzero length. That keeps multi-part replies tied to the command that asked for them.
		if(packetQueue.getLastTag() != command.getTag() || command.getLength() == 0){
			if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
				((AudioCommandSender) null).clearPending();
	    	} else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2
	    			|| connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4) {
	    		connectionManager.clearPendingMessage();
	    	}
		}
		// The parser gets the command whether or not the pending message was cleared.
		packetQueue.handleMessage(command);
    }

	/**
	 * Compares unsigned bytes in order over data1's length, so 0x03 0x38 is greater than 0x03
	 * 0x37. A null data1 counts as smaller, so a device that never reported supportedTags takes
	 * the older startEmv path. data2 must be at least as long as data1.
	 */
	private static int compareBytes(byte[] data1, byte[] data2){
		if(data1 == null)
			return -1;
		
		// For example, comparing 03 38 with 03 38 runs to the end and returns 0, which startEmv's
		// >= 0 test accepts. Comparing 03 37 with 03 38 returns -1 at the second byte.
		for(int i=0; i<data1.length; i++){
			if((data1[i] & 0xff) > (data2[i] & 0xff)){
				return 1;
			}else if((data1[i] & 0xff) < (data2[i] & 0xff)){
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Logs with DebugLog.warn, then posts. The device is captured now and passed through
	 * unchanged.
	 */
	protected final void onBtV2Connected(BluetoothDevice bluetoothDevice) {
		DebugLog.warn("[WisePadController] [onBTv2Connected] bluetoothDevice : "+bluetoothDevice);
		mainHandler.post(() -> listener.onBtV2Connected(bluetoothDevice));
	}

	protected final void onBtV2Disconnected() {
		DebugLog.warn("[WisePadController] [onBTv2Disconnected]");
		mainHandler.post(() -> listener.onBtV2Disconnected());

		// The disconnect callback is posted before the state is cleared. Amounts, the device id
		// and the session key are then reset, so a new connection starts empty.
		sessionActive = false;
		connectionMode = com.bbpos.bluetooth.ConnectionType.NONE;

		resetAmountFields();
		initializeGlobalState();

		// SessionResetTask is posted after the listener call, so on the main thread it runs
		// second.
		mainHandler.post(new SessionResetTask(this));
	}

	protected final void onBtV4Connected(BluetoothDevice bluetoothDevice) {
		DebugLog.warn("[WisePadController] [onBTv4Connected] bluetoothDevice : "+bluetoothDevice);
		// Bluetooth 4 uses DeferredDeviceCall instead of a lambda. It is still posted to the main
		// thread in order with the other callbacks.
		mainHandler.post(new DeferredDeviceCall(this, bluetoothDevice));
	}

	protected final void onSerialConnected() {
		DebugLog.warn("[WisePadController] [onSerialConnected]");
		mainHandler.post(() -> listener.onSerialConnected());
	}
	
	protected final void onSerialDisconnected() {
		DebugLog.warn("[WisePadController] [onSerialDisconnected]");
		mainHandler.post(() -> listener.onSerialDisconnected());
	}
	
	protected final void onUsbConnected() {
		DebugLog.warn("[WisePadController] [onUsbConnected]");
		mainHandler.post(() -> listener.onUsbConnected());
	}
	
	protected final void onUsbDisconnected() {
		DebugLog.warn("[WisePadController] [onUsbDisconnected]");
		mainHandler.post(() -> listener.onUsbDisconnected());
		// USB cleanup is queued after the listener call, so it runs second.
		mainHandler.post(new UsbCleanupTask(this));
	}
	
	protected final void onReturnCheckCardResult(CardReadResult cardStatus) {
		DebugLog.warn("[WisePadController] [onReturnCheckCardResult] cardStatus : "+cardStatus);
		// Delegates with a null decode table, so the app gets the same callback either way.
		onReturnCheckCardResultData(cardStatus, null);
	}
	
	protected final void onReturnCheckCardResultData(CardReadResult cardStatus, Hashtable decodeData) {
		DebugLog.warn("[WisePadController] [onReturnCheckCardResult] cardStatus : "+cardStatus);
		DebugLog.warn("[WisePadController] [onReturnCheckCardResult] decodeData : "+decodeData);
		// The decode table is passed as given. It is null when the call comes through
		// onReturnCheckCardResult.
		mainHandler.post(() -> listener.onReturnCheckCardResultData(cardStatus, decodeData));
	}
	
	/**
	 * handleResponse calls this for command 0x7E. It passes false on a matching 0xF1 and true on
	 * 0xF5 or any unlisted status.
	 */
	protected final void onReturnCancelCheckCardResult(boolean isSuccess) {
		DebugLog.warn("[WisePadController] [onReturnCancelCheckCardResult] isSuccess : "+isSuccess);
		mainHandler.post(new NotifyBooleanTask(this, isSuccess));
	}
	
	protected final void onReturnStartEmvResult(SimpleResult startEmvResultStatus) {
		DebugLog.warn("[WisePadController] [onReturnStartEmvResult] result : "+startEmvResultStatus);
		// Passes an empty ksn, so both forms end in the same posted task.
		onReturnStartEmvResultKsn(startEmvResultStatus, "");
	}
	
	protected final void onReturnStartEmvResultKsn(SimpleResult startEmvResultStatus, String ksn) {
		DebugLog.warn("[WisePadController] [onReturnStartEmvResult] result : "+startEmvResultStatus+", ksn : "+ksn);
		mainHandler.post(new ParamStringTask(this, startEmvResultStatus, ksn));
	}

	protected final void onReturnDeviceInfo(Hashtable deviceInfoDataTable) {
		DebugLog.warn("[WisePadController] [onReturnDeviceInfo] deviceInfoTable : "+deviceInfoDataTable);
		mainHandler.post(new HashtableTask(this, deviceInfoDataTable));
    }
	
	protected final void onReturnEmvTransactionLog(String[] tlvLogs) {
		DebugLog.warn("[WisePadController] [onReturnEmvTransactionLog] transactionLogs : "+tlvLogs);
		mainHandler.post(new StringArrayTask(this, tlvLogs));
	}
	
	protected final void onReturnEmvLoadLog(String[] tlvLoadLogs) {
		DebugLog.warn("[WisePadController] [onReturnEmvLoadLog] loadLogs : "+tlvLoadLogs);
		mainHandler.post(new StringArrayUpdateTask(this, tlvLoadLogs));
	}
	
	protected final void onReturnTransactionResult(TransactionResult transactionResult, Hashtable decodeData){
		DebugLog.warn("[WisePadController] [onReturnTransactionResult] transResult : "+transactionResult+", data : "+decodeData);
		mainHandler.post(new ResultCallbackTask(this, transactionResult, decodeData));
	}

	protected final void onReturnBatchData(String batchData) {
		DebugLog.warn("[WisePadController] [onReturnBatchData] tlvTable : "+batchData);
		mainHandler.post(new StringTask(this, batchData));
	}
	
	protected final void onReturnReversalData(String rd){
		DebugLog.warn("[WisePadController] [onReturnReversalData] tlvTable : "+rd);
		mainHandler.post(new SendStringTask(this, rd));
	}
	
	protected final void onReturnAmountConfirmResult(boolean isSuccess) {
		DebugLog.warn("[WisePadController] [onReturnAmountConfirmResult] isConfirmed : "+isSuccess);
		mainHandler.post(new DelayedBooleanTask(this, isSuccess));
	}
	
	protected final void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable data) {
		DebugLog.warn("[WisePadController] [onReturnPinEntryResult] pinEntryResult : "+pinEntryResult+", data : "+data);
		mainHandler.post(new EventHashtableTask(this, pinEntryResult, data));
	}
	
	protected final void onReturnPhoneNumber(AmountEntryResult phoneEntryResult, String phoneNumber) {
		DebugLog.warn("[WisePadController] [onReturnPhoneNumber] phoneEntryResult : "+phoneEntryResult+", phoneNumber : "+phoneNumber);
		mainHandler.post(new KeyStringTask(this, phoneEntryResult, phoneNumber));
	}
	
	protected final void onReturnEmvCardBalance(boolean isSuccess, String cardBalance) {
		DebugLog.warn("[WisePadController] [onReturnEmvCardBalance] isSuccess : "+isSuccess+",  tlv : "+cardBalance);
		mainHandler.post(new BooleanStringTask(this, isSuccess, cardBalance));
	}
	
	protected final void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
		DebugLog.warn("[WisePadController] [onReturnEmvCardDataResult] isSuccess : "+isSuccess+", tlv : "+cardData);
		// Routes the reply by which of the two requests sent the shared command.
		if (!emvCardNumberRequested) {
			mainHandler.post(() -> listener.onReturnEmvCardDataResult(isSuccess, cardData));
		} else {
			mainHandler.post(new EmvCardDataAltTask(this, isSuccess, cardData));
		}
	}
	
	protected final void onReturnEmvCardNumber(String cardData) {
		DebugLog.warn("[WisePadController] [onReturnEmvCardNumber] cardNumber : "+cardData);
		mainHandler.post(() -> listener.onReturnEmvCardNumber(cardData));
	}
	
	protected final void onReturnCapkList(List capkList) {
		DebugLog.warn("[WisePadController] [onReturnCAPKList] capkList : "+capkList);
		mainHandler.post(() -> listener.onReturnCapkList(capkList));
    }
	
	protected final void onReturnCapkDetail(TransactionParams transParams){
		DebugLog.warn("[WisePadController] [onReturnCAPKDetail] capk : "+transParams);
		mainHandler.post(() -> listener.onReturnCapkDetail(transParams));
	}
	
	protected final void onReturnCapkLocation(String capk){
		DebugLog.warn("[WisePadController] [onReturnCAPKLocation] location : "+capk);
		mainHandler.post(() -> listener.onReturnCapkLocation(capk));
	}
	
	protected final void onReturnUpdateCapkResult(boolean isSuccess){
		DebugLog.warn("[WisePadController] [onReturnUpdateCAPKResult] isSuccess : "+isSuccess);
		mainHandler.post(() -> listener.onReturnUpdateCapkResult(isSuccess));
		
	}
	
	protected final void onReturnEmvReportList(Hashtable reportListDataTable){
		DebugLog.warn("[WisePadController] [onReturnEmvReportList] data : "+reportListDataTable);
		mainHandler.post(() -> listener.onReturnEmvReportList(reportListDataTable));
	}
	
	protected final void onReturnEmvReport(String emvReport) {
		DebugLog.warn("[WisePadController] [onReturnEmvReport] tlv : "+emvReport);
		mainHandler.post(() -> listener.onReturnEmvReport(emvReport));
	}
	
	protected final void onReturnMagStripeCardNumber(CardReadResult checkCardResult, String cardnumber) {
		DebugLog.warn("[WisePadController] [onReturnMagStripeCardNumber] checkCardResult : "+checkCardResult+", cardNumber : "+cardnumber);
		mainHandler.post(() -> listener.onReturnMagStripeCardNumber(checkCardResult, cardnumber));
	}
	
	/**
	 * Public, unlike the other callbacks, so code outside the package can also call it.
	 */
	public final void onReturnEncryptPinResult(Hashtable pinEntryResultDataTable) {
		DebugLog.warn("[WisePadController] [onReturnEncryptPinResult] data : "+pinEntryResultDataTable);
		mainHandler.post(() -> listener.onReturnEncryptPinResult(pinEntryResultDataTable));
	}
	
	protected final void onReturnEncryptDataResult(boolean isSuccess, Hashtable encryptDataResultDataTable) {
		DebugLog.warn("[WisePadController] [onReturnEncryptDataResult] isSuccess : "+isSuccess+", data : "+encryptDataResultDataTable);
		mainHandler.post(() -> listener.onReturnEncryptDataResult(isSuccess, encryptDataResultDataTable));
	}
	
	protected final void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable result){
		DebugLog.warn("[WisePadController] [onReturnInjectSessionKeyResult] isSuccess : "+isSuccess+", data : "+result);
		mainHandler.post(() -> listener.onReturnInjectSessionKeyResult(isSuccess, result));
	}
	
	protected final void onReturnViposBatchApduResult(Hashtable exchangeViposBatchDataTable) {
		DebugLog.warn("[WisePadController] [onReturnViposBatchExchangeApduResult] data : "+exchangeViposBatchDataTable);
		mainHandler.post(() -> listener.onReturnViposBatchApduResult(exchangeViposBatchDataTable));
	}
	
	protected final void onReturnViposExchangeApduResult(String apdu) {
		DebugLog.warn("[WisePadController] [onReturnViposExchangeApduResult] apdu : "+apdu);
		mainHandler.post(() -> listener.onReturnViposExchangeApduResult(apdu));
	}

	protected final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String ATR, int ATRlength) {
		DebugLog.warn("[WisePadController] [onReturnPowerOnIccResult] isSuccess : "+isSuccess+", ksn : "+ksn+", atr : "+ATR+", atrLength : "+ATRlength);
		mainHandler.post(() -> listener.onReturnPowerOnIccResult(isSuccess, ksn, ATR, ATRlength));
	}
	
	protected final void onReturnPowerOffIccResult(boolean isSuccess) {   
		DebugLog.warn("[WisePadController] [onReturnPowerOffIccResult] isSuccess : "+isSuccess);
		mainHandler.post(() -> listener.onReturnPowerOffIccResult(isSuccess));
	}
	
	protected final void onReturnApduResult(boolean isSuccess, String ksn, int ATRlength) {
		DebugLog.warn("[WisePadController] [onReturnApduResult] isSuccess : "+isSuccess+", apdu : "+ksn+", apduLength : "+ATRlength);
		mainHandler.post(() -> listener.onReturnApduResult(isSuccess, ksn, ATRlength));
	}
	
	protected final void onReturnPrintResult(PrintResult printResult) {
		DebugLog.warn("[WisePadController] [onReturnPrintResult] printResult : "+printResult);
		mainHandler.post(() -> listener.onReturnPrintResult(printResult));
	}
	
	protected final void onReturnAmount(Hashtable amountResultDataTable) {  
		DebugLog.warn("[WisePadController] [onReturnAmount] data : "+amountResultDataTable);
		mainHandler.post(() -> listener.onReturnAmount(amountResultDataTable));
	}
	
	protected final void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable data){
		DebugLog.warn("[WisePadController] [onReturnUpdateGprsSettingsResult] isSuccess : "+isSuccess+", data : "+data);
		mainHandler.post(() -> listener.onReturnUpdateGprsSettingsResult(isSuccess, data));
	}
	
	protected final void onReturnUpdateTerminalSettingResult(TlvResult terminalSettingStatus){
		DebugLog.warn("[WisePadController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : "+terminalSettingStatus);
		mainHandler.post(() -> listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus));
	}
	
	protected final void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable wifiSettingResultDataTable){
		DebugLog.warn("[WisePadController] [onReturnUpdateWiFiSettingsResult] isSuccess : "+isSuccess+", data : "+wifiSettingResultDataTable);
		mainHandler.post(() -> listener.onReturnUpdateWiFiSettingsResult(isSuccess, wifiSettingResultDataTable));
	}
	
	protected final void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable data){
		DebugLog.warn("[WisePadController] [onReturnReadGprsSettingsResult] isSuccess : "+isSuccess+", data : "+data);
		mainHandler.post(() -> listener.onReturnReadGprsSettingsResult(isSuccess, data));
	}
	
	protected final void onReturnReadTerminalSettingResult(TlvResult terminalSettingStatus, String terminalSettingData){
		DebugLog.warn("[WisePadController] [onReturnReadTerminalSettingResult] terminalSettingStatus : "+terminalSettingStatus+", value : "+terminalSettingData);
		mainHandler.post(() -> listener.onReturnReadTerminalSettingResult(terminalSettingStatus, terminalSettingData));
	}
	
	protected final void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable data){
		DebugLog.warn("[WisePadController] [onReturnReadWiFiSettingsResult] isSuccess : "+isSuccess+", data : "+data);
		mainHandler.post(() -> listener.onReturnReadWiFiSettingsResult(isSuccess, data));
	}
	
	protected final void onReturnEnableInputAmountResult(boolean isSuccess) {
		DebugLog.warn("[WisePadController] [onReturnEnableInputAmountResult] isSuccess : "+isSuccess);
		mainHandler.post(() -> listener.onReturnEnableInputAmountResult(isSuccess));
	}
	
	/**
	 * handleResponse calls this for command 0x5C. It passes false on a matching 0xF1 and true on
	 * 0xF5 or any unlisted status.
	 */
	protected final void onReturnDisableInputAmountResult(boolean isSuccess) {
		DebugLog.warn("[WisePadController] [onReturnDisableInputAmountResult] isSuccess : "+isSuccess);
		mainHandler.post(() -> listener.onReturnDisableInputAmountResult(isSuccess));
	}
	
	protected final void onPrintDataCancelled() {
		DebugLog.warn("[WisePadController] [onPrintDataCancelled]");
		mainHandler.post(() -> listener.onPrintDataCancelled());
	}
	
	protected final void onPrintDataEnd() {
		DebugLog.warn("[WisePadController] [onPrintDataEnd]");
		mainHandler.post(() -> listener.onPrintDataEnd());
	}
	
	protected final void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data){
		DebugLog.warn("[WisePadController] [onReturnKeyExchangeResult] isSuccess : "+isSuccess+", data : "+data);
		mainHandler.post(() -> listener.onReturnKeyExchangeResult(isSuccess, data));
	}

	protected final void onRequestPanConfirm(){
		DebugLog.warn("[WisePadController] [onRequestPanConfirm]");
		mainHandler.post(() -> listener.onRequestPanConfirm());
	}

	protected final void onReturnPanConfirmResult(boolean isSuccess){
		DebugLog.warn("[WisePadController] [onReturnPanConfirmResult]");
		mainHandler.post(() -> listener.onReturnPanConfirmResult(isSuccess));
	}

	protected final void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable data){
		DebugLog.warn("[WisePadController] [onReturnInjectMasterKeyResult] isSuccess : "+isSuccess+", data : "+data);
		mainHandler.post(() -> listener.onReturnInjectMasterKeyResult(isSuccess, data));
	}

	protected final void onReturnDisableInjectMasterKey(boolean isSuccess){
		DebugLog.warn("[WisePadController] [onReturnDisableInjectMasterKey] isSuccess : "+isSuccess);
		mainHandler.post(() -> listener.onReturnDisableInjectMasterKey(isSuccess));
	}
	
	protected final void onRequestSetAmount() {
		DebugLog.warn("[WisePadController] [onRequestSetAmount]");
		// With no transaction type stored, the app is asked for the amount and the flag is set.
		// Otherwise the values stored earlier by setAmount are sent at once.
		if (transactionTypeValue == null) {
			amountRequested = true;
		    mainHandler.post(() -> listener.onRequestSetAmount());
		} else {
			// Sends the values that setAmount stored earlier; sendAmountCommand then clears them
			// and the request flag.
			sendAmountCommand();
		}
	}
	
	protected final void onRequestSelectApplication(ArrayList appList) {
		DebugLog.warn("[WisePadController] [onRequestSelectApplication] appList : "+appList);
		// Keeps the list size so that selectApplication can bound-check the index.
		selectableAppCount = appList.size();
	    mainHandler.post(() -> listener.onRequestSelectApplication(appList));
	}
	
	protected final void onRequestPinEntry(InputMethod pinEntrySource) {
		DebugLog.warn("[WisePadController] [onRequestPinEntry] pinEntrySource : "+pinEntrySource);
		mainHandler.post(() -> listener.onRequestPinEntry(pinEntrySource));
	}
	
	protected final void onRequestCheckServerConnectivity() {
		DebugLog.warn("[WisePadController] [onRequestCheckServerConnectivity]");
		mainHandler.post(() -> listener.onRequestCheckServerConnectivity());
	}
	
	protected final void onRequestOnlineProcess(String tlv) {
		DebugLog.warn("[WisePadController] [onRequestOnlineProcess] tlv : "+tlv);
		mainHandler.post(() -> listener.onRequestOnlineProcess(tlv));
	}
	
	protected final void onRequestTerminalTime() {
		DebugLog.warn("[WisePadController] [onRequestTerminalTime]");
		mainHandler.post(() -> listener.onRequestTerminalTime());
	}
	
	protected final void onRequestDisplayText(DisplayMessage displayMessage) {
		DebugLog.warn("[WisePadController] [onRequestDisplayText] displayText : "+displayMessage);
		mainHandler.post(() -> listener.onRequestDisplayText(displayMessage));
	}
	
	protected final void onRequestDisplayAsterisk(int asteriskNum) {
		DebugLog.warn("[WisePadController] [onRequestDisplayAsterisk] numofAsterisk : "+asteriskNum);
		mainHandler.post(() -> listener.onRequestDisplayAsterisk(asteriskNum));
	}
	
	protected final void onRequestClearDisplay() {
		DebugLog.warn("[WisePadController] [onRequestClearDisplay]");
		mainHandler.post(() -> listener.onRequestClearDisplay());
	}
	
	protected final void onRequestReferProcess(String pan) {
		DebugLog.warn("[WisePadController] [onRequestReferProcess] pan : "+pan);
		mainHandler.post(() -> listener.onRequestReferProcess(pan));
	}
	
	protected final void onRequestAdviceProcess(String tlv){
		DebugLog.warn("[WisePadController] [onRequestAdviceProcess] resultTable : "+tlv);
		mainHandler.post(() -> listener.onRequestAdviceProcess(tlv));
	}
	
	protected final void onRequestFinalConfirm() {
		DebugLog.warn("[WisePadController] [onRequestFinalConfirm]");
		mainHandler.post(() -> listener.onRequestFinalConfirm());
	}
	
	protected final void onRequestVerifyId(String verifyIdData) {
		DebugLog.warn("[WisePadController] [onRequestVerifyID] tlv : "+verifyIdData);
		mainHandler.post(() -> listener.onRequestVerifyId(verifyIdData));
	}
	
	protected final void onWaitingForCard(CardEntryMode cardEntryMode){
		DebugLog.warn("[WisePadController] [onWaitingForCard] checkCardMode : "+cardEntryMode);
		mainHandler.post(() -> listener.onWaitingForCard(cardEntryMode));
	}
	
	protected final void onWaitingReprintOrPrintNext(){
		DebugLog.warn("[WisePadController] [onWaitingReprintOrPrintNext]");
		mainHandler.post(() -> listener.onWaitingReprintOrPrintNext());
	}
	
	protected final void onRequestPrintData(int index, boolean isReversal){
		DebugLog.warn("[WisePadController] [onRequestPrintData] index : "+index+", isReprint : "+isReversal);
		mainHandler.post(new DeferredIntBoolCall(this, index, isReversal));
	}
	
	/**
	 * handleResponse calls this with LOW for status 0xF5 and with CRITICALLY_LOW for 0xF6.
	 */
	protected final void onBatteryLow(BatteryLevel batteryStatus){
		DebugLog.warn("[WisePadController] [onBatteryLow] batteryStatus : "+batteryStatus);
		mainHandler.post(new DeferredStateCall(this, batteryStatus));
	}
	
	/**
	 * Private. The request methods call it when the mode is AUDIO and
	 * HeadsetPlugReceiver.isHeadsetPlugged returns false.
	 */
	private void onAudioDeviceNotFound() {
		DebugLog.warn("[WisePadController] [onAudioDeviceNotFound]");
		mainHandler.post(new DeferredNoArgCall(this));
	}
	
	protected final void onDevicePlugged() {
		DebugLog.warn("[WisePadController] [onDevicePlugged]");
		mainHandler.post(() -> listener.onDevicePlugged());
	}
	
	protected final void onDeviceUnplugged() {
		DebugLog.warn("[WisePadController] [onDeviceUnplugged]");
		// Marks the session inactive before the app hears of the unplug.
		sessionActive = false;
		((AudioCommandSender) null).clearPending();
		mainHandler.post(() -> listener.onDeviceUnplugged());
	}
	
	protected final void onSessionInitialized() {
		DebugLog.warn("[WisePadController] [onSessionInitialized]");
		mainHandler.post(() -> listener.onSessionInitialized());
	}
	
	protected final void onSessionError(SessionError sessionError, String errorMessage) {
		DebugLog.warn("[WisePadController] [onSessionError] sessionError : "+sessionError+", errorMessage : "+errorMessage);

		// Some session errors post a specific task first. The general session error callback is
		// always posted after it.
		if (sessionError == SessionError.SessionError_SessionNotInitialized) {
			mainHandler.post(new OtaSessionErrorTask(this));
		} else if (sessionError == SessionError.SessionError_FirmwareNotSupported) {
			mainHandler.post(new OtaFirmwareErrorTask(this));
		} else if (sessionError == SessionError.SessionError_InvalidSession) {
			mainHandler.post(new OtaInvalidSessionTask(this));
		} else if (sessionError == SessionError.SessionError_InvalidVendorToken) {
			// The vendor-token post is wrapped so that a throw while posting is caught and the
			// general callback below still goes out.
			try {
				mainHandler.post(new OtaInvalidVendorTokenTask(this));
			} catch (Throwable t1) {
			}
		}

		mainHandler.post(new DeferredRequestCall(this, sessionError, errorMessage));
	}
	
	/**
	 * Several codes post a specific task. The general error callback is always posted last.
	 */
	protected final void onError(ErrorCode errorState, String errorMessage) {
		DebugLog.warn("[WisePadController] [onError] errorState : "+errorState+", errorMessage"+errorMessage);
		// The checks are separate, but one code can equal only one constant, so at most one
		// specific task is queued before the general callback.
		if (errorState == ErrorCode.COMM_ERROR) {
			mainHandler.post(new OtaCommErrorTask(this));
		}
		if (errorState == ErrorCode.CRC_ERROR) {
			mainHandler.post(new OtaCrcErrorTask(this));
		}
		if (errorState == ErrorCode.DEVICE_BUSY) {
			mainHandler.post(new OtaDeviceBusyTask(this));
		}
		if (errorState == ErrorCode.INPUT_INVALID) {
			mainHandler.post(new InputInvalidTask(this));
		}
		if (errorState == ErrorCode.UNKNOWN) {
			mainHandler.post(new UnknownErrorTask(this));
		}
		if (errorState == ErrorCode.CMD_NOT_AVAILABLE) {
			mainHandler.post(new CmdNotAvailableTask(this));
		}
		if (errorState == ErrorCode.TIMEOUT) {
			mainHandler.post(new TimeoutTask(this));
		}
		mainHandler.post(() -> listener.onError(errorState, errorMessage));
	}

	protected static void doNothing() {
	}
	
	/**
	 * The first call creates the controller and needs a context. Later calls only replace the
	 * listener and ignore the context.
	 */
	public static WisePadController getInstance(Context context, ReaderListener readerListener) {
		DebugLog.warn("[WisePadController] [getInstance] context : "+context+", listener : "+readerListener);
		if (readerListener == null)
			throw new IllegalArgumentException("WisePadControllerListener cannot be null");
			
		// A null listener is refused even when an instance already exists.
		if (instance == null) {
			if (context == null)
				throw new IllegalArgumentException("Context cannot be null");
			instance = new WisePadController(context, readerListener);
		} else {
			// A later context is ignored, and appContext keeps the one from the first call.
			listener = readerListener;
		}
		
		return instance;
	}
	
	/**
	 * While a session is active, this only stops the session's scan.
	 */
	public final void getDeviceInfo() {
		DebugLog.warn("[WisePadController] [getDeviceInfo]");

		if(sessionActive){
			activeSession.stopScan();
			return;
		}
		
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		packetQueue.resetLastTag();
		cardRequestFlag = false;
		
		// Resets the parser's last tag and sends only the device mode code.
		Command command = new Command((byte) 8, new byte[] {deviceModeCode});
		sendCommand(command);
	}
	
	/**
	 * Returns false only for input refused here or by the session. It returns true when the amount
	 * is stored and then sent or requested, when the send failed and DEVICE_BUSY was reported, and
	 * when the mode is AUDIO and no headset is plugged in.
	 */
	public final boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] characterArray) {
		DebugLog.warn("[WisePadController] [setAmount] amount : "+amount+", cashbackAmount : "+cashbackAmount+", currencyCode : "+currencyCode+", transactionType : "+transactionType+", currencyCharacters : "+characterArray);

		// While a session is active, the call goes to activeSession and none of the local checks
		// below run.
		if(sessionActive){
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);
			// A transaction type with no session equivalent converts to null and is refused before
			// the session is called.
			TransactionKind kind = TlvUtils.convertTransactionType(transactionType);
			if (kind == null) {
				onError(ErrorCode.INPUT_INVALID, "");
				return false;
			}
			data.put("transactionType", kind);
			if (characterArray != null)
				data.put("currencyCharacters", TlvUtils.convertCurrencyCodes(characterArray));
			return activeSession.startTransactionWithResult(data);
		}

		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return true;
		}
		
		// A null or empty amount becomes "0". That fails the positive-amount check for goods-like
		// types later but passes for INQUIRY, VOID and REVERSAL.
		if(amount == null || amount.equals("")){
			amount = "0";
		}
		if(cashbackAmount == null || cashbackAmount.equals("")){
			cashbackAmount = "0";
		}
		
		// A comma decimal separator is turned into a dot before the pattern check. "12,50" is then
		// accepted as "12.50".
		amount = amount.replaceAll(",", ".");
		cashbackAmount = cashbackAmount.replaceAll(",", ".");
		
		// Left-pads the code to 4 characters to match the table keys, so "840" becomes "0840". A
		// code longer than 4 characters fails the 2-byte check below.
		while(currencyCode.length() < 4){
			currencyCode = ("0")+currencyCode;
		}

		try{
			byte[] currencyCodeByteArray = ByteUtil.hexToBytes(currencyCode);

			// The currency code must be exactly 2 bytes, which is 4 hex digits. Anything else, or
			// non-hex text that makes hexToBytes throw, is reported as INPUT_INVALID.
			if(currencyCodeByteArray.length != 2){
				onError(ErrorCode.INPUT_INVALID, "");
				return false;
			}
			
		}catch(Exception e){
			onError(ErrorCode.INPUT_INVALID, "");
			return false;
		}

		if(transactionType == null){
			onError(ErrorCode.INPUT_INVALID, "");
			return false;
		}
	
		// A well-formed 4-digit hex code that is not a key in commandLengthTable is still refused
		// here.
		if(!commandLengthTable.containsKey(currencyCode)){
			onError(ErrorCode.INPUT_INVALID, "");
			return false;
		}

		int numOfFraction = (Integer) commandLengthTable.get(currencyCode);
		
		// When currency characters are given, there must be 1 to 3 of them. An empty array is
		// rejected, while null means none are sent.
		if(characterArray != null && (characterArray.length <= 0 || characterArray.length > 3)){
			onError(ErrorCode.INPUT_INVALID, "");
			return false;
		}
		
		String amountMatchString = "\\d{1,12}";
		if(numOfFraction > 0){
			// Shrinks the integer part by the fraction width so the padded total never exceeds 12
			// digits. With 2 fraction digits this gives \d{1,10}(\.\d{1,2})?, with 3 it gives
			// \d{1,9}(\.\d{1,3})?, and with 0 no decimal point is accepted.
			amountMatchString = "\\d{1,"+(12-numOfFraction)+"}(\\.\\d{1,"+numOfFraction+"})?";
		}
		
		// For example, with 2 fraction digits "12.5" and "12" match, while "12.345", "-1" and
		// "1e3" fail with INPUT_INVALID_FORMAT.
		if(!Pattern.matches(amountMatchString, amount)){
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return false;
		}
		
		// The pattern has already limited the text to digits with at most one dot, so parseDouble
		// receives a plain decimal number.
		double amountValue = Double.parseDouble(amount);
		
		// Cashback has the same digit limits as the amount.
		if(!Pattern.matches(amountMatchString, cashbackAmount)){
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return false;
		}
		
		double cashbackAmountValue = Double.parseDouble(cashbackAmount);

		// These types need a positive amount and refuse any cashback. CASHBACK needs a positive
		// cashback amount. INQUIRY, VOID and REVERSAL skip both checks.
		if((transactionType == TransactionType.GOODS
				|| transactionType == TransactionType.SERVICES
				|| transactionType == TransactionType.TRANSFER
				|| transactionType == TransactionType.PAYMENT
				|| transactionType == TransactionType.REFUND)){
			// For example, GOODS with amount "0" fails with INPUT_INVALID. GOODS with amount
			// "10.00" and cashback "1.00" fails with CASHBACK_NOT_SUPPORTED.
			if(amountValue <= 0){
				onError(ErrorCode.INPUT_INVALID, "");
				return false;
			}else if(cashbackAmountValue > 0){
				onError(ErrorCode.CASHBACK_NOT_SUPPORTED, "");
				return false;
			}
		}else if(transactionType == TransactionType.CASHBACK){
			if(cashbackAmountValue <= 0){
				onError(ErrorCode.INPUT_INVALID, "");
				return false;
			}
		}

		// Zero values are stored as "0", so "0.00" is later padded like an empty amount rather
		// than carrying its fraction digits.
		amountText = (amountValue == 0 ? "0" : amount);
		cashbackText = (cashbackAmountValue == 0 ? "0" : cashbackAmount);
		currencyCodeText = currencyCode;
		transactionTypeValue = transactionType;
		currencyCharacters = characterArray;
		
		// If the device already asked for the amount, the amount command is sent now. Otherwise a
		// request command starts the flow and the amount goes out from onRequestSetAmount.
		if (amountRequested) {
			// sendAmountCommand clears amountRequested and the stored fields once the command is
			// sent.
			sendAmountCommand();
		} else {
			packetQueue.resetLastTag();
			
			boolean result = sendCommand(new Command((byte) 124, new byte[] {deviceModeCode}));
			// A false return from sendCommand is reported as DEVICE_BUSY. An uninitialized link
			// returns true because it has already reported its own error.
			if (result == false){
				onError(ErrorCode.DEVICE_BUSY, "");
			}
		}
		
		return true;
	}

	public final void cancelSetAmount() {
		DebugLog.warn("[WisePadController] [cancelSetAmount]");
		
		if(sessionActive){
			// With a session active, the call goes to activeSession.startFirmwareUpdate and
			// nothing below runs.
			activeSession.startFirmwareUpdate();
			return;
		}
		
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		// Clearing the flag and the stored type means a later onRequestSetAmount asks the app
		// again instead of sending old values.
		amountRequested = false;

		amountText = "0";
		cashbackText = "0";
		currencyCodeText = "";
		transactionTypeValue = null;

		// A 0xF4 payload tells the device the amount entry is cancelled, after the stored amount
		// fields are cleared.
		boolean result = sendCommand(new Command((byte) 4, new byte[] {(byte) 0xF4} ));
		if (result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void checkCard() {
		DebugLog.warn("[WisePadController] [checkCard]");
		
		if(sessionActive){
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			// The session path always asks for swipe or insert, while the local path sends only
			// deviceModeCode.
			data.put("checkCardMode", CardInputMode.SWIPE_OR_INSERT);
			activeSession.checkCard(data);

			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}

		packetQueue.resetLastTag();
		boolean result = sendCommand(new Command((byte) 122, new byte[] {deviceModeCode}));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		} 
	}
	
	public final void cancelCheckCard() {
		DebugLog.warn("[WisePadController] [cancelCheckCard]");
		
		if(sessionActive){
			activeSession.abortTransaction();
			return;
			
		}
		
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		packetQueue.resetLastTag();
		// Command 126 is 0x7E, the mode that handleResponse matches to report
		// onReturnCancelCheckCardResult. It carries no payload.
		boolean result = sendCommand(new Command((byte) 126, null));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		} 
	}
	
	public final void startEmv(Hashtable emvParams) {
		DebugLog.warn("[WisePadController] [startEmv] data : "+emvParams);
		
		if(sessionActive){
			// The session path rebuilds the parameters. The start mode and transaction type are
			// converted, the card mode gets a default, and other keys are copied only when
			// present.
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			
			// START is the default. The option may be a StartMode or the strings "", "START" or
			// "START_WITH_FORCE_ONLINE". Anything else is rejected.
			StartMode startMode = StartMode.START;
			if (emvParams.get("emvOption") == null) {
				startMode = StartMode.START;
			} else if(emvParams.get("emvOption") instanceof StartMode){
				startMode = (StartMode) emvParams.get("emvOption");
	    					
			}else if(emvParams.get("emvOption") instanceof String){
				if(emvParams.get("emvOption").equals("")
						|| emvParams.get("emvOption").equals("START")){
					startMode = StartMode.START;
				}else if(emvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")){
					startMode = StartMode.START_WITH_FORCE_ONLINE; 
				}else{
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
			}else{
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}

			// The switch also refuses any StartMode value other than the two handled.
			switch(startMode){
			case START:
				params.put("emvOption", EmvOptionEnum.START);
				break;
			case START_WITH_FORCE_ONLINE:
				params.put("emvOption", EmvOptionEnum.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}

			if (emvParams.containsKey("orderID"))
				params.put("orderID", emvParams.get("orderID"));
			if (emvParams.containsKey("randomNumber"))
				params.put("randomNumber", emvParams.get("randomNumber"));
			if (emvParams.containsKey("epbRandomNumber"))
				params.put("epbRandomNumber", emvParams.get("epbRandomNumber"));
			if (emvParams.containsKey("checkCardTimeout"))
				params.put("checkCardTimeout", emvParams.get("checkCardTimeout"));
			if (emvParams.containsKey("pinEntryTimeout"))
				params.put("pinEntryTimeout", emvParams.get("pinEntryTimeout"));
			if (emvParams.containsKey("selectApplicationTimeout"))
				params.put("selectApplicationTimeout", emvParams.get("selectApplicationTimeout"));
			if (emvParams.containsKey("setAmountTimeout"))
				params.put("setAmountTimeout", emvParams.get("setAmountTimeout"));
			if (emvParams.containsKey("onlineProcessTimeout"))
				params.put("onlineProcessTimeout", emvParams.get("onlineProcessTimeout"));
			if (emvParams.containsKey("finalConfirmTimeout"))
				params.put("finalConfirmTimeout", emvParams.get("finalConfirmTimeout"));
			if (emvParams.containsKey("amount"))
				params.put("amount", emvParams.get("amount"));
			if (emvParams.containsKey("cashbackAmount"))
				params.put("cashbackAmount", emvParams.get("cashbackAmount"));
			if (emvParams.containsKey("currencyCode"))
				params.put("currencyCode", emvParams.get("currencyCode"));
			if (emvParams.containsKey("currencyCharacters")) {
				Object CurrencyCharacter = emvParams.get("currencyCharacters");
				// currencyCharacters must be a CurrencyCharacter array; any other object is
				// refused with INPUT_INVALID.
				if (!(CurrencyCharacter instanceof CurrencyCharacter[])) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				params.put("currencyCharacters", TlvUtils.convertCurrencyCodes((CurrencyCharacter[])CurrencyCharacter));
			}
			if (emvParams.containsKey("encPinKey"))
				params.put("encPinKey", emvParams.get("encPinKey"));
			if (emvParams.containsKey("encDataKey"))
				params.put("encDataKey", emvParams.get("encDataKey"));
			if (emvParams.containsKey("encMacKey"))
				params.put("encMacKey", emvParams.get("encMacKey"));
			if (emvParams.containsKey("transactionType")) {
				TransactionType trans = null;
				try {
					// A value of another class makes the cast throw, which is caught and reported
					// as INPUT_INVALID. A null value passes the cast.
					trans = (TransactionType) emvParams.get("transactionType");
				} catch (Exception e) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				TransactionKind kind = TlvUtils.convertTransactionType(trans);
				if (kind == null) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				params.put("transactionType", kind);
			}
			if (emvParams.containsKey("terminalTime"))
				params.put("terminalTime", emvParams.get("terminalTime"));

			if (emvParams.containsKey("checkCardMode")) {
				CardEntryMode cardEntry = null;
				try {
					cardEntry = (CardEntryMode) emvParams.get("checkCardMode");

				} catch (Exception e) { 
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				// An entry mode with no session equivalent converts to null and is refused.
				CardInputMode kind = TlvUtils.convertEntryMode(cardEntry);
				if (kind == null) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				params.put("checkCardMode", kind);
			} else {
				// In the session path, the check-card mode defaults to insert when the caller
				// gives none.
				params.put("checkCardMode", CardInputMode.INSERT);
			}
			
			if (emvParams.containsKey("enableDisplayText"))
				params.put("enableDisplayText", emvParams.get("enableDisplayText"));
			if (emvParams.containsKey("systemRef"))
				params.put("systemRef", emvParams.get("systemRef"));
			if (emvParams.containsKey("transactionNo"))
				params.put("transactionNo", emvParams.get("transactionNo"));
			if (emvParams.containsKey("transactionDate"))
				params.put("transactionDate", emvParams.get("transactionDate"));
			if (emvParams.containsKey("voidType"))
				params.put("voidType", emvParams.get("voidType"));
			if (emvParams.containsKey("authCode"))
				params.put("authCode", emvParams.get("authCode"));

			activeSession.startEmvWithOption(params);
			
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		// The local path resets the parser before checking the option, so a call refused below
		// still clears the last tag.
		packetQueue.resetLastTag();
		StartMode startMode = StartMode.START;
		
		if (emvParams.get("emvOption") == null) {
			startMode = StartMode.START;
		} else if(emvParams.get("emvOption") instanceof StartMode){
			startMode = (StartMode) emvParams.get("emvOption");
    					
		}else if(emvParams.get("emvOption") instanceof String){
			if(emvParams.get("emvOption").equals("")
					|| emvParams.get("emvOption").equals("START")){
				startMode = StartMode.START;
			}else if(emvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")){
				startMode = StartMode.START_WITH_FORCE_ONLINE; 
			}else{
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
		}else{
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		
		boolean result = false;
		
		// Devices at 0338 or above take a TLV payload. Older ones get only the mode code and the
		// start flag.
		if(compareBytes(supportedTags, ByteUtil.hexToBytes("0338")) >= 0 /* >= 0338*/){
			
			String tagStr = "";
			// Each optional parameter is added only when present. A value that buildTlvEntry
			// cannot encode aborts the whole start with INPUT_INVALID before anything is sent.
			tagStr += TlvUtils.buildTlvEntry(100, "DF39");
			try {
				String entry;
				// Entries are added in this fixed order, so the device sees the tags in this order
				// whatever the order of the caller's table.
				Object v = emvParams.get("checkCardTimeout");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF60");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("pinEntryTimeout");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF61");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("selectApplicationTimeout");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF64");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("setAmountTimeout");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF65");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("onlineProcessTimeout");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF67");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("finalConfirmTimeout");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF68");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("systemRef");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF8236");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					// The length is checked only after the entry is built. The cast throws for a
					// non-String value, which the catch below reports as INPUT_INVALID.
					if (((String)v).length() != 24) {
						onError(ErrorCode.INPUT_INVALID, ""); return;
					}
					tagStr += entry;
				}
				v = emvParams.get("transactionNo");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF826C");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("transactionDate");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF826D");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					// transactionDate must be 4 characters and authCode 12. Each is checked after
					// its entry is built, in the same way as systemRef.
					if (((String)v).length() != 4) {
						onError(ErrorCode.INPUT_INVALID, ""); return;
					}
					tagStr += entry;
				}
				v = emvParams.get("voidType");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF8234");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("authCode");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF8235");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					if (((String)v).length() != 12) {
						onError(ErrorCode.INPUT_INVALID, ""); return;
					}
					tagStr += entry;
				}
				v = emvParams.get("checkCardMode");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF0E");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				Object amount = emvParams.get("amount"), cashbackAmount = emvParams.get("cashbackAmount");
				// Amount and cashback go in as one combined entry that also carries currency code
				// and transaction type, even when only one of the two amounts is given.
				if (amount != null || cashbackAmount != null) {
					// currencyCode and transactionType are passed as given. A null result from
					// buildAmountTlv is refused as INPUT_INVALID.
					entry = TlvUtils.buildAmountTlv(amount, cashbackAmount,
							emvParams.get("currencyCode"), emvParams.get("transactionType"));
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				v = emvParams.get("currencyCharacters");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF32");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
				// cardScheme is read only on this local path; the session path does not copy it.
				v = emvParams.get("cardScheme");
				if (v != null) {
					entry = TlvUtils.buildTlvEntry(v, "DF8318");
					if (entry == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
					tagStr += entry;
				}
			} catch (Exception e) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			
			byte[] payload = TlvUtils.fromHexString(tagStr);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(payload, 0, payload.length);
			payload = baos.toByteArray();
			// The payload is the device mode code, then the start flag (0 for START, 1 for
			// START_WITH_FORCE_ONLINE), then the TLV bytes.
			payload = new byte[2+baos.toByteArray().length];
			byte[] tlvBytes = baos.toByteArray();
			System.arraycopy(tlvBytes, 0, payload, 2, tlvBytes.length);
			payload[0] = deviceModeCode;
			if (startMode == StartMode.START) {
				payload[1] = (byte) 0x00;
				// For example, with deviceModeCode 0x10 and START, the payload begins 10 00 and
				// the TLV bytes follow.
				Command command = new Command((byte) 0x86, payload);
				result = sendCommand(command);
			} else if (startMode == StartMode.START_WITH_FORCE_ONLINE) {
				payload[1] = (byte) 0x01;
				Command command = new Command((byte) 0x86, payload);
				result = sendCommand(command);
			} else{
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}

		} else if (startMode == StartMode.START) {
			// Older devices get the 2-byte payload, so the optional parameters are dropped without
			// an error.
			result = sendCommand(new Command((byte) 0x86, new byte[] {deviceModeCode, 0x00} ));
		} else if (startMode == StartMode.START_WITH_FORCE_ONLINE) {
			result = sendCommand(new Command((byte) 0x86, new byte[] {deviceModeCode, (byte) 0x01}));
		} else{
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		// A refused send on either payload path is reported as DEVICE_BUSY.
		if (result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void selectApplication(int index) {
		DebugLog.warn("[WisePadController] [selectApplication] index : "+index);
		
		if(sessionActive){
			activeSession.setTimeout(index);
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		// Indexes are 0-based for the caller but sent 1-based. Index 0 becomes byte 1, and a zero
		// byte is reserved for cancelSelectApplication. An out-of-range index reports
		// INPUT_OUT_OF_RANGE and then cancels the selection.
		if (index >= 0 && index < selectableAppCount) {
			byte[] data = new byte[1];
			data[0] = (byte) (index+1);
			boolean result = sendCommand(new Command((byte) 0x06, data ));
			if(result == false){
				onError(ErrorCode.DEVICE_BUSY, "");
			}

		} else{
			onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
			cancelSelectApplication();
		}
	}
	
	public final void cancelSelectApplication() {
		DebugLog.warn("[WisePadController] [cancelSelectApplication]");
		
		if(sessionActive){
			activeSession.stopCommand();

			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		// A single zero byte tells the device the selection is cancelled.
		boolean result = sendCommand(new Command((byte) 0x06, new byte[1]));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void sendServerConnectivity(boolean isConnected) {
		DebugLog.warn("[WisePadController] [sendServerConnectivity] isConnected : "+isConnected);
		
		// With a session active the call does nothing: no session method is called and nothing is
		// sent.
		if(sessionActive){
			return;
		}
		// Audio mode needs the headset plugged in. Otherwise the app is told no audio device was
		// found.
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		// Connected is sent as 0 and not connected as 1.
		boolean result = sendCommand(new Command((byte) 12, new byte[] {(byte) (isConnected ? 0 : 1)}));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void sendOnlineProcessResult(String tlv) {
		DebugLog.warn("[WisePadController] [sendOnlineProcessResult] tlv : "+tlv);
		
		if(sessionActive){
			activeSession.sendStringToDevice(tlv);
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		boolean result = false;
		// A null tlv sends the command with no payload.
		if (tlv != null)
			result = sendCommand(new Command((byte) 0x12, ByteUtil.hexToBytes(tlv)));
		else
			result = sendCommand(new Command((byte) 0x12, null));
		
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void sendTerminalTime(String terminalTime) {
		DebugLog.warn("[WisePadController] [sendTerminalTime] terminalTime : "+terminalTime);
		
		if(sessionActive){
			activeSession.sendStringAsync(terminalTime);
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		// Exactly 12 characters are required, which gives 6 bytes. A null terminalTime throws here
		// rather than being reported.
		if (terminalTime.length() != 12) {
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		byte[] timeBytes;
		try {
			// each pair of decimal digits becomes one byte
			timeBytes = new byte[terminalTime.length() / 2];
	    	// Each pair of decimal digits becomes one byte holding its decimal value, not BCD. For
	    	// example, "123456789012" becomes 12, 34, 56, 78, 90, 12. Non-digit text makes
	    	// parseInt throw, which is reported as INPUT_INVALID_FORMAT.
	    	for (int i = 0; i < terminalTime.length() - 1; i += 2)
	    		timeBytes[i / 2] = (byte) Integer.parseInt(terminalTime.substring(i, i + 2));

		} catch (Exception e) {
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
    	
		boolean result = sendCommand(new Command((byte) 0x80, timeBytes));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void sendFinalConfirmResult(boolean isConfirmed) {
		DebugLog.warn("[WisePadController] [sendFinalConfirmResult] isConfirmed : "+isConfirmed);
		
		if(sessionActive){
			activeSession.setLedEnabled(isConfirmed);
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}

		boolean result = false;
		// Confirmed sends 0 and declined sends 1.
		if(isConfirmed){
			// A one-element array starts at zero, so this sends the single byte 0.
			result = sendCommand(new Command((byte) 0x24, new byte[1] ));
		}else{
			result = sendCommand(new Command((byte) 0x24, new byte[] {0x01}));
		}

		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
		
	}
	
	public final void sendVerifyIdResult(boolean isSuccess) {
		DebugLog.warn("[WisePadController] [sendVerifyIDResult] isSuccess : "+isSuccess);
		
		if(sessionActive){
			activeSession.setBeepEnabled(isSuccess);
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		boolean result = false;
		// Success sends 0 and failure sends 1.
		if(isSuccess){
			// Uses the same encoding as sendFinalConfirmResult, with command 0x44.
			result = sendCommand(new Command((byte) 0x44, new byte[1]));
		}else{
			result = sendCommand(new Command((byte) 0x44, new byte[] {0x01} ));
		}
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void updateTerminalSetting(String tlv) {
		DebugLog.warn("[WisePadController] [updateTerminalSetting] tlv : "+tlv);
		
		if(sessionActive){
			activeSession.sendCommandText(tlv);
			return;

		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		// 480 hex characters is 240 bytes, the same as a single non-Bluetooth-4 chunk.
		if (tlv.length() > 480) {
			onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
			return;
		}
		
		// An odd number of hex characters cannot form whole bytes.
		if (tlv.length() % 2 != 0) {
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		if (!TlvUtils.isValidHex(tlv)) {
			onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		
		Hashtable<String, String> tlvTable = TransactionParams.parseTlvTable(tlv);
	    // Only one tag may be written per call. Values are hex strings, so each length check below
	    // compares against twice the byte count.
	    if (tlvTable.size() > 1) {
	    	onError(ErrorCode.INPUT_INVALID, "Multiple TLV");
			return;		    	
	    }
		
	    // Sorting gives a fixed order. After the size check above there is at most one tag, so the
	    // loop runs once or not at all.
	    Object[] keys = tlvTable.keySet().toArray();
	    Arrays.sort(keys);
	    for (Object key : keys) {
	    	String tag = (String)key;
	    	// A tag outside the list is reported through the result callback as
	    	// TAG_NOT_WRITTEN_CORRECTLY, not through onError.
	    	if (!(tag.equalsIgnoreCase("9F01")
	    			|| tag.equalsIgnoreCase("9F1A")
	    			|| tag.equalsIgnoreCase("5F2A")
	    			|| tag.equalsIgnoreCase("5F36")
	    			|| tag.equalsIgnoreCase("9F4E")
	    			|| tag.equalsIgnoreCase("9F16")
	    			|| tag.equalsIgnoreCase("9F1C")
	    			|| tag.equalsIgnoreCase("DF8238")
	    			|| tag.equalsIgnoreCase("DF8272")
	    			|| tag.equalsIgnoreCase("DF8273")
	    			|| tag.equalsIgnoreCase("DF8274")
	    			|| tag.equalsIgnoreCase("DF8275")
	    			|| tag.equalsIgnoreCase("DF8276")
	    			|| tag.equalsIgnoreCase("DF8277"))) {
				onReturnUpdateTerminalSettingResult(TlvResult.TAG_NOT_WRITTEN_CORRECTLY);
				return;
			}
	    	String value = tlvTable.get(tag);
	    	// Lengths in bytes are 9F01 6, 9F1A 2, 5F2A 2, 5F36 1, 9F16 15 and 9F1C 8. The other
	    	// allowed tags are not length-checked.
	    	if (tag.equalsIgnoreCase("9F01")) {
	    		// For example, "112233445566" is 12 hex characters, which is 6 bytes, so it passes
	    		// for 9F01.
	    		if (value.length() != 6 * 2) {
	    			onError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
	    			return;
	    		}
	    	} else if (tag.equalsIgnoreCase("9F1A")) {
	    		if (value.length() != 2 * 2) {
	    			onError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
	    			return;
	    		}
	    	} else if (tag.equalsIgnoreCase("5F2A")) {
	    		if (value.length() != 2 * 2) {
	    			onError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
	    			return;
	    		}
	    	} else if (tag.equalsIgnoreCase("5F36")) {
	    		if (value.length() != 1 * 2) {
	    			onError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
	    			return;
	    		}
	    	} else if (tag.equalsIgnoreCase("9F4E")) {
	    		
	    	} else if (tag.equalsIgnoreCase("9F16")) {
	    		if (value.length() != 15 * 2) {
	    			onError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
	    			return;
	    		}
	    	} else if (tag.equalsIgnoreCase("9F1C")) {
	    		if (value.length() != 8 * 2) {
	    			onError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
	    			return;
	    		}
	    	}
	    }
	    
		byte[] tlvBytes = ByteUtil.hexToBytes(tlv);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Sends the device mode code before the raw TLV bytes.
		baos.write(deviceModeCode);
		baos.write(tlvBytes, 0, tlvBytes.length);
		
		packetQueue.resetLastTag();
		
		// Command 70 is built only after every check has passed.
		boolean result = sendCommand(new Command((byte) 70, baos.toByteArray()));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void readTerminalSetting(String tag) {
		DebugLog.warn("[WisePadController] [readTerminalSetting] tag : "+tag);
		
		if(sessionActive){
			activeSession.setDeviceName(tag);
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		// The tag must be non-empty hex with an even length, and it must name a single tag from
		// the same list that updateTerminalSetting accepts.
		if (tag.length() == 0 || tag.length() % 2 != 0) {
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		if (!TlvUtils.isValidHex(tag)) {
			onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		
		List<String> tags = TlvUtils.parseTagList(tag);
		if (tags.size() > 1) {
			onError(ErrorCode.INPUT_INVALID, "Multiple Tags");
			return;
		}
		
		// The whole string is compared, ignoring case, so it must equal one listed tag exactly. A
		// refused tag returns TAG_NOT_ALLOWED_TO_CHANGE with an empty value.
		if (!(tag.equalsIgnoreCase("9F01")
				|| tag.equalsIgnoreCase("9F1A")
    			|| tag.equalsIgnoreCase("5F2A")
    			|| tag.equalsIgnoreCase("5F36")
    			|| tag.equalsIgnoreCase("9F4E")
    			|| tag.equalsIgnoreCase("9F16")
    			|| tag.equalsIgnoreCase("9F1C")
    			|| tag.equalsIgnoreCase("DF8238")
    			|| tag.equalsIgnoreCase("DF8272")
    			|| tag.equalsIgnoreCase("DF8273")
    			|| tag.equalsIgnoreCase("DF8274")
    			|| tag.equalsIgnoreCase("DF8275")
    			|| tag.equalsIgnoreCase("DF8276")
    			|| tag.equalsIgnoreCase("DF8277"))) {
			onReturnReadTerminalSettingResult(TlvResult.TAG_NOT_ALLOWED_TO_CHANGE, "");
			return;
		}
		
		byte[] tagBytes = ByteUtil.hexToBytes(tag);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The payload is deviceModeCode followed by the tag bytes, so "9F1A" gives three bytes in
		// all.
		baos.write(deviceModeCode);
		baos.write(tagBytes, 0, tagBytes.length);
		
		// Resets the parser's last tag before sending, so the reply is not joined to an earlier
		// message.
		packetQueue.resetLastTag();
		
		boolean result = sendCommand(new Command((byte) 72, baos.toByteArray()));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
	
	public final void getEmvCardData() {
		DebugLog.warn("[WisePadController] [getEmvCardData]");
		
		if(sessionActive){
			activeSession.cancelPinEntry();
			return;
		}
		
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}

		packetQueue.resetLastTag();

		boolean result = sendCommand(new Command((byte) 44, new byte[] {deviceModeCode}));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
			return;
		}
    	// The flag is set only after a successful send. It decides which callback
    	// onReturnEmvCardDataResult uses, because this call and getEmvCardNumber send the same
    	// command.
    	emvCardNumberRequested = false;
	}
	
	public final void getEmvCardNumber() {
		DebugLog.warn("[WisePadController] [getEmvCardNumber]");
		
		if(sessionActive){
			// With a session active this forwards to activeSession.powerOn instead of sending the
			// card-data command.
			activeSession.powerOn();
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}
		
		packetQueue.resetLastTag();
		
		boolean result = sendCommand(new Command((byte) 44, new byte[] {deviceModeCode}));
		if(result == false){
			onError(ErrorCode.DEVICE_BUSY, "");
			return;
		}
    	// Same command as getEmvCardData. Only this flag tells the two replies apart.
    	emvCardNumberRequested = true;
	}
	
	public final void encryptData(String clearText) {
		DebugLog.warn("[WisePadController] [encryptData]");
		
		if(sessionActive){
			Hashtable<String,Object> data = new Hashtable<String, Object>();
			data.put("data", clearText);
			activeSession.sendDataTable(data);
			
			return;
		}
		if (connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO
				&& !HeadsetPlugReceiver.isHeadsetPlugged(null)) {
			onAudioDeviceNotFound();
			return;
		}

		packetQueue.resetLastTag();

		// The clear text must be a whole number of 8-byte blocks, which is 16 hex characters each.
		// For example, 32 characters give 16 bytes in a single 240-byte chunk.
		if(clearText.length() % 16 != 0){
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}

		// chunkIndex restarts at 0 for every new encrypt request.
		pendingData = ByteUtil.hexToBytes(clearText);
		chunkIndex = 0;
		// Only the first chunk goes out here; later ones follow from handleResponse as each is
		// acknowledged. An empty clearText passes the length check and leaves a 0-byte
		// pendingData, so sendChunk returns without sending.
		sendChunk();
	}
	
	public static com.bbpos.bluetooth.ConnectionType getCurrentMode() {
		// Returns the same field as getConnectionMode, but is public.
		return connectionMode;
	}
	
	public final void connectBtV2(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		DebugLog.log("[WisePadController] [internalFunction1] bluetoothDevice : "+bluetoothDevice+", bluetoothSocket : "+bluetoothSocket);

		// A Bluetooth 2 link can start only from NONE. Every other mode reports an error and keeps
		// the current link.
		if(connectionMode == com.bbpos.bluetooth.ConnectionType.NONE){
			connectionMode = com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2;
			// The mode is switched first, then the link receives the device and the socket.
			connectionManager.onDeviceConnected(bluetoothDevice, bluetoothSocket);
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
			// AUDIO, BLUETOOTH_4, SERIAL and USB each refuse with
			// INVALID_FUNCTION_IN_CURRENT_MODE. Only a second Bluetooth 2 start gets
			// BTV2_ALREADY_STARTED.
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2){
			onError(ErrorCode.BTV2_ALREADY_STARTED, "");
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.SERIAL){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.USB){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}
	}

	public final void disconnect() {
		DebugLog.warn("[WisePadController] [disconnect]");
		
		if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2){
			disconnectBtV2();
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
			// Bluetooth 4 needs API 18 and the LE feature. Without them the call silently does
			// nothing here.
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
				disconnectBtV4();
			} // else do nothing
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.SERIAL){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.USB){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else{
			// NONE, or any mode not listed, reports COMM_LINK_UNINITIALIZED.
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		}
	}

	private void disconnectBtV2() {
		if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2){
			if(sessionActive){
				// The session is released before the link is closed.
				activeSession.release();
			}
			// The link is closed and the mode is set back to NONE, so another connection can
			// start.
			connectionManager.handleDisconnect(BtNotification.NotifyOnBTv2Disconnected);
			connectionMode = com.bbpos.bluetooth.ConnectionType.NONE;

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.SERIAL){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.USB){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else{
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		}
	}

	private void disconnectBtV4() {
		if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
			// Repeats disconnect's feature check, so a direct call without LE support reports
			// BTV4_NOT_SUPPORTED here rather than doing nothing.
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
				if(sessionActive){
					activeSession.release();
				}
				// closeGatt ends the Bluetooth 4 link before the mode returns to NONE.
				connectionManager.closeGatt();
				connectionMode = com.bbpos.bluetooth.ConnectionType.NONE;
			} else {
				onError(ErrorCode.BTV4_NOT_SUPPORTED, "");
			}

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.SERIAL){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.USB){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else{
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		}
	}

	public final void connectBtV4(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, Transaction myPipedInputStream, Object lock) {
		DebugLog.log("[WisePadController] [internalFunction2] bluetoothGatt : "+bluetoothGatt+", bluetoothGattCharacteristic : "+bluetoothGattCharacteristic+", myPipedInputStream : "+myPipedInputStream+", lock : "+lock);
		
		// The mode is set to Bluetooth 4 before the link starts, so calls made during startup
		// already see the new mode.
		if(connectionMode == com.bbpos.bluetooth.ConnectionType.NONE){
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
				connectionMode = com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4;
		    	// The gatt, the characteristic, the stream and the lock go straight to the link
		    	// manager.
		    	connectionManager.startBtV4(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
			} else {
				// Without API 18 and the LE feature, the mode stays NONE.
				onError(ErrorCode.BTV4_NOT_SUPPORTED, "");
			}

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.AUDIO){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			
		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_2){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.BLUETOOTH_4){
			// A second Bluetooth 4 start reports BTV4_ALREADY_STARTED; any other active mode
			// refuses with INVALID_FUNCTION_IN_CURRENT_MODE.
			onError(ErrorCode.BTV4_ALREADY_STARTED, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.SERIAL){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}else if(connectionMode == com.bbpos.bluetooth.ConnectionType.USB){
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");

		}
	}

	// Static function
	public static Hashtable decodeTlv(String tlv) {
		// Parses a TLV hex string into a table and needs no instance.
		return TransactionParams.parseTlv(tlv);
	}

}
