/*
 * Turns a card data block from the reader into named text fields. The first byte picks one of
 * eight layouts (0x16, 0x54, 0x36, 0x46, 0x55, 0x60, 0x61, 0x64), and the constructor copies each
 * field from its offset, mostly as hex text and sometimes as raw characters. If the first byte
 * matches no layout, every field stays empty. toHashtable publishes the fields under the
 * listener's key names and logs them; decode and getTrackDataString call it with a new parser and
 * with this one. Each layout needs the buffer to reach its last fixed field, or arraycopy throws
 * ArrayIndexOutOfBoundsException.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * CardData
 * parses card data returned by the device
 */
public final class TrackDataParser {
	/**
	 * Set to the first byte in hex, so callers can tell which layout filled the other fields.
	 */
	String formatId;
	String maskedPan;
	String pan;
	String expiryDate;
	String cardholderName;
	String ksn;
	String serviceCode;
	String track1Length;
	String track2Length;
	String track3Length;
	String encTracks;
	String encTrack1;
	String encTrack2;
	String encTrack3;
	String partialTrack;
	String productType;
	String trackEncoding;
	String finalMessage;
	String randomNumber;
	String encWorkingKey;

	/**
	 * Every field starts as an empty string, so a field the chosen layout does not carry is
	 * published as empty. The buffer must hold at least one byte, because byte 0 is read
	 * unguarded.
	 */
	TrackDataParser(byte[] apduBuffer){
		formatId = "";
		maskedPan = "";
		pan = "";
		expiryDate = "";
		cardholderName = "";
		ksn = "";
		serviceCode = "";
		track1Length = "";
		track2Length = "";
		track3Length = "";
		encTracks = "";
		encTrack1 = "";
		encTrack2 = "";
		encTrack3 = "";
		partialTrack = "";
		productType = "";
		trackEncoding = "";
		finalMessage = "";
		randomNumber = "";
		encWorkingKey = "";

		// Layout 0x16: byte 1 is the masked PAN length, bytes 2-3 and 4-5 are the hex shown at the
		// start and end of the masked PAN, 6-7 the expiry, 8-33 track text, 34-43 the KSN and
		// 44-107 the encrypted tracks, so at least 108 bytes are needed.
		if (apduBuffer[0] == 0x16) {
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));
			// The 0xff mask makes a length byte of 0x80 or more count as 128-255 rather than going
			// negative.
			int pinOrMsrLength = 0xff & apduBuffer[1];
			int offset = 0;

			byte[] pinEntryTemp = new byte[2];
			System.arraycopy(apduBuffer, 2+offset, pinEntryTemp, 0, pinEntryTemp.length);
			String pinEntryOrEncTrackTemp = HexUtil.toHexString(pinEntryTemp);		// 2 bytes

			byte[] encTrackTemp = new byte[2];
			System.arraycopy(apduBuffer, 4+offset, encTrackTemp, 0, encTrackTemp.length);
			String encTrack = HexUtil.toHexString(encTrackTemp);						// 2 bytes

			maskedPan = pinEntryOrEncTrackTemp;
			// The number of X's is the length byte minus the lengths of the two hex strings. With
			// four characters each and a length of 16, eight X's fill the middle; a length of 8 or
			// less adds none.
			for (int i=0; i<pinOrMsrLength-pinEntryOrEncTrackTemp.length()-encTrack.length(); i++) {
				maskedPan = maskedPan + "X";
			}
			maskedPan = maskedPan + encTrack;

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 6+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = HexUtil.toHexString(expiryDateTemp);							// 2 bytes

			byte[] cardholderNameTemp = new byte[26];
			System.arraycopy(apduBuffer, 8+offset, cardholderNameTemp, 0, cardholderNameTemp.length);
			// All 26 bytes are kept as text, decoded with the platform default charset.
			partialTrack = new String(cardholderNameTemp);								// 26 bytes

			int index;
			// The name is the text before the first '^', so "NAME^REST" gives "NAME". With no '^',
			// the whole 26-character text, trailing bytes included, becomes the name.
			if ((index = partialTrack.indexOf("^")) >= 0) {
				cardholderName = partialTrack.substring(0, index);
			} else {
				cardholderName = partialTrack;
			}

			byte[] ksnTemp = new byte[10];
			System.arraycopy(apduBuffer, 34+offset, ksnTemp, 0, ksnTemp.length);
			ksn = HexUtil.toHexString(ksnTemp);										// 10 bytes

