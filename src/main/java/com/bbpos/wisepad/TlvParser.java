package com.bbpos.wisepad;

import com.bbpos.app.controller.BBDeviceController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV text (hex) and the translation of the controller's enums to the new-protocol
 * controller's enums of the same names.
 */
final class TlvParser {
	private static int[] encryptionMethodMap, encryptionKeySourceMap, paddingMethodMap, keyUsageMap;

	private TlvParser() {
	}

	/**
	 * The top-level items in order: name = tag, value = the length field as sent, type = the
	 * value, all upper-case hex, so name + value + type gives the item back.
	 */
	static List<ElementNode> splitTlv(String hex) {
		List<ElementNode> items = new ArrayList<ElementNode>();
		int i = 0;
		// Upper-cased so names and values come out upper-case; parseTlv lower-cases its keys
		// again.
		hex = hex.toUpperCase();
		// An item needs at least a tag byte and a length byte (4 hex characters); a shorter
		// remainder is dropped without error.
		while (i + 4 <= hex.length()) {
			int tagStart = i;
			int first = Integer.parseInt(hex.substring(i, i + 2), 16);
			i += 2;
			// Low five bits all set means more tag bytes follow, up to the first without bit 0x80:
			// "9F02..." gives the tag 9F02.
			if ((first & 0x1F) == 0x1F) {
				// A tag or length that runs past the text throws StringIndexOutOfBoundsException
				// rather than the IllegalArgumentException below.
				while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0) {
					i += 2;
				}
				i += 2;
			}
			ElementNode item = new ElementNode();
			item.name = hex.substring(tagStart, i);
			int lengthStart = i;
			int length = Integer.parseInt(hex.substring(i, i + 2), 16);
			i += 2;
			// A first length byte above 0x80 gives the count of length bytes that follow: 82 01 00
			// is 256 bytes, or 512 hex characters.
			if (length > 0x80) {
				int count = length & 0x7F;
				length = Integer.parseInt(hex.substring(i, i + 2 * count), 16);
				i += 2 * count;
			}
			item.value = hex.substring(lengthStart, i);
			if (i + 2 * length > hex.length()) {
				throw new IllegalArgumentException("TLV item " + item.name + " runs past the end");
			}
			item.type = hex.substring(i, i + 2 * length);
			item.required = (first & 0x20) != 0; // constructed: its value is TLV again
			i += 2 * length;
			items.add(item);
		}
		return items;
	}

	/**
	 * Case-insensitive; gives the first match, or null when the tag is absent.
	 */
	static ElementNode findTag(List<ElementNode> items, String tag) {
		for (ElementNode item : items) {
			if (item.name.equalsIgnoreCase(tag)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Every item, those inside constructed items too, keyed by the lower-case tag. The reader's
	 * masked PAN (C4, else the PAN 5A) is also given lower-case as "maskedPAN", with masked
	 * digits as 'f', and the KSN of the online message (C0) as "onlineMessageKsn".
	 */
	static Hashtable<String, String> parseTlv(String hex) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		collect(hex, result);
		// C4 is used whenever present; 5A is used only when C4 is absent.
		String pan = result.containsKey("c4") ? result.get("c4") : result.get("5a");
		if (pan != null) {
			result.put("maskedPAN", pan.toLowerCase());
		}
		if (result.containsKey("c0")) {
			result.put("onlineMessageKsn", result.get("c0"));
		}
		return result;
	}

	private static void collect(String hex, Hashtable<String, String> result) {
		for (ElementNode item : splitTlv(hex)) {
			// A repeated tag keeps the last value read, nested items included, since put replaces
			// the earlier entry.
			result.put(item.name.toLowerCase(), item.type);
			if (item.required) {
				// The constructed item keeps its whole value under its own tag, and its inner
				// items are added as well.
				collect(item.type, result);
			}
		}
	}

	/**
	 * Matched by constant name, so a constant renamed on either side maps to null.
	 */
	static BBDeviceController.TransactionType convertTransactionType(WisePadController.TransactionType type) {
		return convert(BBDeviceController.TransactionType.class, type);
	}

	static BBDeviceController.CheckCardMode convertCheckCardMode(WisePadController.CheckCardMode mode) {
		return convert(BBDeviceController.CheckCardMode.class, mode);
	}

	/**
	 * Keeps length and order; an element with no counterpart becomes null in its slot.
	 */
	static BBDeviceController.CurrencyCharacter[] convertCurrencyCharacters(WisePadController.CurrencyCharacter[] characters) {
		BBDeviceController.CurrencyCharacter[] result = new BBDeviceController.CurrencyCharacter[characters.length];
		for (int i = 0; i < characters.length; i++) {
			result[i] = convert(BBDeviceController.CurrencyCharacter.class, characters[i]);
		}
		return result;
	}

	/** The constant of the same name, or null when there is none. */
	private static <T extends Enum<T>> T convert(Class<T> type, Enum<?> value) {
		try {
			return value == null ? null : Enum.valueOf(type, value.name());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Switch maps: ordinal to the case number (1 + position in the enum's declaration). */
	static int[] getEncryptionMethodMap() {
		// Built on the first call, then the same array is returned every time.
		return encryptionMethodMap != null ? encryptionMethodMap : (encryptionMethodMap = caseNumbers(WisePadController.EncryptionMethod.values()));
	}

	static int[] getEncryptionKeySourceMap() {
		return encryptionKeySourceMap != null ? encryptionKeySourceMap : (encryptionKeySourceMap = caseNumbers(WisePadController.EncryptionKeySource.values()));
	}

	static int[] getEncryptionPaddingMethodMap() {
		return paddingMethodMap != null ? paddingMethodMap : (paddingMethodMap = caseNumbers(WisePadController.EncryptionPaddingMethod.values()));
	}

	static int[] getKeyUsageMap() {
		return keyUsageMap != null ? keyUsageMap : (keyUsageMap = caseNumbers(WisePadController.EncryptionKeyUsage.values()));
	}

	private static int[] caseNumbers(Enum<?>[] values) {
		int[] map = new int[values.length];
		for (Enum<?> value : values) {
			// The third constant (ordinal 2) maps to 3; every slot is filled, so 0 never appears.
			map[value.ordinal()] = value.ordinal() + 1;
		}
		return map;
	}
}
