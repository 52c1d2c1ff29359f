/*
 * Converts terminal-side enums to device-side ones, and encodes settings and amounts as hex TLV
 * strings for a card reader. Each convert method looks up a constant's ordinal in a lazily built
 * ordinal map and switches on the small case number it finds there. buildTlvEntry picks an
 * encoding for each tag id and calls formatValueForType for the value hex and encodeTagLength for
 * the BER length. buildAmountTlv does the same for amount, currency, exponent and transaction-type
 * tags, and uses the static decimal table to pad the amounts. toHexString, fromHexString and
 * isValidHex sit under all of these, and parseTagList splits a run of concatenated tag ids. All
 * state is static: the static initializer fills the decimal and hex-digit tables once, and each
 * ordinal map is filled on its first use.
 */
package com.bbpos.bluetooth;

import com.bbpos.bluetooth.CardBrand;
import com.bbpos.bluetooth.CardEntryMode;
import com.bbpos.bluetooth.CurrencyCharacter;
import com.bbpos.bluetooth.TlvResult;
import com.bbpos.bluetooth.TransactionType;
import com.bbpos.command.CapkRecord;
import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.ExtCurrencyCode;
import com.bbpos.command.BBDeviceController.TerminalSettingResult;
import com.bbpos.command.BBDeviceController.TransactionKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static members; code in the same package calls the protected methods without creating
 * an instance.
 */
final class TlvUtils {
	/**
	 * Maps a four-character numeric currency code string such as "0840" to an Integer count of
	 * decimal places. buildAmountTlv rejects any currency code that is not a key here.
	 */
	private static final Hashtable tagFormatRules = new Hashtable();
	/**
	 * Uppercase digits indexed by nibble value 0-15, so toHexString and parseTagList always emit
	 * uppercase hex.
	 */
	private static char[] HEX_DIGITS;
    /**
     * Caches for the ordinal maps below, null until first use. The index is a constant's ordinal()
     * and the value is the case number the switches use; 0 means the constant has no case.
     */
    private static int[] currencyOrdinals;
    private static int[] transactionTypeOrdinals;
    private static int[] entryModeOrdinals;
    private static int[] tlvStatusOrdinals;
    private static int[] cardBrandOrdinals;
	
