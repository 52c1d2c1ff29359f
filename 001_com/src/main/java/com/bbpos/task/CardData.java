package com.bbpos.task;

import java.util.Hashtable;

/**
 * CardData
 * parses card data returned by the device
 */
final class CardData {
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

	private CardData(ResponseHandler parent, byte[] apduBuffer){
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

		if (apduBuffer[0] == 0x16) {
			formatId = String.valueOf(0xff & apduBuffer[0]);
			int pinOrMsrLength = 0xff & apduBuffer[1];
			int offset = 0;

			byte[] pinEntryTemp = new byte[2];
			System.arraycopy(apduBuffer, 2+offset, pinEntryTemp, 0, pinEntryTemp.length);
			String pinEntryOrEncTrackTemp = FrameCodec.bytesToHex(pinEntryTemp);		// 2 bytes

			byte[] encTrackTemp = new byte[2];
			System.arraycopy(apduBuffer, 4+offset, encTrackTemp, 0, encTrackTemp.length);
			String encTrack = FrameCodec.bytesToHex(encTrackTemp);						// 2 bytes

			maskedPan = pinEntryOrEncTrackTemp;
			for (int i=0; i<pinOrMsrLength-pinEntryOrEncTrackTemp.length()-encTrack.length(); i++) {
				maskedPan = maskedPan + "X";
			}
			maskedPan = maskedPan + encTrack;

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 6+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = FrameCodec.bytesToHex(expiryDateTemp);							// 2 bytes

			byte[] cardholderNameTemp = new byte[26];
			System.arraycopy(apduBuffer, 8+offset, cardholderNameTemp, 0, cardholderNameTemp.length);
			partialTrack = new String(cardholderNameTemp);								// 26 bytes

			int index;
			if ((index = partialTrack.indexOf("^")) >= 0) {
				cardholderName = partialTrack.substring(0, index);
			} else {
				cardholderName = partialTrack;
			}

			byte[] ksnTemp = new byte[10];
			System.arraycopy(apduBuffer, 34+offset, ksnTemp, 0, ksnTemp.length);
			ksn = FrameCodec.bytesToHex(ksnTemp);										// 10 bytes

			byte[] encTracksTemp = new byte[64];
			System.arraycopy(apduBuffer, 44+offset, encTracksTemp, 0, encTracksTemp.length);
			encTracks = FrameCodec.bytesToHex(encTracksTemp);							// 64 bytes
		} else if (apduBuffer[0] == 0x54) {
			formatId = String.valueOf(FrameCodec.byteToHex(apduBuffer[0]));

			int offset = 1;
			// fields follow the presence flags byte in this order
			int index = offset+2;
			
			if ((apduBuffer[offset+1] & 0x80) != 0) {	// hasMaskedPAN
				int panIndex = 0;
				int maskedPANLength = 0xff & apduBuffer[offset+2];
				byte[] maskedPANTemp = new byte[3];
				System.arraycopy(apduBuffer, 3+offset, maskedPANTemp, 0, maskedPANTemp.length);
				String maskedPANStart = FrameCodec.bytesToHex(maskedPANTemp);			// 3 bytes
				panIndex += maskedPANTemp.length;
				byte[] maskedPANEnd = new byte[2];
				System.arraycopy(apduBuffer, 3+panIndex+offset, maskedPANEnd, 0, maskedPANEnd.length);
				String maskedPANEndString = FrameCodec.bytesToHex(maskedPANEnd);			// 2 bytes
				panIndex += maskedPANEnd.length;

				maskedPan = maskedPANStart;
				for (int i=0; i<maskedPANLength-maskedPANStart.length()-maskedPANEndString.length(); i++) {
					maskedPan = maskedPan + "X";
				}
				
				maskedPan = maskedPan + maskedPANEndString;
				index = 3+panIndex+offset;
			}

			if ((apduBuffer[offset+1] & 0x40) != 0) {	// hasExpiryDate
				byte[] expiryDateTemp = new byte[2];
				System.arraycopy(apduBuffer, index, expiryDateTemp, 0, expiryDateTemp.length);
				expiryDate = FrameCodec.bytesToHex(expiryDateTemp);						// 2 bytes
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
				ksn = FrameCodec.bytesToHex(ksnTemp);									// 10 bytes				
				index += ksnTemp.length;
			}

			if ((apduBuffer[offset+1] & 0x08) != 0) {	// hasServiceCode
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, index, serviceCodeTemp, 0, serviceCodeTemp.length);
				serviceCode = FrameCodec.bytesToHex(serviceCodeTemp).substring(1);		// 2 bytes
				index += serviceCodeTemp.length;
			}

			if ((apduBuffer[offset+1] & 0x04) != 0) {	// hasEncT1
				byte[] encT1Temp = new byte[64];
				System.arraycopy(apduBuffer, index, encT1Temp, 0, encT1Temp.length);
				encTrack1 = FrameCodec.bytesToHex(encT1Temp);							// 64 bytes
				index += encT1Temp.length;
			}

			if ((apduBuffer[offset+1] & 0x02) != 0) {	// hasEncT2
				byte[] encT2Temp = new byte[24];
				System.arraycopy(apduBuffer, index, encT2Temp, 0, encT2Temp.length);
				encTrack2 = FrameCodec.bytesToHex(encT2Temp);							// 24 bytes
				index += encT2Temp.length;
			}

			if ((apduBuffer[offset+1] & 0x01) != 0) {	// hasEncT3
				byte[] encT3Temp = new byte[56];
				System.arraycopy(apduBuffer, index, encT3Temp, 0, encT3Temp.length);
				encTrack3 = FrameCodec.bytesToHex(encT3Temp);							// 56 bytes
			}
		} else if (apduBuffer[0] == 0x36) {
			formatId = String.valueOf(FrameCodec.byteToHex(apduBuffer[0]));
			int pinOrMsrLength = 0xff & apduBuffer[1];
			int offset = 0;

			byte[] pinEntryTemp = new byte[3];
			System.arraycopy(apduBuffer, 2+offset, pinEntryTemp, 0, pinEntryTemp.length);
			String pinEntryOrEncTrackTemp = FrameCodec.bytesToHex(pinEntryTemp);		// 3 bytes

			byte[] encTrackTemp = new byte[2];
			System.arraycopy(apduBuffer, 5+offset, encTrackTemp, 0, encTrackTemp.length);
			String encTrack = FrameCodec.bytesToHex(encTrackTemp);						// 2 bytes

			maskedPan = pinEntryOrEncTrackTemp;
			for (int i=0; i<pinOrMsrLength-pinEntryOrEncTrackTemp.length()-encTrack.length(); i++) {
				maskedPan = maskedPan + "X";
			}
			maskedPan = maskedPan + encTrack;

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 7+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = FrameCodec.bytesToHex(expiryDateTemp);							// 2 bytes

			byte[] cardholderNameTemp = new byte[26];
			System.arraycopy(apduBuffer, 9+offset, cardholderNameTemp, 0, cardholderNameTemp.length);
			cardholderName = new String(cardholderNameTemp);							// 26 bytes

			byte[] ksnTemp = new byte[10];
			System.arraycopy(apduBuffer, 35+offset, ksnTemp, 0, ksnTemp.length);
			ksn = FrameCodec.bytesToHex(ksnTemp);										// 10 bytes

			int encT1Length;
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
			encTracks = FrameCodec.bytesToHex(encTracksTemp);							// 120 bytes
		} else if (apduBuffer[0] == 0x46) {
			formatId = String.valueOf(FrameCodec.byteToHex(apduBuffer[0]));
			int offset = 0;

			int panLength = apduBuffer[1] & 0xff;
			byte[] panTemp = new byte[10];
			System.arraycopy(apduBuffer, 2+offset, panTemp, 0, panTemp.length);
			pan = FrameCodec.bytesToHex(panTemp).substring(0, panLength);

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 12+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = FrameCodec.bytesToHex(expiryDateTemp);

			byte[] ksnTemp = new byte[10];
			System.arraycopy(apduBuffer, 14+offset, ksnTemp, 0, ksnTemp.length);
			ksn = FrameCodec.bytesToHex(ksnTemp);

			int encT2Length = apduBuffer[24] & 0xff;
			track2Length = new Integer(encT2Length).toString();
			int encT3Length = apduBuffer[25] & 0xff;
			track3Length = new Integer(encT3Length).toString();

			byte[] encTrack2Temp = new byte[40];
			System.arraycopy(apduBuffer, 26+offset, encTrack2Temp, 0, encTrack2Temp.length);
			encTrack2 = new String(encTrack2Temp);
			encTrack2 = encTrack2.substring(0, ((((encT2Length+1) / 2)+1) << 1));
			byte[] encTrack3Temp = new byte[108];
			System.arraycopy(apduBuffer, 66+offset, encTrack3Temp, 0, encTrack3Temp.length);
			encTrack3 = new String(encTrack3Temp);
			encTrack3 = encTrack3.substring(0, ((((encT3Length+1) / 2)+2) << 1));

			byte[] randomNumberTemp = new byte[8];
			System.arraycopy(apduBuffer, 174+offset, randomNumberTemp, 0, randomNumberTemp.length);
			randomNumber = FrameCodec.bytesToHex(randomNumberTemp);

			if (apduBuffer.length > 182) {
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, 182+offset, serviceCodeTemp, 0, serviceCodeTemp.length);
				serviceCode = FrameCodec.bytesToHex(serviceCodeTemp).substring(0, 3);
			}
		} else if (apduBuffer[0] == 0x55) {
			formatId = String.valueOf(FrameCodec.byteToHex(apduBuffer[0]));
			int offset = 0;

			int panLength = apduBuffer[1] & 0xff;
			byte[] panTemp = new byte[10];
			System.arraycopy(apduBuffer, 2+offset, panTemp, 0, panTemp.length);
			pan = FrameCodec.bytesToHex(panTemp).substring(0, panLength);

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 12+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = FrameCodec.bytesToHex(expiryDateTemp);

			byte[] encWorkingKeyTemp = new byte[16];
			System.arraycopy(apduBuffer, 14+offset, encWorkingKeyTemp, 0, encWorkingKeyTemp.length);
			encWorkingKey = FrameCodec.bytesToHex(encWorkingKeyTemp);

			byte[] ksnTemp = new byte[16];
			System.arraycopy(apduBuffer, 30+offset, ksnTemp, 0, ksnTemp.length);
			ksn = FrameCodec.bytesToHex(ksnTemp);

			int encT2Length = apduBuffer[46] & 0xff;
			track2Length = new Integer(encT2Length).toString();
			int encT3Length = apduBuffer[47] & 0xff;
			track3Length = new Integer(encT3Length).toString();

			byte[] encTrack2Temp = new byte[40];
			System.arraycopy(apduBuffer, 48+offset, encTrack2Temp, 0, encTrack2Temp.length);
			encTrack2 = FrameCodec.bytesToHex(encTrack2Temp);
			byte[] encTrack3Temp = new byte[104];
			System.arraycopy(apduBuffer, 88+offset, encTrack3Temp, 0, encTrack3Temp.length);
			encTrack3 = FrameCodec.bytesToHex(encTrack3Temp);

			if (apduBuffer.length >= 192+2) {
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, 192+offset, serviceCodeTemp, 0, serviceCodeTemp.length);
				serviceCode = FrameCodec.bytesToHex(serviceCodeTemp).substring(0, 3);
			}
		} else if (apduBuffer[0] == 0x60) {
			formatId = String.valueOf(FrameCodec.byteToHex(apduBuffer[0]));
			int dataLength = 0xff & apduBuffer[1];
			productType = new Integer(dataLength).toString();
			int offset = 0;

			int fieldsContained = ((0xff & apduBuffer[1+4])<<8)+(0xff & apduBuffer[1+5]);
			byte[] encryptedPayload = new byte[apduBuffer.length-(1+7)];
			System.arraycopy(apduBuffer, 1+6+offset, encryptedPayload, 0,
					encryptedPayload.length);

			// the 24-byte decryption key is built by XORing fragments held in other classes
			byte[] desKey = new byte[24];

			desKey[0] = (byte) (EmvSwipeController2.magicBytes[0] ^ Frame.header[0]);
			desKey[1] = (byte) (EmvSwipeController2.magicBytes[1] ^ Frame.header[1]);
			desKey[2] = (byte) (EmvSwipeController2.magicBytes[2] ^ Frame.header[2]);
			desKey[3] = (byte) (EmvSwipeController2.magicBytes[3] ^ Frame.header[3]);

			desKey[4] = (byte) (FrameCodec.signature[0] ^ AudioSender.stopTone[0]);
			desKey[5] = (byte) (FrameCodec.signature[1] ^ AudioSender.stopTone[1]);
			desKey[6] = (byte) (FrameCodec.signature[2] ^ AudioSender.stopTone[2]);
			desKey[7] = (byte) (FrameCodec.signature[3] ^ AudioSender.stopTone[3]);

			desKey[8] = (byte) (Checksum.keyPart[0] ^ AudioReceiver.startSignal[0]);
			desKey[9] = (byte) (Checksum.keyPart[1] ^ AudioReceiver.startSignal[1]);
			desKey[10] = (byte) (Checksum.keyPart[2] ^ AudioReceiver.startSignal[2]);
			desKey[11] = (byte) (Checksum.keyPart[3] ^ AudioReceiver.startSignal[3]);

			desKey[12] = (byte) (AudioEncoder.keyPart[0] ^ DebugLog.keyBytes[0]);
			desKey[13] = (byte) (AudioEncoder.keyPart[1] ^ DebugLog.keyBytes[1]);
			desKey[14] = (byte) (AudioEncoder.keyPart[2] ^ DebugLog.keyBytes[2]);
			desKey[15] = (byte) (AudioEncoder.keyPart[3] ^ DebugLog.keyBytes[3]);

			desKey[16] = (byte) (SwipeKey.keyPart[0] ^ Packet.trailerBytes[0]);
			desKey[17] = (byte) (SwipeKey.keyPart[1] ^ Packet.trailerBytes[1]);
			desKey[18] = (byte) (SwipeKey.keyPart[2] ^ Packet.trailerBytes[2]);
			desKey[19] = (byte) (SwipeKey.keyPart[3] ^ Packet.trailerBytes[3]);

			desKey[20] = (byte) (ResponseHandler.magicPrefix[0] ^ DesKeyBlock.keyData[0]);
			desKey[21] = (byte) (ResponseHandler.magicPrefix[1] ^ DesKeyBlock.keyData[1]);
			desKey[22] = (byte) (ResponseHandler.magicPrefix[2] ^ DesKeyBlock.keyData[2]);
			desKey[23] = (byte) (ResponseHandler.magicPrefix[3] ^ DesKeyBlock.keyData[3]);

			byte[] decryptedPayload = TripleDesCodec.decrypt(encryptedPayload, desKey);

			byte[] decryptedPayloadWithoutCRC = new byte[decryptedPayload.length-1];
			System.arraycopy(decryptedPayload, 0, decryptedPayloadWithoutCRC, 0,
					decryptedPayloadWithoutCRC.length);

			if (Checksum.calculate(decryptedPayloadWithoutCRC) != decryptedPayload[decryptedPayload.length-1]) {
				parent.listener.onError(SwipeController.ErrorCode.CRC_ERROR);
				return;
			}

			int index = 0;
			int trackFormat = 0;

			if ((fieldsContained & (1<<15)) != 0) {		// track encoding format
				byte[] temp = new byte[2];
				System.arraycopy(decryptedPayload, index, temp, 0,
						temp.length);
				index += temp.length;
				int trackEncodingParams = ((0xff & temp[0])<<8)+(0xff & temp[1]);
				trackFormat = (trackEncodingParams>>>13) & 7;
				int isTrackDataBinaryEncoded = (trackEncodingParams & (1<<4)) != 0 ? 1 : 0;
				if (isTrackDataBinaryEncoded == 0) {
					this.trackEncoding = "ASCII";
				} else {
					this.trackEncoding = "BCD";
				}
			}

			if ((fieldsContained & (1<<14)) != 0) {		// masked pan
				int panIndex = 0;
				int maskedPANLength = 0xff & decryptedPayload[index+panIndex];
				panIndex++;
				byte[] maskedPANTemp = new byte[3];
				System.arraycopy(decryptedPayload, index+panIndex+offset, maskedPANTemp, 0, maskedPANTemp.length);
				String maskedPANStart = FrameCodec.bytesToHex(maskedPANTemp);			// 3 bytes
				panIndex += maskedPANTemp.length;
				byte[] maskedPANEnd = new byte[2];
				System.arraycopy(decryptedPayload, index+panIndex+offset, maskedPANEnd, 0, maskedPANEnd.length);
				String maskedPANEndString = FrameCodec.bytesToHex(maskedPANEnd);			// 2 bytes
				panIndex += maskedPANEnd.length;

				if (maskedPANStart.endsWith("ff")) {
					maskedPANStart = maskedPANStart.substring(0, 4);
				}
				maskedPan = maskedPANStart;
				for (int i=0; i<maskedPANLength-maskedPANStart.length()-maskedPANEndString.length(); i++) {
					maskedPan = maskedPan + "X";
				}
				
				maskedPan = maskedPan + maskedPANEndString;

				index += panIndex;
			}
			if ((fieldsContained & (1<<13)) != 0) {		// expiry date
				byte[] a4 = new byte[2];
				System.arraycopy(decryptedPayload, index, a4, 0, a4.length);
				expiryDate = FrameCodec.bytesToHex(a4);
				index += a4.length;
			}
			if ((fieldsContained & (1<<12)) != 0) {		// cardholder name
				byte[] a4 = new byte[26];
				System.arraycopy(decryptedPayload, index, a4, 0, a4.length);
				cardholderName = new String(a4);
				index += a4.length;
			}
			if ((fieldsContained & (1<<11)) != 0) {		// service code
				byte[] a3 = new byte[2];
				System.arraycopy(decryptedPayload, index, a3, 0, a3.length);
				serviceCode = FrameCodec.bytesToHex(a3).substring(0, 3);
				index += a3.length;
			}
			if ((fieldsContained & (1<<10)) != 0) {		// ksn
				int numOfKsnDigits = 0xff & decryptedPayload[index];
				int numOfKsnBytes = (int) Math.ceil((double)numOfKsnDigits / 2);
				byte[] ksnTemp = new byte[numOfKsnBytes];
				System.arraycopy(decryptedPayload, index+1, ksnTemp, 0, ksnTemp.length);
				ksn = FrameCodec.bytesToHex(ksnTemp).substring(0, numOfKsnDigits);
				index += 1+ksnTemp.length;
			}
			if ((fieldsContained & (1<<9)) != 0) {		// track1
				track1Length = new Integer(0xff & decryptedPayload[index]).toString();
				byte[] a2 = new byte[80];
				System.arraycopy(decryptedPayload, index+1, a2, 0, a2.length);
				encTrack1 = FrameCodec.bytesToHex(a2);
				index += 81;
			} else {
				track1Length = new Integer(0).toString();
			}
			if ((fieldsContained & (1<<8)) != 0) {		// track2
				track2Length = new Integer(0xff & decryptedPayload[index]).toString();
				int trackSize = trackFormat == 0x02 ? 48 : 40;
				byte[] a2 = new byte[trackSize];
				System.arraycopy(decryptedPayload, index+1, a2, 0, a2.length);
				encTrack2 = FrameCodec.bytesToHex(a2);
				index += trackSize+1;
			} else {
				track2Length = new Integer(0).toString();
			}
			if ((fieldsContained & (1<<7)) != 0) {		// track3
				track3Length = new Integer(0xff & decryptedPayload[index]).toString();
				byte[] a2 = new byte[112];
				System.arraycopy(decryptedPayload, index+1, a2, 0, a2.length);
				encTrack3 = FrameCodec.bytesToHex(a2);
				index += 113;
			} else {
				track3Length = new Integer(0).toString();
			}
			if ((fieldsContained & (1<<6)) != 0) {		// pan
				int numOfPanDigits = 0xff & decryptedPayload[index];
				byte[] panTemp = new byte[10];
				System.arraycopy(decryptedPayload, index+1, panTemp, 0, panTemp.length);
				pan = FrameCodec.bytesToHex(panTemp).substring(0, numOfPanDigits);
			}
		} else if (apduBuffer[0] == 0x61) {
			// TLV-encoded payload
			formatId = String.valueOf(FrameCodec.byteToHex(apduBuffer[0]));
			int dataLength = 0xff & apduBuffer[1];
			byte[] tlvTemp = new byte[dataLength];
			System.arraycopy(apduBuffer, 2, tlvTemp, 0,
					tlvTemp.length);

			Hashtable<String, String> tlvMap = Frame.parseTags(FrameCodec.bytesToHex(tlvTemp));

			maskedPan = new String(FrameCodec.hexToBytes(tlvMap.get("maskedPAN")));
			finalMessage = (String)tlvMap.get("finalMessage");
			serviceCode = (String)tlvMap.get("serviceCode");

		} else if (apduBuffer[0] == 0x64) {
			formatId = String.valueOf(FrameCodec.byteToHex(apduBuffer[0]));
			int offset = 0;

			int pinOrMsrLength = 0xff & apduBuffer[1];

			byte[] pinEntryTemp = new byte[3];
			System.arraycopy(apduBuffer, 2+offset, pinEntryTemp, 0, pinEntryTemp.length);
			String pinEntryOrEncTrackTemp = FrameCodec.bytesToHex(pinEntryTemp);		// 3 bytes

			byte[] encTrackTemp = new byte[2];
			System.arraycopy(apduBuffer, 5+offset, encTrackTemp, 0, encTrackTemp.length);
			String encTrack = FrameCodec.bytesToHex(encTrackTemp);						// 2 bytes

			maskedPan = pinEntryOrEncTrackTemp;
			for (int i=0; i<pinOrMsrLength-pinEntryOrEncTrackTemp.length()-encTrack.length(); i++) {
				maskedPan = maskedPan + "X";
			}
			maskedPan = maskedPan + encTrack;

			byte[] expiryDateTemp = new byte[2];
			System.arraycopy(apduBuffer, 7+offset, expiryDateTemp, 0, expiryDateTemp.length);
			expiryDate = FrameCodec.bytesToHex(expiryDateTemp);							// 2 bytes

			byte[] randomNumTemp = new byte[8];
			System.arraycopy(apduBuffer, 9+offset, randomNumTemp, 0, randomNumTemp.length);
			randomNumber = FrameCodec.bytesToHex(randomNumTemp);						// 8 bytes

			byte[] ksnTemp = new byte[16];
			System.arraycopy(apduBuffer, 17+offset, ksnTemp, 0, ksnTemp.length);
			ksn = FrameCodec.bytesToHex(ksnTemp);										// 16 bytes

			int encT2Length = apduBuffer[33] & 0xff;
			track2Length = new Integer(encT2Length).toString();
			int encT3Length = apduBuffer[34] & 0xff;
			track3Length = new Integer(encT3Length).toString();

			byte[] encTrack2Temp = new byte[24];
			System.arraycopy(apduBuffer, 35+offset, encTrack2Temp, 0, encTrack2Temp.length);
			encTrack2 = FrameCodec.bytesToHex(encTrack2Temp);
			byte[] encTrack3Temp = new byte[56];
			System.arraycopy(apduBuffer, 59+offset, encTrack3Temp, 0, encTrack3Temp.length);
			encTrack3 = FrameCodec.bytesToHex(encTrack3Temp);

			if (apduBuffer.length >= 115+2) {
				byte[] serviceCodeTemp = new byte[2];
				System.arraycopy(apduBuffer, 115+offset, serviceCodeTemp, 0, serviceCodeTemp.length);
				serviceCode = FrameCodec.bytesToHex(serviceCodeTemp).substring(0, 3);
			}
			if (apduBuffer.length >= 127) {
				byte[] maskedPANTemp = new byte[10];
				System.arraycopy(apduBuffer, 117+offset, maskedPANTemp, 0, maskedPANTemp.length);
				pan = FrameCodec.bytesToHex(maskedPANTemp).substring(0, pinOrMsrLength);
			}
		}
	}

	/**
	 * 获取卡信息
	 * @param parent 响应信息
	 * @param apduBuffer  卡应用数据单元
	 * @param dummy 未使用
	 */
	CardData(ResponseHandler parent, byte[] apduBuffer, byte dummy) {
		this(parent, apduBuffer);
	}

	static Hashtable<String, String> toHashtable(CardData cardData) {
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
		DebugLog.log(log);
		return hashtable;
	}
}