			byte[] encTracksTemp = new byte[64];
			System.arraycopy(apduBuffer, 44+offset, encTracksTemp, 0, encTracksTemp.length);
			encTracks = HexUtil.toHexString(encTracksTemp);							// 64 bytes
		} else if (apduBuffer[0] == 0x54) {
			// Layout 0x54: byte 2 is a presence flag byte, and the optional fields follow from
			// byte 3, each read only when its bit is set. Byte 1 is not read.
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));

			int offset = 1;
			// fields follow the presence flags byte in this order
			int index = offset+2;
			
			// index moves only past fields that are present, so the bit tests must keep the order
			// of the fields in the block. With flags 0xC0 the masked PAN takes bytes 3-8 and the
			// expiry takes bytes 9-10.
			if ((apduBuffer[offset+1] & 0x80) != 0) {	// hasMaskedPAN
				int panIndex = 0;
				// The length byte sits at byte 3, right after the flags. The three leading bytes
				// follow at 4-6 and the two trailing bytes at 7-8.
				int maskedPANLength = 0xff & apduBuffer[offset+2];
				byte[] maskedPANTemp = new byte[3];
				System.arraycopy(apduBuffer, 3+offset, maskedPANTemp, 0, maskedPANTemp.length);
				String maskedPANStart = HexUtil.toHexString(maskedPANTemp);			// 3 bytes
				panIndex += maskedPANTemp.length;
				byte[] maskedPANEnd = new byte[2];
				System.arraycopy(apduBuffer, 3+panIndex+offset, maskedPANEnd, 0, maskedPANEnd.length);
				String maskedPANEndString = HexUtil.toHexString(maskedPANEnd);			// 2 bytes
				panIndex += maskedPANEnd.length;

				maskedPan = maskedPANStart;
				for (int i=0; i<maskedPANLength-maskedPANStart.length()-maskedPANEndString.length(); i++) {
					maskedPan = maskedPan + "X";
				}
				
				maskedPan = maskedPan + maskedPANEndString;
				// Moves index to byte 9, the first byte after the masked PAN.
				index = 3+panIndex+offset;
			}

			if ((apduBuffer[offset+1] & 0x40) != 0) {	// hasExpiryDate
				byte[] expiryDateTemp = new byte[2];
				System.arraycopy(apduBuffer, index, expiryDateTemp, 0, expiryDateTemp.length);
				expiryDate = HexUtil.toHexString(expiryDateTemp);						// 2 bytes
				index += expiryDateTemp.length;
			}

			if ((apduBuffer[offset+1] & 0x20) != 0) {	// hasCardholderName
				byte[] cardholderNameTemp = new byte[26];
				System.arraycopy(apduBuffer, index, cardholderNameTemp, 0, cardholderNameTemp.length);
				cardholderName = new String(cardholderNameTemp);						// 26 bytes
				index += cardholderNameTemp.length;
			}

			if ((apduBuffer[offset+1] & 0x10) != 0) {	// hasKsn
				byte[] ksnTemp = new byte[10];
				System.arraycopy(apduBuffer, index, ksnTemp, 0, ksnTemp.length);
				ksn = HexUtil.toHexString(ksnTemp);									// 10 bytes				
				index += ksnTemp.length;
			}

			if ((apduBuffer[offset+1] & 0x08) != 0) {	// hasServiceCode
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, index, serviceCodeTemp, 0, serviceCodeTemp.length);
				// Dropping the first hex character keeps the last three; layouts 0x46, 0x55 and
				// 0x64 keep the first three instead.
				serviceCode = HexUtil.toHexString(serviceCodeTemp).substring(1);		// 2 bytes
				index += serviceCodeTemp.length;
			}

			if ((apduBuffer[offset+1] & 0x04) != 0) {	// hasEncT1
				byte[] encT1Temp = new byte[64];
				System.arraycopy(apduBuffer, index, encT1Temp, 0, encT1Temp.length);
				encTrack1 = HexUtil.toHexString(encT1Temp);							// 64 bytes
				index += encT1Temp.length;
			}

			if ((apduBuffer[offset+1] & 0x02) != 0) {	// hasEncT2
				byte[] encT2Temp = new byte[24];
				System.arraycopy(apduBuffer, index, encT2Temp, 0, encT2Temp.length);
				encTrack2 = HexUtil.toHexString(encT2Temp);							// 24 bytes
				index += encT2Temp.length;
			}

			// This last field does not advance index, because nothing is read after it.
			if ((apduBuffer[offset+1] & 0x01) != 0) {	// hasEncT3
				byte[] encT3Temp = new byte[56];
				System.arraycopy(apduBuffer, index, encT3Temp, 0, encT3Temp.length);
				encTrack3 = HexUtil.toHexString(encT3Temp);							// 56 bytes
			}
		} else if (apduBuffer[0] == 0x36) {
			// Layout 0x36 is like 0x16, but with these offsets: three leading bytes at 2-4,
			// trailing bytes at 5-6, expiry at 7-8, and a 26-byte name at 9-34 taken whole, with
			// partialTrack left empty. Then come the KSN at 35-44, track lengths at 45-46 and 120
			// bytes of encrypted tracks at 47-166.
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));
			int pinOrMsrLength = 0xff & apduBuffer[1];
			int offset = 0;

			byte[] pinEntryTemp = new byte[3];
			System.arraycopy(apduBuffer, 2+offset, pinEntryTemp, 0, pinEntryTemp.length);
			String pinEntryOrEncTrackTemp = HexUtil.toHexString(pinEntryTemp);		// 3 bytes

			byte[] encTrackTemp = new byte[2];
			System.arraycopy(apduBuffer, 5+offset, encTrackTemp, 0, encTrackTemp.length);
			String encTrack = HexUtil.toHexString(encTrackTemp);						// 2 bytes

			maskedPan = pinEntryOrEncTrackTemp;
			for (int i=0; i<pinOrMsrLength-pinEntryOrEncTrackTemp.length()-encTrack.length(); i++) {
				maskedPan = maskedPan + "X";
			}
			maskedPan = maskedPan + encTrack;

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 7+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = HexUtil.toHexString(expiryDateTemp);							// 2 bytes

			byte[] cardholderNameTemp = new byte[26];
			System.arraycopy(apduBuffer, 9+offset, cardholderNameTemp, 0, cardholderNameTemp.length);
			cardholderName = new String(cardholderNameTemp);							// 26 bytes

			byte[] ksnTemp = new byte[10];
			System.arraycopy(apduBuffer, 35+offset, ksnTemp, 0, ksnTemp.length);
			ksn = HexUtil.toHexString(ksnTemp);										// 10 bytes

			int encT1Length;
			// A track length byte of 0xFF is published as 0, and any other byte as its unsigned
			// value, so 0x30 gives "48".
			if (apduBuffer[45] == (byte) 0xff) {
				encT1Length = 0;
			} else {
				encT1Length = 0xff & apduBuffer[45];
			}
			int encT2Length;
			if (apduBuffer[46] == (byte) 0xff) {
				encT2Length = 0;
			} else {
				encT2Length = 0xff & apduBuffer[46];
			}
			this.track1Length = new Integer(encT1Length).toString();
			this.track2Length = new Integer(encT2Length).toString();

			byte[] encTracksTemp = new byte[120];
			System.arraycopy(apduBuffer, 47+offset, encTracksTemp, 0, encTracksTemp.length);
			encTracks = HexUtil.toHexString(encTracksTemp);							// 120 bytes
		} else if (apduBuffer[0] == 0x46) {
			// Layout 0x46 carries the PAN itself: byte 1 is its digit count and bytes 2-11 hold
			// the digits. Then come expiry 12-13, KSN 14-23, track lengths 24-25, tracks 2 and 3
			// as characters at 26-65 and 66-173, and a random number at 174-181.
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));
			int offset = 0;

			int panLength = apduBuffer[1] & 0xff;
			byte[] panTemp = new byte[10];
			System.arraycopy(apduBuffer, 2+offset, panTemp, 0, panTemp.length);
			// The digit count must not exceed the hex length of the ten bytes, or substring throws
			// StringIndexOutOfBoundsException.
			pan = HexUtil.toHexString(panTemp).substring(0, panLength);

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 12+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = HexUtil.toHexString(expiryDateTemp);

			byte[] ksnTemp = new byte[10];
			System.arraycopy(apduBuffer, 14+offset, ksnTemp, 0, ksnTemp.length);
			ksn = HexUtil.toHexString(ksnTemp);

			int encT2Length = apduBuffer[24] & 0xff;
			track2Length = new Integer(encT2Length).toString();
			int encT3Length = apduBuffer[25] & 0xff;
			track3Length = new Integer(encT3Length).toString();

			byte[] encTrack2Temp = new byte[40];
			System.arraycopy(apduBuffer, 26+offset, encTrack2Temp, 0, encTrack2Temp.length);
			// These tracks are kept as characters rather than converted to hex, then cut to a
			// length derived from the track length.
			encTrack2 = new String(encTrack2Temp);
			// The cut keeps ((L+1)/2 + 1) * 2 characters. A length of 37 gives (19 + 1) * 2 = 40,
			// the whole 40 bytes, so L must stay at or below 38.
			encTrack2 = encTrack2.substring(0, ((((encT2Length+1) / 2)+1) << 1));
			byte[] encTrack3Temp = new byte[108];
			System.arraycopy(apduBuffer, 66+offset, encTrack3Temp, 0, encTrack3Temp.length);
			encTrack3 = new String(encTrack3Temp);
			// Track 3 adds 2 instead of 1, so a length of 104 gives (52 + 2) * 2 = 108, the full
			// 108 bytes.
			encTrack3 = encTrack3.substring(0, ((((encT3Length+1) / 2)+2) << 1));

			byte[] randomNumberTemp = new byte[8];
			System.arraycopy(apduBuffer, 174+offset, randomNumberTemp, 0, randomNumberTemp.length);
			randomNumber = HexUtil.toHexString(randomNumberTemp);

			// The service code at 182-183 follows the random number and is read only when the
			// buffer runs past byte 181.
			if (apduBuffer.length > 182) {
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, 182+offset, serviceCodeTemp, 0, serviceCodeTemp.length);
				serviceCode = HexUtil.toHexString(serviceCodeTemp).substring(0, 3);
			}
		} else if (apduBuffer[0] == 0x55) {
			// Layout 0x55 takes the PAN count and digits from the same offsets as 0x46, plus
			// expiry 12-13, a 16-byte working key at 14-29 and a 16-byte KSN at 30-45. Track
			// lengths are at 46-47, then tracks 2 and 3 as untrimmed hex at 48-87 and 88-191.
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));
			int offset = 0;

			int panLength = apduBuffer[1] & 0xff;
			byte[] panTemp = new byte[10];
			System.arraycopy(apduBuffer, 2+offset, panTemp, 0, panTemp.length);
			pan = HexUtil.toHexString(panTemp).substring(0, panLength);

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 12+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = HexUtil.toHexString(expiryDateTemp);

			byte[] encWorkingKeyTemp = new byte[16];
			System.arraycopy(apduBuffer, 14+offset, encWorkingKeyTemp, 0, encWorkingKeyTemp.length);
			encWorkingKey = HexUtil.toHexString(encWorkingKeyTemp);

			byte[] ksnTemp = new byte[16];
			System.arraycopy(apduBuffer, 30+offset, ksnTemp, 0, ksnTemp.length);
			ksn = HexUtil.toHexString(ksnTemp);

			int encT2Length = apduBuffer[46] & 0xff;
			track2Length = new Integer(encT2Length).toString();
			int encT3Length = apduBuffer[47] & 0xff;
			track3Length = new Integer(encT3Length).toString();

			byte[] encTrack2Temp = new byte[40];
			System.arraycopy(apduBuffer, 48+offset, encTrack2Temp, 0, encTrack2Temp.length);
			encTrack2 = HexUtil.toHexString(encTrack2Temp);
			byte[] encTrack3Temp = new byte[104];
			System.arraycopy(apduBuffer, 88+offset, encTrack3Temp, 0, encTrack3Temp.length);
			encTrack3 = HexUtil.toHexString(encTrack3Temp);

			// The 192 + 2 bound makes sure both service code bytes, 192 and 193, exist.
			if (apduBuffer.length >= 192+2) {
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, 192+offset, serviceCodeTemp, 0, serviceCodeTemp.length);
				serviceCode = HexUtil.toHexString(serviceCodeTemp).substring(0, 3);
			}
		} else if (apduBuffer[0] == 0x60) {
			// Layout 0x60: byte 1 is published as productType in decimal. The bytes from 7 up to,
			// but not including, the last byte go out as encTracks, so a 50-byte buffer gives 42
			// bytes, 7 through 48.
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));
			int dataLength = 0xff & apduBuffer[1];
			productType = new Integer(dataLength).toString();
			int offset = 0;

			int fieldsContained = ((0xff & apduBuffer[1+4])<<8)+(0xff & apduBuffer[1+5]);
			byte[] encryptedPayload = new byte[apduBuffer.length-(1+7)];
			System.arraycopy(apduBuffer, 1+6+offset, encryptedPayload, 0,
					encryptedPayload.length);

			// The block is 3DES-encrypted under a key built from parts of which three exist in no
			// file of this code base, so it is not opened here: it is handed on whole, for the
			// server that holds the key.
			encTracks = HexUtil.toHexString(encryptedPayload);
		} else if (apduBuffer[0] == 0x61) {
			// TLV-encoded payload
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));
			// Layout 0x61: byte 1 gives the TLV length (0-255), and that many bytes from byte 2
			// are decoded as TLV items.
			int dataLength = 0xff & apduBuffer[1];
			byte[] tlvTemp = new byte[dataLength];
			System.arraycopy(apduBuffer, 2, tlvTemp, 0,
					tlvTemp.length);

			Hashtable<String, String> tlvMap = LengthEncoder.decode(HexUtil.toHexString(tlvTemp));

			// The maskedPAN item's hex value is turned back into bytes and read as text, so its
			// characters appear as sent.
			maskedPan = new String(HexUtil.hexToBytes(tlvMap.get("maskedPAN")));
			finalMessage = (String)tlvMap.get("finalMessage");
			serviceCode = (String)tlvMap.get("serviceCode");

		} else if (apduBuffer[0] == 0x64) {
			// Layout 0x64 uses the same masked PAN bytes and X filling as 0x36, with expiry at
			// 7-8, a random number at 9-16 and a 16-byte KSN at 17-32. Track lengths follow at
			// 33-34, then track 2 at 35-58 and track 3 at 59-114 as hex, so at least 115 bytes are
			// needed.
			formatId = String.valueOf(HexUtil.toHexString(apduBuffer[0]));
			int offset = 0;

			int pinOrMsrLength = 0xff & apduBuffer[1];

			byte[] pinEntryTemp = new byte[3];
			System.arraycopy(apduBuffer, 2+offset, pinEntryTemp, 0, pinEntryTemp.length);
			String pinEntryOrEncTrackTemp = HexUtil.toHexString(pinEntryTemp);		// 3 bytes

			byte[] encTrackTemp = new byte[2];
			System.arraycopy(apduBuffer, 5+offset, encTrackTemp, 0, encTrackTemp.length);
			String encTrack = HexUtil.toHexString(encTrackTemp);						// 2 bytes

			maskedPan = pinEntryOrEncTrackTemp;
			for (int i=0; i<pinOrMsrLength-pinEntryOrEncTrackTemp.length()-encTrack.length(); i++) {
				maskedPan = maskedPan + "X";
			}
			maskedPan = maskedPan + encTrack;

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 7+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = HexUtil.toHexString(expiryDateTemp);							// 2 bytes

			byte[] randomNumTemp = new byte[8];
			System.arraycopy(apduBuffer, 9+offset, randomNumTemp, 0, randomNumTemp.length);
			randomNumber = HexUtil.toHexString(randomNumTemp);						// 8 bytes

			byte[] ksnTemp = new byte[16];
			System.arraycopy(apduBuffer, 17+offset, ksnTemp, 0, ksnTemp.length);
			ksn = HexUtil.toHexString(ksnTemp);										// 16 bytes

			int encT2Length = apduBuffer[33] & 0xff;
			track2Length = new Integer(encT2Length).toString();
			int encT3Length = apduBuffer[34] & 0xff;
			track3Length = new Integer(encT3Length).toString();

			byte[] encTrack2Temp = new byte[24];
			System.arraycopy(apduBuffer, 35+offset, encTrack2Temp, 0, encTrack2Temp.length);
			encTrack2 = HexUtil.toHexString(encTrack2Temp);
			byte[] encTrack3Temp = new byte[56];
			System.arraycopy(apduBuffer, 59+offset, encTrack3Temp, 0, encTrack3Temp.length);
			encTrack3 = HexUtil.toHexString(encTrack3Temp);

			// The tail fields are read only when the buffer reaches them: the service code needs
			// bytes 115-116, and 127 bytes cover the ten PAN bytes at 117-126.
			if (apduBuffer.length >= 115+2) {
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, 115+offset, serviceCodeTemp, 0, serviceCodeTemp.length);
				serviceCode = HexUtil.toHexString(serviceCodeTemp).substring(0, 3);
			}
			if (apduBuffer.length >= 127) {
				byte[] maskedPANTemp = new byte[10];
				System.arraycopy(apduBuffer, 117+offset, maskedPANTemp, 0, maskedPANTemp.length);
				// The PAN is cut to the same length byte that sized the masked PAN, so both show
				// the same number of characters.
				pan = HexUtil.toHexString(maskedPANTemp).substring(0, pinOrMsrLength);
			}
		}
	}

	/**
	 * 获取卡信息
	 * @param apduBuffer  卡应用数据单元
	 * @param dummy 未使用
	 */
	TrackDataParser(byte[] apduBuffer, byte dummy) {
		this(apduBuffer);
	}

	/**
	 * Copies every field into a new table under the listener's key names ("formatID", "PAN", and
	 * so on) and adds "mac" as an empty string. Hashtable rejects null values, so every field must
	 * be non-null here. All fields are then written to the log in one call.
	 */
	static Hashtable<String, String> toHashtable(TrackDataParser cardData) {
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("formatID", cardData.formatId);
		hashtable.put("maskedPAN", cardData.maskedPan);
		hashtable.put("PAN", cardData.pan);
		hashtable.put("expiryDate", cardData.expiryDate);
		hashtable.put("cardholderName", cardData.cardholderName);
		hashtable.put("ksn", cardData.ksn);
		hashtable.put("serviceCode", cardData.serviceCode);
		hashtable.put("track1Length", cardData.track1Length);
		hashtable.put("track2Length", cardData.track2Length);
		hashtable.put("track3Length", cardData.track3Length);
		hashtable.put("encTracks", cardData.encTracks);
		hashtable.put("encTrack1", cardData.encTrack1);
		hashtable.put("encTrack2", cardData.encTrack2);
		hashtable.put("encTrack3", cardData.encTrack3);
		hashtable.put("partialTrack", cardData.partialTrack);
		hashtable.put("productType", cardData.productType);
		hashtable.put("trackEncoding", cardData.trackEncoding);
		hashtable.put("finalMessage", cardData.finalMessage);
		hashtable.put("randomNumber", cardData.randomNumber);
		hashtable.put("encWorkingKey", cardData.encWorkingKey);
		hashtable.put("mac", "");

		// the clear PAN is kept out of the log
		String log = "formatID: " + cardData.formatId + "\n";
		log = log + "maskedPAN: " + cardData.maskedPan + "\n";
		log = log + "expiryDate: " + cardData.expiryDate + "\n";
		log = log + "cardHolderName: " + cardData.cardholderName + "\n";
		log = log + "ksn: " + cardData.ksn + "\n";
		log = log + "serviceCode: " + cardData.serviceCode + "\n";
		log = log + "track1Length: " + cardData.track1Length + "\n";
		log = log + "track2Length: " + cardData.track2Length + "\n";
		log = log + "track3Length: " + cardData.track3Length + "\n";
		log = log + "encTracks: " + cardData.encTracks + "\n";
		log = log + "encTrack1: " + cardData.encTrack1 + "\n";
		log = log + "encTrack2: " + cardData.encTrack2 + "\n";
		log = log + "encTrack3: " + cardData.encTrack3 + "\n";
		log = log + "partialTrack: " + cardData.partialTrack + "\n";
		log = log + "productType: " + cardData.productType + "\n";
		log = log + "trackEncoding: " + cardData.trackEncoding + "\n";
		log = log + "finalMessage: " + cardData.finalMessage + "\n";
		log = log + "randomNumber: " + cardData.randomNumber + "\n";
		log = log + "encWorkingKey: " + cardData.encWorkingKey + "\n";
		Logger.log(log);
		return hashtable;
	}

	/** The fields of a track data block, for readers of other packages that get the same block. */
	public static Hashtable<String, String> decode(byte[] data) {
		// Parsing and conversion happen in one step, so a too-short block fails here with the
		// constructor's exception.
		return toHashtable(new TrackDataParser(data));
	}

	/** The parsed fields under the names the listener reads. */
	final Hashtable<String, String> getTrackDataString() {
		// Builds a new table on each call, so a caller can change the table it gets without
		// affecting this parser.
		return toHashtable(this);
	}
}