	static {
		HEX_DIGITS = "0123456789ABCDEF".toCharArray();
		
		// Number of decimal places per ISO 4217 numeric currency code
		tagFormatRules.put("0108", 0); // Burundi
		tagFormatRules.put("0152", 0); // Chile
		tagFormatRules.put("0174", 0); // Comoros
		tagFormatRules.put("0218", 0); // Ecuador
		tagFormatRules.put("0262", 0); // Djibouti
		tagFormatRules.put("0324", 0); // Guinea
		tagFormatRules.put("0352", 0); // Iceland
		tagFormatRules.put("0392", 0); // Japanese Yen
		tagFormatRules.put("0410", 0); // South Korean Won
		tagFormatRules.put("0548", 0); // Vanuatu
		tagFormatRules.put("0600", 0); // Paraguay
		tagFormatRules.put("0646", 0); // Rwanda
		tagFormatRules.put("0704", 0); // Vietnam
		tagFormatRules.put("0800", 0); // Uganda
		tagFormatRules.put("0940", 0); // Uruguay Peso en Unidades Indexadas
		tagFormatRules.put("0950", 0); // CFA Central African Financial Cooperation Franc BEAC
		tagFormatRules.put("0952", 0); // CFA West African Financial Union Franc BCEAO
		tagFormatRules.put("0953", 0); // CFP Franc
		tagFormatRules.put("0974", 0); // Belarusian
		tagFormatRules.put("0990", 0); // Chilean Unidad de Fomento
		
		tagFormatRules.put("0008", 2); // Albania
		tagFormatRules.put("0012", 2); // Algeria
		tagFormatRules.put("0032", 2); // Argentina
		tagFormatRules.put("0036", 2); // Australia
		tagFormatRules.put("0044", 2); // Bahamas
		tagFormatRules.put("0050", 2); // Bangladesh
		tagFormatRules.put("0051", 2); // Armenia
		tagFormatRules.put("0052", 2); // Barbados
		tagFormatRules.put("0060", 2); // Bermuda
		tagFormatRules.put("0064", 2); // Bhutan
		tagFormatRules.put("0068", 2); // Bolivia
		tagFormatRules.put("0072", 2); // Botswana
		tagFormatRules.put("0084", 2); // Belize
		tagFormatRules.put("0090", 2); // Solomon Islands
		tagFormatRules.put("0096", 2); // Brunei Darussalam
		tagFormatRules.put("0104", 2); // Burma
		tagFormatRules.put("0116", 2); // Cambodia
		tagFormatRules.put("0124", 2); // Canada
		tagFormatRules.put("0132", 2); // Cape Verde
		tagFormatRules.put("0136", 2); // Cayman Islands
		tagFormatRules.put("0144", 2); // Sri Lanka
		tagFormatRules.put("0156", 2); // China
		tagFormatRules.put("0170", 2); // Colombia
		tagFormatRules.put("0188", 2); // Costa Rica
		tagFormatRules.put("0191", 2); // Croatia
		tagFormatRules.put("0192", 2); // Cuba
		tagFormatRules.put("0203", 2); // Czech Republic
		tagFormatRules.put("0208", 2); // Denmark
		tagFormatRules.put("0214", 2); // Dominican Republic
		tagFormatRules.put("0222", 2); // El Salvador
		tagFormatRules.put("0230", 2); // Ethiopia
		tagFormatRules.put("0232", 2); // Eritrea
		tagFormatRules.put("0238", 2); // Falkland Islands
		tagFormatRules.put("0242", 2); // Fiji
		tagFormatRules.put("0270", 2); // Gambia
		tagFormatRules.put("0292", 2); // Gibraltar
		tagFormatRules.put("0320", 2); // Guatemala
		tagFormatRules.put("0328", 2); // Guyana
		tagFormatRules.put("0332", 2); // Haiti
		tagFormatRules.put("0340", 2); // Honduras
		tagFormatRules.put("0344", 2); // Hong Kong
		tagFormatRules.put("0348", 2); // Hungary
		tagFormatRules.put("0356", 2); // India
		tagFormatRules.put("0360", 2); // Indonesia
		tagFormatRules.put("0364", 2); // Iran
		tagFormatRules.put("0376", 2); // Israel
		tagFormatRules.put("0388", 2); // Jamaica
		tagFormatRules.put("0398", 2); // Kazakhstan
		tagFormatRules.put("0404", 2); // Kenya
		tagFormatRules.put("0408", 2); // North Korea
		tagFormatRules.put("0417", 2); // Kyrgyzstan
		tagFormatRules.put("0418", 2); // Laos
		tagFormatRules.put("0422", 2); // Lebanon
		tagFormatRules.put("0426", 2); // Lesotho
		tagFormatRules.put("0428", 2); // Latvia
		tagFormatRules.put("0430", 2); // Liberia
		tagFormatRules.put("0440", 2); // Lithuania
		tagFormatRules.put("0446", 2); // Macao
		tagFormatRules.put("0454", 2); // Malawi
		tagFormatRules.put("0458", 2); // Malaysia
		tagFormatRules.put("0462", 2); // Maldives
		tagFormatRules.put("0478", 2); // Mauritania
		tagFormatRules.put("0480", 2); // Mauritius
		tagFormatRules.put("0484", 2); // Mexico
		tagFormatRules.put("0496", 2); // Mongolia
		tagFormatRules.put("0498", 2); // Moldova
		tagFormatRules.put("0504", 2); // Morocco
		tagFormatRules.put("0516", 2); // Namibia
		tagFormatRules.put("0524", 2); // Nepal
		tagFormatRules.put("0532", 2); // Netherlands Antilles
		tagFormatRules.put("0533", 2); // Aruba
		tagFormatRules.put("0554", 2); // New Zealand
		tagFormatRules.put("0558", 2); // Nicaragua
		tagFormatRules.put("0566", 2); // Nigeria
		tagFormatRules.put("0578", 2); // Norway
		tagFormatRules.put("0586", 2); // Pakistan
		tagFormatRules.put("0590", 2); // Panama
		tagFormatRules.put("0598", 2); // Papua New Guinea
		tagFormatRules.put("0604", 2); // Peru
		tagFormatRules.put("0608", 2); // Philippines
		tagFormatRules.put("0634", 2); // Qatar
		tagFormatRules.put("0643", 2); // Russia
		tagFormatRules.put("0654", 2); // Saint Helena Island
		tagFormatRules.put("0678", 2); // Sao Tome and Principe
		tagFormatRules.put("0682", 2); // Saudi Arabia
		tagFormatRules.put("0690", 2); // Seychelles
		tagFormatRules.put("0694", 2); // Sierra Leone
		tagFormatRules.put("0702", 2); // Singapore
		tagFormatRules.put("0706", 2); // Somalia
		tagFormatRules.put("0710", 2); // South Africa
		tagFormatRules.put("0728", 2); // South Sudan
		tagFormatRules.put("0748", 2); // Swaziland
		tagFormatRules.put("0752", 2); // Sweden
		tagFormatRules.put("0756", 2); // Switzerland
		tagFormatRules.put("0760", 2); // Syria
		tagFormatRules.put("0764", 2); // Thailand
		tagFormatRules.put("0776", 2); // Tonga
		tagFormatRules.put("0780", 2); // Trinidad and Tobago
		tagFormatRules.put("0784", 2); // United Arab Emirates
		tagFormatRules.put("0807", 2); // Macedonia
		tagFormatRules.put("0818", 2); // Egypt
		tagFormatRules.put("0826", 2); // British Pound
		tagFormatRules.put("0834", 2); // Tanzania
		tagFormatRules.put("0840", 2); // US Dollar
		tagFormatRules.put("0858", 2); // Uruguay
		tagFormatRules.put("0860", 2); // Uzbekistan
		tagFormatRules.put("0882", 2); // Samoa
		tagFormatRules.put("0886", 2); // Yemen
		tagFormatRules.put("0901", 2); // Taiwan
		tagFormatRules.put("0931", 2); // Cuban Convertible Peso
		tagFormatRules.put("0932", 2); // Zimbabwe
		tagFormatRules.put("0934", 2); // Turkmenistan
		tagFormatRules.put("0936", 2); // Ghana
		tagFormatRules.put("0937", 2); // Venezuela
		tagFormatRules.put("0938", 2); // Sudan
		tagFormatRules.put("0941", 2); // Serbia
		tagFormatRules.put("0943", 2); // Mozambique
		tagFormatRules.put("0944", 2); // Azerbaijan Manat
		tagFormatRules.put("0946", 2); // Romanian New Leu
		tagFormatRules.put("0947", 2); // WIR Euro
		tagFormatRules.put("0948", 2); // WIR Franc
		tagFormatRules.put("0949", 2); // Turkish Lira
		tagFormatRules.put("0951", 2); // East Caribbean Dollar
		tagFormatRules.put("0967", 2); // Zambia Kwacha
		tagFormatRules.put("0968", 2); // Suriname
		tagFormatRules.put("0969", 2); // Malagasy Ariary
		tagFormatRules.put("0970", 2); // Unidad de Valor Real, Colombia
		tagFormatRules.put("0971", 2); // Afghanistan
		tagFormatRules.put("0972", 2); // Somoni, Tajikistan
		tagFormatRules.put("0973", 2); // Kwanza, Angola
		tagFormatRules.put("0975", 2); // Bulgaria
		tagFormatRules.put("0976", 2); // Franc Congolais, Dem Republic of Congo
		tagFormatRules.put("0977", 2); // Convertible Marks, Bosnia/Herzegovina
		tagFormatRules.put("0978", 2); // Euro
		tagFormatRules.put("0979", 2); // Mexican Unidad de Inversion
		tagFormatRules.put("0980", 2); // Hryvnia, Ukraine
		tagFormatRules.put("0981", 2); // Lari, Georgia
		tagFormatRules.put("0984", 2); // Bolivian Mvdol, Bolivia
		tagFormatRules.put("0985", 2); // Zloty, Poland
		tagFormatRules.put("0986", 2); // Real, Brazil
		tagFormatRules.put("0997", 2); // US Dollar (Next)
		tagFormatRules.put("0998", 2); // US Dollar (Same)
		tagFormatRules.put("0933", 2); // Belarussian Ruble
		
		tagFormatRules.put("0048", 3); // Bahrain
		tagFormatRules.put("0368", 3); // Iraq
		tagFormatRules.put("0400", 3); // Jordan
		tagFormatRules.put("0414", 3); // Kuwait
		tagFormatRules.put("0434", 3); // Libya
		tagFormatRules.put("0512", 3); // Oman
		tagFormatRules.put("0788", 3); // Tunisia
	}
	
