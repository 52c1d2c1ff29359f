/*
 * Decodes a reader's final message from a raw byte buffer into named hex or text fields. It reads
 * a fixed header, then variable-length fields whose sizes sit at fixed offsets, then a fixed
 * 15-byte tail. The constructor does all the parsing in one pass, and getTlvDataList then exposes
 * the fields by name and logs them.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class FinalMessageParser {
	String formatID;
	String finalMessage;
	String encCardData;
	String encCardRandomNumber;
	String ksn;
	String encPan;
	String encPanRandomNumber;
	String panSequenceNumber;
	String expiryDate;
	String macData;
	String macRandomNumber;
	
	FinalMessageParser(byte[] data) {
		// Byte 0 is not read; byte 1 becomes a two-character hex string such as "02".
		this.formatID = HexUtil.toHexString(data[1]);
		// finalMessage
		{
			// Big-endian 16-bit length from bytes 2 and 3, copied from offset 4; e.g. 00 10 copies
			// 16 bytes. A buffer shorter than a claimed length makes arraycopy throw
			// IndexOutOfBoundsException.
			byte[] bytes = new byte[((data[2] & 0xFF) << 8) | data[3] & 0xFF];
			System.arraycopy(data, 4, bytes, 0, bytes.length);
			finalMessage = HexUtil.toHexString(bytes);
		}

		// The length bytes at 7 to 12 come in a different order from the fields they size, which
		// run card data, card random, KSN, PAN, PAN random from offset 13, so each length pairs
		// with its field by name, not position. Only the card data length takes two bytes; e.g. 01
		// 00 is 256.
		int encCardDataLen = ((data[7] & 0xFF) << 8) | data[8] & 0xFF;
		int encCardRandomNumberLen = data[9] & 0xFF;
		int encPanRandomNumberLen = data[10] & 0xFF;
		int ksnLen = data[11] & 0xFF;
		int encPanLen = data[12] & 0xFF;
		
		// Running offset; each block below advances it by the bytes it copied.
		int index = 13;
		
		// encCardData
		{
			byte[] bytes = new byte[encCardDataLen];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			encCardData = HexUtil.toHexString(bytes);
			index += bytes.length;
		}
		// encCardRandomNumber
		{
			byte[] bytes = new byte[encCardRandomNumberLen];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			encCardRandomNumber = HexUtil.toHexString(bytes);
			index += bytes.length;
		}
		// ksn
		{
			byte[] bytes = new byte[ksnLen];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			ksn = HexUtil.toHexString(bytes);
			index += bytes.length;
		}
		// encPan
		{
			byte[] bytes = new byte[encPanLen];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			encPan = HexUtil.toHexString(bytes);
			index += bytes.length;
		}
		// encPanRandomNumber
		{
			byte[] bytes = new byte[encPanRandomNumberLen];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			encPanRandomNumber = HexUtil.toHexString(bytes);
			index += bytes.length;
		}

		// panSequenceNumber
		{
			byte[] bytes = new byte[3];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			// Decoded as characters with the platform default charset rather than as hex, like
			// expiryDate; the MAC fields go back to hex.
			panSequenceNumber = new String(bytes);
			index += bytes.length;
		}

		// expiryDate
		{
			byte[] bytes = new byte[4];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			expiryDate = new String(bytes);
			index += bytes.length;
		}

		// MAC Data
		{
			byte[] bytes = new byte[4];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			macData = HexUtil.toHexString(bytes);
			index += bytes.length;
		}
		// MAC Random
		{
			byte[] bytes = new byte[4];
			System.arraycopy(data, index, bytes, 0, bytes.length);
			// Last field, so the offset is not advanced.
			macRandomNumber = HexUtil.toHexString(bytes);
		}
	}
	
	/**
	 * Also writes every field to the debug log.
	 */
	final Hashtable<String, String> getTlvDataList() {
		// Keys are the field names; the constructor sets every field, so no put receives null.
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("formatID", formatID);
		table.put("finalMessage", finalMessage);
		table.put("encCardData", encCardData);
		table.put("encCardRandomNumber", encCardRandomNumber);
		table.put("ksn", ksn);
		table.put("encPan", encPan);
		table.put("encPanRandomNumber", encPanRandomNumber);
		table.put("panSequenceNumber", panSequenceNumber);
		table.put("expiryDate", expiryDate);
		table.put("macData", macData);
		table.put("macRandomNumber", macRandomNumber);
		
		// CRLF-separated lines are gathered into one string so the whole dump goes out in a single
		// Logger.log call.
		String log = "" + "formatID: " + formatID + "\r\n";
		log += "finalMessage: " + finalMessage + "\r\n";
		log += "encCardData: " + encCardData + "\r\n";
		log += "encCardRandomNumber: " + encCardRandomNumber + "\r\n";
		log += "ksn: " + ksn + "\r\n";
		log += "encPan: " + encPan + "\r\n";
		log += "encPanRandomNumber: " + encPanRandomNumber + "\r\n";
		log += "panSequenceNumber: " + panSequenceNumber + "\r\n";
		log += "expiryDate: " + expiryDate + "\r\n";
		log += "macData: " + macData + "\r\n";
		log += "macRandomNumber: " + macRandomNumber + "\r\n";
		Logger.log(log);
		return table;
	}
}