	/**
	 * Maps each CurrencyCharacter to the ExtCurrencyCode of the same name through case numbers
	 * 1-39 from currencyOrdinalMap, keeping array order. An empty array gives an empty array, and
	 * a null element throws NullPointerException from ordinal().
	 */
	protected static ExtCurrencyCode[] convertCurrencyCodes(CurrencyCharacter[] specialCharacters) {
		if (specialCharacters == null) {
			return null;
		}
		
		ExtCurrencyCode[] ret = new ExtCurrencyCode[specialCharacters.length];
		for (int i = 0; i < specialCharacters.length; i++) {
			switch (currencyOrdinalMap()[specialCharacters[i].ordinal()]) {
			case 1:
				ret[i] = ExtCurrencyCode.A;
				break;
			case 2:
				ret[i] = ExtCurrencyCode.B;
				break;
			case 3:
				ret[i] = ExtCurrencyCode.C;
				break;
			case 4:
				ret[i] = ExtCurrencyCode.D;
				break;
			case 5:
				ret[i] = ExtCurrencyCode.E;
				break;
			case 6:
				ret[i] = ExtCurrencyCode.F;
				break;
			case 7:
				ret[i] = ExtCurrencyCode.G;
				break;
			case 8:
				ret[i] = ExtCurrencyCode.H;
				break;
			case 9:
				ret[i] = ExtCurrencyCode.I;
				break;
			case 10:
				ret[i] = ExtCurrencyCode.J;
				break;
			case 11:
				ret[i] = ExtCurrencyCode.K;
				break;
			case 12:
				ret[i] = ExtCurrencyCode.L;
				break;
			case 13:
				ret[i] = ExtCurrencyCode.M;
				break;
			case 14:
				ret[i] = ExtCurrencyCode.N;
				break;
			case 15:
				ret[i] = ExtCurrencyCode.O;
				break;
			case 16:
				ret[i] = ExtCurrencyCode.P;
				break;
			case 17:
				ret[i] = ExtCurrencyCode.Q;
				break;
			case 18:
				ret[i] = ExtCurrencyCode.R;
				break;
			case 19:
				ret[i] = ExtCurrencyCode.S;
				break;
			case 20:
				ret[i] = ExtCurrencyCode.T;
				break;
			case 21:
				ret[i] = ExtCurrencyCode.U;
				break;
			case 22:
				ret[i] = ExtCurrencyCode.V;
				break;
			case 23:
				ret[i] = ExtCurrencyCode.W;
				break;
			case 24:
				ret[i] = ExtCurrencyCode.X;
				break;
			case 25:
				ret[i] = ExtCurrencyCode.Y;
				break;
			case 26:
				ret[i] = ExtCurrencyCode.Z;
				break;
			case 27:
				ret[i] = ExtCurrencyCode.RUPEE;
				break;
			case 28:
				ret[i] = ExtCurrencyCode.YEN;
				break;
			case 29:
				ret[i] = ExtCurrencyCode.POUND;
				break;
			case 30:
				ret[i] = ExtCurrencyCode.EURO;
				break;
			case 31:
				ret[i] = ExtCurrencyCode.WON;
				break;
			case 32:
				ret[i] = ExtCurrencyCode.DIRHAM;
				break;
			case 33:
				ret[i] = ExtCurrencyCode.RIYAL;
				break;
			case 34:
				ret[i] = ExtCurrencyCode.RIYAL_2;
				break;
			case 35:
				ret[i] = ExtCurrencyCode.DOLLAR;
				break;
			case 36:
				ret[i] = ExtCurrencyCode.SPACE;
				break;
			case 37:
				ret[i] = ExtCurrencyCode.SLASH_AND_DOT;
				break;
			case 38:
				ret[i] = ExtCurrencyCode.DOT;
				break;
			case 39:
				ret[i] = ExtCurrencyCode.YUAN;
				break;
			// Slot 0 means the constant has no case number, so the whole result becomes null
			// rather than an array with a gap.
			default:
				return null;
			}
		}
		return ret;
	}
	
	/**
	 * Maps TransactionType to the TransactionKind of the same name through
	 * transactionTypeOrdinalMap. For example, CASHBACK sits in slot 3 and becomes
	 * TransactionKind.CASHBACK. An unmapped constant reaches default and yields null, the same as
	 * a null argument.
	 */
	protected static TransactionKind convertTransactionType(TransactionType transactionType) {
		if (transactionType == null) {
			return null;
		}
		TransactionKind transactionKind = null;
        switch (transactionTypeOrdinalMap()[transactionType.ordinal()]) {
        case 1:
        	transactionKind = TransactionKind.GOODS;
        	break;
        case 2:
        	transactionKind = TransactionKind.SERVICES;
        	break;
        case 3:
        	transactionKind = TransactionKind.CASHBACK;
        	break;
        case 4:
        	transactionKind = TransactionKind.INQUIRY;
        	break;
        case 5:
        	transactionKind = TransactionKind.TRANSFER;
        	break;
        case 6:
        	transactionKind = TransactionKind.PAYMENT;
        	break;
        case 7:
        	transactionKind = TransactionKind.REFUND;
        	break;
        case 8:
        	transactionKind = TransactionKind.VOID;
        	break;
        case 9:
			transactionKind = TransactionKind.REVERSAL;
        	break;
        default:
        	break;
		}
		return transactionKind;
	}
	
	/**
	 * Maps CardEntryMode to the CardInputMode of the same name through entryModeOrdinalMap. The
	 * switch has no default, which is why the incomplete-switch warning is suppressed, so an
	 * unmapped constant leaves the result null.
	 */
	@SuppressWarnings("incomplete-switch")
	protected static CardInputMode convertEntryMode(CardEntryMode mode) {
		if (mode == null) {
			return null;
		}
		CardInputMode entryMode = null;
		switch (entryModeOrdinalMap()[mode.ordinal()]) {
		case 1:
			entryMode = CardInputMode.SWIPE_OR_INSERT;
			break;
		case 2:
			entryMode = CardInputMode.SWIPE;
			break;
		case 3:
			entryMode = CardInputMode.INSERT;
			break;
		case 4:
			entryMode = CardInputMode.TAP;
			break;
		}
		return entryMode;
	}
	
	/**
	 * Builds a new table with the same keys, each TerminalSettingResult value replaced by its
	 * TlvResult from convertTagStatus. Keys are cast to String and values to
	 * TerminalSettingResult, so other types throw ClassCastException. A null table throws
	 * NullPointerException at keySet().
	 */
	protected static Hashtable convertTagStatuses(Hashtable tlvStatuses) {
		Hashtable ret = new Hashtable();
		
		//keySet is not sorted
		
		Object[] tlvIds = tlvStatuses.keySet().toArray();
		// tlvIdsCopy is the same array object as tlvIds, so this sort orders the keys the loop
		// visits. The keys must be mutually Comparable, for example all Strings.
		Object[] tlvIdsCopy = tlvIds;
		Arrays.sort(tlvIdsCopy);
		
		for (Object key : tlvIds) {
			TerminalSettingResult status = (TerminalSettingResult) tlvStatuses.get(key);
			ret.put((String) key, convertTagStatus(status));
		}
		return ret;
	}
	
	/**
	 * Maps by case number, not by name: INVALID_LENGTH becomes LENGTH_INCORRECT,
	 * INVALID_TLV_FORMAT becomes TLV_INCORRECT, BOOTLOADER_NOT_SUPPORTED becomes
	 * BOOTLOADER_NOT_SUPPORT and TAG_NOT_ALLOWED_TO_ACCESS becomes TAG_NOT_ALLOWED_TO_CHANGE. The
	 * other constants keep their names, and an unmapped constant gives null.
	 */
	protected static TlvResult convertTagStatus(TerminalSettingResult tlvStatus) {
		if (tlvStatus == null) {
			return null;
		}
		TlvResult tlvResult = null;
		switch (tlvStatusOrdinalMap()[tlvStatus.ordinal()]) {
		 case 1:
			 tlvResult = TlvResult.SUCCESS;
			 break;
		 case 2:
			 tlvResult = TlvResult.TAG_NOT_FOUND;
			 break;
		 case 3:
			 tlvResult = TlvResult.LENGTH_INCORRECT;
			 break;
		 case 4:
			 tlvResult = TlvResult.TLV_INCORRECT;
			 break;
		 case 5:
			 tlvResult = TlvResult.BOOTLOADER_NOT_SUPPORT;
			 break;
		 case 6:
			 tlvResult = TlvResult.TAG_NOT_ALLOWED_TO_CHANGE;
			 break;
		 case 7:
			 tlvResult = TlvResult.USER_DEFINED_DATA_NOT_ENALBLED;
			 break;
		 case 8:
			 tlvResult = TlvResult.TAG_NOT_WRITTEN_CORRECTLY;
			 break;
		}
		return tlvResult;
	}
	
	/**
	 * Returns a new TransactionParams holding only countryCode and terminalType from the record; a
	 * null record gives null.
	 */
	protected static TransactionParams convertTlvRecord(CapkRecord tlvRecord) {
		if (tlvRecord == null) {
			return null;
		}
		TransactionParams ret = new TransactionParams();
		String maxTargetPercentage = tlvRecord.maxTargetPercentage;
		ret.countryCode = tlvRecord.countryCode;
		ret.terminalType = tlvRecord.terminalType;
		String terminalCapabilities = tlvRecord.terminalCapabilities;
		String targetPercentage = tlvRecord.targetPercentage;
		String applicationVersionNumber = tlvRecord.applicationVersionNumber;
		String additionalTerminalCapabilities = tlvRecord.additionalTerminalCapabilities;
		return ret;
	}
	
	/**
	 * Writes two uppercase hex digits per byte, high nibble first, so the output is twice the
	 * input length. For example, {0x3A, 0x00} gives "3A00" and an empty array gives "".
	 */
	protected static String toHexString(byte[] bytes) {
		char[] tempChar = new char[bytes.length << 1];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			// Masking with 0xFF first keeps negative bytes in 0-255, and >>> 4 then picks the high
			// nibble. For example, (byte) 0xC8 is -56 but masks to 200, which gives the digits C
			// and 8.
			tempChar[i << 1] = HEX_DIGITS[v >>> 4];
			tempChar[(i << 1) + 1] = HEX_DIGITS[v & 0xF];
		}
		return new String(tempChar);
	}
	
	/**
	 * Parses pairs of hex digits in either case, high nibble first; for example, "0a1F" gives
	 * {0x0A, 0x1F} and "" gives an empty array. A non-hex character throws
	 * IllegalArgumentException. With an odd length, charAt(i + 1) throws
	 * StringIndexOutOfBoundsException on the last pair, which is why isValidHex checks parity
	 * first.
	 */
	protected static byte[] fromHexString(String hex) {
		int len = hex.length();
		byte ret[] = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			if (Character.digit(hex.charAt(i), 16) == -1 || Character.digit(hex.charAt(i + 1), 16) == -1) {
				throw new IllegalArgumentException();
			}
			// The shifted high nibble plus the low nibble gives 0-255, and the byte cast wraps
			// values above 127, so 0xC8 is stored as -56.
			ret[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		}

		return ret;
	}
	
	/**
	 * Returns true only for a non-empty, even-length string of hex digits. The length checks come
	 * first so fromHexString never meets an odd tail, and any exception it throws counts as
	 * invalid.
	 */
	protected static boolean isValidHex(String hex) {
		if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) {
			return false;
		}
		
		try {
			fromHexString(hex);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Encodes a value as hex data according to valType, or returns null when the value fails that
	 * type's checks. Each branch handles only its listed value classes, so any other pairing, such
	 * as an Integer with byte[].class, leaves hexData null.
	 */
	private static String formatValueForType(Object value, Class valType) {
		String hexData = null;
		if (valType == byte[].class) {
			if (value instanceof String) {
				hexData = (String) value;
				// Odd-length hex gets leading zeros until it fills whole bytes, so "ABC" becomes
				// "0ABC" before validation.
				while (hexData.length() % 2 != 0) {
					hexData = "0" + hexData;
				}
				if (!isValidHex(hexData)) {
					return null;
				}
			}
			else if (value instanceof byte[]) {
				hexData = toHexString((byte[]) value);
			}
		}
		else if (valType == CardEntryMode.class) {
			if (value instanceof CardEntryMode) {
				CardEntryMode entryMode = (CardEntryMode) value;
                // The device codes differ from case order: SWIPE_OR_INSERT (case 1) is 03, SWIPE
                // is 01, INSERT is 02 and TAP is 04.
                switch (entryModeOrdinalMap()[entryMode.ordinal()]) {
                case 1:
                	hexData = "03";
                	break;
                case 2:
                	hexData = "01";
                	break;
                case 3:
                	hexData = "02";
                	break;
                case 4:
                	hexData = "04";
                	break;
                default:
                	return null;
				}
			}
		}
		else if (valType == Integer.class) {
			int num;
			if (value instanceof String) {
				// A non-numeric string throws NumberFormatException, which is not caught here.
				num = Integer.parseInt((String) value);
			}
			else if (value instanceof Integer) {
				num = ((Integer) value).intValue();
			}
			else {
				return null;
			}
			// Negatives are refused because Integer.toHexString would print them as eight-digit
			// two's complement.
			if (num < 0) {
				return null;
			}
			// Integer.toHexString gives lowercase digits with no leading zeros, so 10 becomes "a"
			// and then "0a" after padding.
			hexData = Integer.toHexString(num);
			
			while (hexData.length() % 2 != 0) {
				hexData = "0" + hexData;
			}
		}
		else if (valType == CurrencyCharacter[].class) {
			if (value instanceof CurrencyCharacter[]) {
				hexData = "";
				CurrencyCharacter[] characters = (CurrencyCharacter[]) value;
				for (int i = 0; i < characters.length; i++) {
					// Each character adds the hex of its byte array from CharacterGlyphs.glyphs,
					// in array order.
					hexData += toHexString((byte[]) CharacterGlyphs.glyphs.get(characters[i]));
				}
				// An empty array yields no data and is rejected.
				if (hexData.equals("")) {
					return null;
				}
			}
		}
		else if (valType == Boolean.class) {
			if (value instanceof String) {
				try {
					// Boolean.parseBoolean is true only for "true" in any letter case, so every
					// other string, such as "yes" or "1", encodes as 00.
					if (Boolean.parseBoolean((String) value) == false) {
						hexData = "00";
					}
					else {
						hexData = "01";
					}
				}
				catch (Exception e) {
					return null;
				}
			}
			else if (value instanceof Boolean) {
				if (((Boolean) value).booleanValue() == false) {
					hexData = "00";
				}
				else {
					hexData = "01";
				}
			}
		}
		else if (valType == String.class) {
			if (value instanceof String) {
				String valCopy = (String) value;
				// The string passes through as hex data without padding or validation.
				hexData = valCopy;
			}
		}
		else if (valType == CardBrand.class) {
			if (value instanceof CardBrand) {
				CardBrand brand = (CardBrand) value;
                // Case numbers from cardBrandOrdinalMap equal the emitted byte, so case 1 gives
                // "01".
                switch (cardBrandOrdinalMap()[brand.ordinal()]) {
                case 1:
                	hexData = "01";
                	break;
                case 2:
                	hexData = "02";
                	break;
                case 3:
                	hexData = "03";
                	break;
                default:
                	return null;
				}
			}
		}
		return hexData;
	}
	
	// input length, output hexString
	private static String encodeTagLength(int length) {
		// Under 128 the length is a single byte of hex: 5 gives "05" and 0 gives "00". Digits are
		// lowercase, as Integer.toString gives them.
		String hex = Integer.toString(length, 16);
		while (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		
		if (length < 128) {
			return hex;
		}
		
		int byteCount = hex.length() / 2;
		// Setting the high bit marks the long form, and the low bits count the length bytes that
		// follow. For example, 200 gives "81c8" and 300 gives "82012c".
		byteCount = byteCount | 0x80;
		return Integer.toString(byteCount, 16) + hex;
	}
	
	/**
	 * Returns tagId, then the BER length, then the value hex, or null when the tag is not listed
	 * or the value cannot be encoded. The tag is matched ignoring case but written out exactly as
	 * passed, so "df0e" stays lowercase in the result.
	 */
	protected static String buildTlvEntry(Object value, String tagId) {
		String hexData = null;
		if (tagId.equalsIgnoreCase("DF0E")) {
			// One-byte entry-mode code from formatValueForType; TAP, for example, gives DF0E0104.
			if ((hexData = formatValueForType(value, CardEntryMode.class)) == null) {
				return null;
			}
		}
		else if (tagId.equalsIgnoreCase("DF65")
			|| tagId.equalsIgnoreCase("DF60")
			|| tagId.equalsIgnoreCase("DF68")
			|| tagId.equalsIgnoreCase("DF67")
			|| tagId.equalsIgnoreCase("DF61")
			|| tagId.equalsIgnoreCase("DF64")
			|| tagId.equalsIgnoreCase("DF62")
			|| tagId.equalsIgnoreCase("DF63"))
				{
			// These tags take the decimal digits of the number written as four characters. For
			// example, 25 becomes "0025" and is sent as two bytes, while 10000 and above has five
			// digits and is rejected. A non-numeric string throws NumberFormatException.
			int num;
			if (value instanceof String) {
				num = Integer.parseInt((String) value);
			}
			else if (value instanceof Integer) {
				num = ((Integer) value).intValue();
			}
			else {
				return null;
			}
			if (num < 0) {
				return null;
			}
			hexData = String.valueOf(num);
			while (hexData.length() < 4) {
				hexData = "0" + hexData;
			}
			if (hexData.length() > 4) {
				return null;
			}
		}
		else if (tagId.equalsIgnoreCase("DF8234")) {
			// Same scheme with two decimal digits, so only 0-99 fit; 7 becomes "07" in one byte.
			int num;
			if (value instanceof String) {
				num = Integer.parseInt((String) value);
			}
			else if (value instanceof Integer) {
				num = ((Integer) value).intValue();
			}
			else {
				return null;
			}
			if (num < 0) {
				return null;
			}
			hexData = String.valueOf(num);
			while (hexData.length() < 2) {
				hexData = "0" + hexData;
			}
			if (hexData.length() > 2) {
				return null;
			}
		}
		else if (tagId.equalsIgnoreCase("DF39")) {
			// Unlike the decimal tags above, DF39 uses hex digits, so 300 becomes "012c". Anything
			// above 0xFFFF has more than four digits and is rejected before the left padding to
			// two bytes.
			if ((hexData = formatValueForType(value, Integer.class)) == null) {
				return null;
			}
			if (hexData.length() > 4) {
				return null;
			}
			while (hexData.length() < 4) {
				hexData = "0" + hexData;
			}
		}
		else if (tagId.equalsIgnoreCase("DF8236")
			|| tagId.equalsIgnoreCase("DF826C")
			|| tagId.equalsIgnoreCase("DF826D")
			|| tagId.equalsIgnoreCase("DF8235"))
		{
			if ((hexData = formatValueForType(value, String.class)) == null) {
				return null;
			}
		}
		else if (tagId.equalsIgnoreCase("DF32")) {
			// The length covers the glyph bytes of all characters together.
			if ((hexData = formatValueForType(value, CurrencyCharacter[].class)) == null) {
				return null;
			}
		}
		else if (tagId.equalsIgnoreCase("DF14")
			|| tagId.equalsIgnoreCase("DF21")
			|| tagId.equalsIgnoreCase("CA")
			|| tagId.equalsIgnoreCase("DF824B")
			|| tagId.equalsIgnoreCase("9F22")
			|| tagId.equalsIgnoreCase("DF824F")
			|| tagId.equalsIgnoreCase("DF824D")
			|| tagId.equalsIgnoreCase("DF824A")
			|| tagId.equalsIgnoreCase("DF824E")
			|| tagId.equalsIgnoreCase("DF8250")
			|| tagId.equalsIgnoreCase("DF8254")
			|| tagId.equalsIgnoreCase("DF8255")
			|| tagId.equalsIgnoreCase("DF8256")
			|| tagId.equalsIgnoreCase("DF5C")
			|| tagId.equalsIgnoreCase("DF1E")
			|| tagId.equalsIgnoreCase("DF1D")
			|| tagId.equalsIgnoreCase("DF827D")
			|| tagId.equalsIgnoreCase("DF8303"))
			{
			// Accepts a hex string or a byte array. The length check also rejects an empty byte
			// array, which toHexString turns into "".
			if ((hexData = formatValueForType(value, byte[].class)) == null || hexData.length() == 0) {
				return null;
			}
		}
		else if (tagId.equalsIgnoreCase("DF8318")) {
			// One-byte brand code; the brand in slot 1 gives DF83180101.
			if ((hexData = formatValueForType(value, CardBrand.class)) == null) {
				return null;
			}
		}
		
		if (hexData != null) {
			// Length is counted in bytes, as half the hex character count; for example, "0025"
			// under DF65 gives DF65020025.
			return tagId + encodeTagLength(hexData.length() / 2) + hexData;
		}
		
		return null;
	}
	
	/**
	 * Builds five concatenated TLVs in fixed order: 9F02 amount, 9F03 other amount, 5F2A currency,
	 * 5F36 decimal count and 9C type code. It returns null when an input is missing, of the wrong
	 * class or out of range, or when the currency is not in tagFormatRules. A null amount or other
	 * amount stands for zero.
	 */
	protected static String buildAmountTlv(Object amountObj, Object otherAmountObj, Object currencyCodeObj, Object transactionTypeObj) {
		if (currencyCodeObj == null || transactionTypeObj == null) {
			return null;
		}
		
		String amount = "";
		if (amountObj != null) {
			if (amountObj instanceof Float || amountObj instanceof Double || amountObj instanceof Short
				|| amountObj instanceof Integer || amountObj instanceof Long || amountObj instanceof String) {
				// A comma becomes a dot, so "12,50" reads as 12.50. For Float and Double a
				// trailing ".0" is cut, so 100.0 becomes "100" and passes the zero-decimal
				// pattern. A Double printed in exponent form, such as 1.0E7, keeps the E and later
				// fails the pattern.
				amount = String.valueOf(amountObj).replaceAll(",", ".");
				if ((amountObj instanceof Float || amountObj instanceof Double) && amount.endsWith(".0")) {
					amount = amount.substring(0, amount.length() - 2);
				}
			}
			else {
				return null;
			}
		}
		String otherAmount = "";
		if (otherAmountObj != null) {
			if (otherAmountObj instanceof Float || otherAmountObj instanceof Double || otherAmountObj instanceof Short
				|| otherAmountObj instanceof Integer || otherAmountObj instanceof Long || otherAmountObj instanceof String) {
				otherAmount = String.valueOf(otherAmountObj).replaceAll(",", ".");
				if ((otherAmountObj instanceof Float || otherAmountObj instanceof Double) && otherAmount.endsWith(".0")) {
					otherAmount = otherAmount.substring(0, otherAmount.length() - 2);
				}
			}
			else {
				return null;
			}
		}
		String currencyCode = "";
		if (currencyCodeObj instanceof String || currencyCodeObj instanceof byte[]) {
			if (currencyCodeObj instanceof String) {
				currencyCode = (String) currencyCodeObj;
			}
			else if (currencyCodeObj instanceof byte[]) {
				currencyCode = toHexString((byte[]) currencyCodeObj);
			}
			// Codes longer than four hex digits are rejected and shorter ones are left-padded, so
			// "840" and the bytes {0x08, 0x40} both become "0840", the form tagFormatRules uses
			// for its keys.
			if (currencyCode.length() > 4) {
				return null;
			}
			
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
			
			if (!isValidHex(currencyCode)) {
				return null;
			}
			
		}
		else {
			return null;
		}
		
		TransactionType transactionType;
		if (transactionTypeObj instanceof TransactionType) {
			transactionType = (TransactionType) transactionTypeObj;
		}
		else {
			return null;
		}
		
		// Missing amounts count as zero, so 9F02 and 9F03 are always both written.
		if (amount.equals("")) {
			amount = "0";
		}
		if (otherAmount.equals("")) {
			otherAmount = "0";
		}
		
		if (tagFormatRules.containsKey(currencyCode)) {
			int decimalCount = ((Integer) tagFormatRules.get(currencyCode)).intValue();
			String amountRegex;
			if (decimalCount > 0) {
				// The integer part may have up to 12 minus the decimal count digits, and the
				// fraction at most the decimal count, so both fit in 12 digits. With 2 decimals,
				// for example, one to ten integer digits are allowed plus an optional one or two
				// decimals. Signs, spaces and a second dot fail the match.
				amountRegex = "\\d{1," + (12 - decimalCount) + "}(\\.\\d{1," + decimalCount + "})?";
			}
			else {
				amountRegex = "\\d{1,12}";
			}
			
			if (!Pattern.matches(amountRegex, amount)) {
				return null;
			}
			if (!Pattern.matches(amountRegex, otherAmount)) {
				return null;
			}
			double amountDouble = Double.parseDouble(amount);
			double otherAmountDouble = Double.parseDouble(otherAmount);
			// Sale-like types need a positive amount and CASHBACK needs a positive other amount.
			// INQUIRY, VOID and REVERSAL accept any amounts that match the pattern, including
			// zero.
			if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT
				|| transactionType == TransactionType.REFUND) {
				if (amountDouble <= 0) {
					return null;
				}
			}
			else if (transactionType == TransactionType.CASHBACK) {
				if (otherAmountDouble <= 0) {
					return null;
				}
			}
			String data = "";
			
			// pad the amount
			String left = "";
			String right = "";
			// Splits at the dot; the pattern has already allowed at most one.
			int pos = amount.indexOf(".");
			if (pos != -1) {
				left = amount.substring(0, pos);
				right = amount.substring(pos + 1);
			}
			else {
				left = amount;
			}
			// Left-pads the integer part and right-pads the fraction so the digits total 12 with
			// the decimal point implied. For example, "12.5" with 2 decimals becomes "0000000012"
			// plus "50", written as six bytes: 9F0206000000001250.
			while (left.length() < (12 - decimalCount)) {
				left = "0" + left;
			}
			while (right.length() < decimalCount) {
				right = right + "0";
			}
			amount = left + right;
			data += "9F02" + encodeTagLength(amount.length() / 2) + amount;
			
			// pad the other amount
			left = "";
			right = "";
			pos = otherAmount.indexOf(".");
			if (pos != -1) {
				left = otherAmount.substring(0, pos);
				right = otherAmount.substring(pos + 1);
			}
			else {
				left = otherAmount;
			}
			// Same padding as the amount; with no other amount this gives twelve zeros.
			while (left.length() < (12 - decimalCount)) {
				left = "0" + left;
			}
			while (right.length() < decimalCount) {
				right = right + "0";
			}
			otherAmount = left + right;
			data += "9F03" + encodeTagLength(otherAmount.length() / 2) + otherAmount;
			
			// currencyCode has exactly four hex characters here, so the length byte is 02, as in
			// 5F2A020840.
			data += "5F2A" + encodeTagLength(currencyCode.length() / 2) + currencyCode;
			
			// The decimal count goes out as one hex byte: 2 gives "02" and the TLV 5F360102.
			String tempStr = formatValueForType(Integer.valueOf(decimalCount), Integer.class);
			data += "5F36" + encodeTagLength(tempStr.length() / 2) + tempStr;
			
			// One code for each TransactionType; a type not listed leaves the label empty, and 9C
			// is then written with length 00.
			String transLabel = ""; // fill with transaction type label
			if (transactionType == TransactionType.GOODS) {
				transLabel = "04";
			}
			else if (transactionType == TransactionType.SERVICES) {
				transLabel = "08";
			}
			else if (transactionType == TransactionType.CASHBACK) {
				transLabel = "02";
			}
			else if (transactionType == TransactionType.INQUIRY) {
				transLabel = "06";
			}
			else if (transactionType == TransactionType.TRANSFER) {
				transLabel = "10";
			}
			else if (transactionType == TransactionType.PAYMENT) {
				transLabel = "12";
			}
			else if (transactionType == TransactionType.REFUND) {
				transLabel = "14";
			}
			else if (transactionType == TransactionType.VOID) {
				transLabel = "5A";
			}
			else if (transactionType == TransactionType.REVERSAL) {
				transLabel = "5B";
			}
			data += "9C" + encodeTagLength(transLabel.length() / 2) + transLabel;
			
			// For 12.5 in 0840 with GOODS, the whole result is 9F0206000000001250,
			// 9F0306000000000000, 5F2A020840, 5F360102 and 9C0104, joined with no separators.
			return data;
		}
		else {
			// A currency with no entry has no known decimal count, so no amount can be padded.
			return null;
		}
	}

	/**
	 * XORs two hex strings byte by byte and returns uppercase hex. Odd-length or non-hex input
	 * throws from fromHexString, which is not caught here.
	 */
	protected static String xorHex(String a, String b) {
		byte aBytes[] = TlvUtils.fromHexString(a);
		byte bBytes[] = TlvUtils.fromHexString(b);
		// An empty input on either side gives an empty string.
		if (aBytes == null || bBytes == null || aBytes.length == 0 || bBytes.length == 0) {
			return "";
		}
		// Only the overlapping prefix is XORed, so "FF00" with "0F" gives "F0".
		int len = aBytes.length;
		if (bBytes.length < len) {
			len = bBytes.length;
		}

		byte[] xorBytes = new byte[len];
		for (int i = 0; i < len; i++) {
			xorBytes[i] = (byte) (aBytes[i] ^ bBytes[i]);
		}
		return TlvUtils.toHexString(xorBytes);
	}
	
	// splits a concatenated list of BER tag ids into single tags
	protected static List parseTagList(String tlv) {
		// Reads BER tag bytes: a first byte whose low five bits are all 1 starts a multi-byte tag,
		// and each later byte with its high bit set continues it. The first byte that ends the tag
		// flushes the collected hex into the list. For example, "9F025F2A9C" gives [9F02, 5F2A,
		// 9C], and "DF8234" gives one tag. A tag cut short at the end of input is dropped, and
		// odd-length or non-hex input throws from fromHexString.
		List ret = new ArrayList();
		byte tlvBytes[] = fromHexString(tlv);
		int constructedFlag = 0;
		String tagId = "";
		for (int i = 0; i < tlvBytes.length; i++) {
			// Appends the byte as two uppercase hex digits before deciding whether the tag goes
			// on.
			tagId += new String(new char[] { HEX_DIGITS[(tlvBytes[i] & 0xFF) >>> 4], HEX_DIGITS[(tlvBytes[i] & 0xFF) & 0xF] });
			if (constructedFlag == 0 && (tlvBytes[i] & 0x1F) == 0x1F) {
				constructedFlag++;
			}
			else if (constructedFlag > 0 && (tlvBytes[i] & 0x80) == 0x80) {
				constructedFlag++;
			}
			else {
				constructedFlag = 0;
				ret.add(tagId);
				tagId = "";
			}
		}
		return ret;
	}
    /**
     * Builds the array once, indexed by CurrencyCharacter ordinal, holding the case numbers
     * convertCurrencyCodes switches on. Each assignment sits in its own try because naming a
     * constant absent from the runtime enum throws NoSuchFieldError. That slot then stays 0 and
     * falls to the default branch.
     */
    private static int[] currencyOrdinalMap() {
        int[] arr = currencyOrdinals;
        if (arr != null) {
            return arr;
        }
        // Sized from values() so every present constant has a slot, defaulting to 0.
        int[] tempArr = new int[CurrencyCharacter.values().length];
        try {
            tempArr[CurrencyCharacter.A.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        try {
            tempArr[CurrencyCharacter.B.ordinal()] = 2;
        } catch (NoSuchFieldError e3) {
        }
        try {
            tempArr[CurrencyCharacter.C.ordinal()] = 3;
        } catch (NoSuchFieldError e4) {
        }
        try {
            tempArr[CurrencyCharacter.D.ordinal()] = 4;
        } catch (NoSuchFieldError e5) {
        }
        try {
            tempArr[CurrencyCharacter.DIRHAM.ordinal()] = 32;
        } catch (NoSuchFieldError e6) {
        }
        try {
            tempArr[CurrencyCharacter.DOLLAR.ordinal()] = 35;
        } catch (NoSuchFieldError e7) {
        }
        try {
            tempArr[CurrencyCharacter.DOT.ordinal()] = 38;
        } catch (NoSuchFieldError e8) {
        }
        try {
            tempArr[CurrencyCharacter.E.ordinal()] = 5;
        } catch (NoSuchFieldError e9) {
        }
        try {
            tempArr[CurrencyCharacter.EURO.ordinal()] = 30;
        } catch (NoSuchFieldError e10) {
        }
        try {
            tempArr[CurrencyCharacter.F.ordinal()] = 6;
        } catch (NoSuchFieldError e11) {
        }
        try {
            tempArr[CurrencyCharacter.G.ordinal()] = 7;
        } catch (NoSuchFieldError e12) {
        }
        try {
            tempArr[CurrencyCharacter.H.ordinal()] = 8;
        } catch (NoSuchFieldError e13) {
        }
        try {
            tempArr[CurrencyCharacter.I.ordinal()] = 9;
        } catch (NoSuchFieldError e14) {
        }
        try {
            tempArr[CurrencyCharacter.J.ordinal()] = 10;
        } catch (NoSuchFieldError e15) {
        }
        try {
            tempArr[CurrencyCharacter.K.ordinal()] = 11;
        } catch (NoSuchFieldError e16) {
        }
        try {
            tempArr[CurrencyCharacter.L.ordinal()] = 12;
        } catch (NoSuchFieldError e17) {
        }
        try {
            tempArr[CurrencyCharacter.M.ordinal()] = 13;
        } catch (NoSuchFieldError e18) {
        }
        try {
            tempArr[CurrencyCharacter.N.ordinal()] = 14;
        } catch (NoSuchFieldError e19) {
        }
        try {
            tempArr[CurrencyCharacter.O.ordinal()] = 15;
        } catch (NoSuchFieldError e20) {
        }
        try {
            tempArr[CurrencyCharacter.P.ordinal()] = 16;
        } catch (NoSuchFieldError e21) {
        }
        try {
            tempArr[CurrencyCharacter.POUND.ordinal()] = 29;
        } catch (NoSuchFieldError e22) {
        }
        try {
            tempArr[CurrencyCharacter.Q.ordinal()] = 17;
        } catch (NoSuchFieldError e23) {
        }
        try {
            tempArr[CurrencyCharacter.R.ordinal()] = 18;
        } catch (NoSuchFieldError e24) {
        }
        try {
            tempArr[CurrencyCharacter.RIYAL.ordinal()] = 33;
        } catch (NoSuchFieldError e25) {
        }
        try {
            tempArr[CurrencyCharacter.RIYAL_2.ordinal()] = 34;
        } catch (NoSuchFieldError e26) {
        }
        try {
            tempArr[CurrencyCharacter.RUPEE.ordinal()] = 27;
        } catch (NoSuchFieldError e27) {
        }
        try {
            tempArr[CurrencyCharacter.S.ordinal()] = 19;
        } catch (NoSuchFieldError e28) {
        }
        try {
            tempArr[CurrencyCharacter.SLASH_AND_DOT.ordinal()] = 37;
        } catch (NoSuchFieldError e29) {
        }
        try {
            tempArr[CurrencyCharacter.SPACE.ordinal()] = 36;
        } catch (NoSuchFieldError e30) {
        }
        try {
            tempArr[CurrencyCharacter.T.ordinal()] = 20;
        } catch (NoSuchFieldError e31) {
        }
        try {
            tempArr[CurrencyCharacter.U.ordinal()] = 21;
        } catch (NoSuchFieldError e32) {
        }
        try {
            tempArr[CurrencyCharacter.V.ordinal()] = 22;
        } catch (NoSuchFieldError e33) {
        }
        try {
            tempArr[CurrencyCharacter.W.ordinal()] = 23;
        } catch (NoSuchFieldError e34) {
        }
        try {
            tempArr[CurrencyCharacter.WON.ordinal()] = 31;
        } catch (NoSuchFieldError e35) {
        }
        try {
            tempArr[CurrencyCharacter.X.ordinal()] = 24;
        } catch (NoSuchFieldError e36) {
        }
        try {
            tempArr[CurrencyCharacter.Y.ordinal()] = 25;
        } catch (NoSuchFieldError e37) {
        }
        try {
            tempArr[CurrencyCharacter.YEN.ordinal()] = 28;
        } catch (NoSuchFieldError e38) {
        }
        try {
            tempArr[CurrencyCharacter.YUAN.ordinal()] = 39;
        } catch (NoSuchFieldError e39) {
        }
        try {
            tempArr[CurrencyCharacter.Z.ordinal()] = 26;
        } catch (NoSuchFieldError e40) {
        }
        // Stored only after filling, so later calls return the complete cached array.
        currencyOrdinals = tempArr;
        return tempArr;
    }

    /**
     * Same pattern for TransactionType; the numbers match the cases in convertTransactionType,
     * with GOODS as 1.
     */
    private static int[] transactionTypeOrdinalMap() {
        int[] arr = transactionTypeOrdinals;
        if (arr != null) {
            return arr;
        }
        int[] tempArr = new int[TransactionType.values().length];
        try {
            tempArr[TransactionType.CASHBACK.ordinal()] = 3;
        } catch (NoSuchFieldError e2) {
        }
        try {
            tempArr[TransactionType.GOODS.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            tempArr[TransactionType.INQUIRY.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            tempArr[TransactionType.PAYMENT.ordinal()] = 6;
        } catch (NoSuchFieldError e5) {
        }
        try {
            tempArr[TransactionType.REFUND.ordinal()] = 7;
        } catch (NoSuchFieldError e6) {
        }
        try {
            tempArr[TransactionType.REVERSAL.ordinal()] = 9;
        } catch (NoSuchFieldError e7) {
        }
        try {
            tempArr[TransactionType.SERVICES.ordinal()] = 2;
        } catch (NoSuchFieldError e8) {
        }
        try {
            tempArr[TransactionType.TRANSFER.ordinal()] = 5;
        } catch (NoSuchFieldError e9) {
        }
        try {
            tempArr[TransactionType.VOID.ordinal()] = 8;
        } catch (NoSuchFieldError e10) {
        }
        transactionTypeOrdinals = tempArr;
        return tempArr;
    }

    /**
     * Shared by convertEntryMode and the CardEntryMode branch of formatValueForType. Both rely on
     * SWIPE_OR_INSERT=1, SWIPE=2, INSERT=3 and TAP=4.
     */
    private static int[] entryModeOrdinalMap() {
        int[] arr = entryModeOrdinals;
        if (arr != null) {
            return arr;
        }
        int[] tempArr = new int[CardEntryMode.values().length];
        try {
            tempArr[CardEntryMode.INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError e2) {
        }
        try {
            tempArr[CardEntryMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError e3) {
        }
        try {
            tempArr[CardEntryMode.SWIPE_OR_INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {
        }
        try {
            tempArr[CardEntryMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError e5) {
        }
        entryModeOrdinals = tempArr;
        return tempArr;
    }

    /**
     * Case numbers for convertTagStatus, assigned by target meaning; INVALID_LENGTH, for example,
     * gets 3, the case that yields LENGTH_INCORRECT.
     */
    private static int[] tlvStatusOrdinalMap() {
        int[] arr = tlvStatusOrdinals;
        if (arr != null) {
            return arr;
        }
        int[] tempArr = new int[TerminalSettingResult.values().length];
        try {
            tempArr[TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED.ordinal()] = 5;
        } catch (NoSuchFieldError e2) {
        }
        try {
            tempArr[TerminalSettingResult.INVALID_LENGTH.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            tempArr[TerminalSettingResult.INVALID_TLV_FORMAT.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            tempArr[TerminalSettingResult.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e5) {
        }
        try {
            tempArr[TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            tempArr[TerminalSettingResult.TAG_NOT_FOUND.ordinal()] = 2;
        } catch (NoSuchFieldError e7) {
        }
        try {
            tempArr[TerminalSettingResult.TAG_NOT_WRITTEN_CORRECTLY.ordinal()] = 8;
        } catch (NoSuchFieldError e8) {
        }
        try {
            tempArr[TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED.ordinal()] = 7;
        } catch (NoSuchFieldError e9) {
        }
        tlvStatusOrdinals = tempArr;
        return tempArr;
    }

    /**
     * Case numbers for the CardBrand branch of formatValueForType, which writes each number as the
     * one-byte brand code.
     */
    private static int[] cardBrandOrdinalMap() {
        int[] arr = cardBrandOrdinals;
        if (arr != null) {
            return arr;
        }
        int[] tempArr = new int[CardBrand.values().length];
        try {
            tempArr[CardBrand.Master.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            tempArr[CardBrand.UnionPay.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            tempArr[CardBrand.Visa.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {
        }
        cardBrandOrdinals = tempArr;
        return tempArr;
    }
}
