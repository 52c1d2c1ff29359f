package com.bbpos.bluetooth;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block encryption helpers. Cipher and key algorithm names are built at run time from byte arrays
 * in ResponseParser, WisePadController and AudioCommandSender.
 */
final class TripleDesUtil {

    protected static final byte[] KEY_SEED = {(byte) 246, (byte) 65, (byte) 95, (byte) 21};

	
	/**
	 * Double Length Key
	 * The returned key will have 16 bytes <br>
	 * 
	 * @param inputHexString the 8-byte key in hex string format
	 * @return the double length key in hex string format<br>
	 */
	protected static String toDoubleLengthKey(String inputHexString) {
		byte[] keyBytes = TlvUtils.fromHexString(inputHexString);
		byte[] response = new byte[16];
		
		// Only an 8-byte key is expanded: the second half is the bitwise complement of the first,
		// so 0x0F becomes 0xF0. Any other length leaves all 16 bytes zero.
		if (keyBytes.length == 8) {
			for (int i=0; i<8; i++) {
				response[i] = keyBytes[i];
				response[8+i] = (byte) (~keyBytes[i]);
			}
		}
		return TlvUtils.toHexString(response);
	}

	/**
	 * Expand key bytes into 24 bytes
	 * 1) if keyBytes has 8 bytes, duplicate it to the output array <br>
	 * 2) if keyBytes has 16 bytes, take the first 8 bytes to the first and third parts of the output, <br>
	 * 	  the second 8 bytes go to the second part of the output <br>
	 * 3) if there are 24 bytes, copy them to the output <br>
	 * 
	 * @param keyBytes
	 * @return 24 bytes in byte[] format
	 */
	private static byte[] expandTo24Bytes(byte[] keyBytes) {
		// A length other than 8, 16 or 24 leaves all 24 bytes zero; no error is raised.
		byte[] response = new byte[24];
		
		if (keyBytes.length==8) {
			for (int i=0; i<8; i++) {
				response[i] = keyBytes[i];
				response[i+8] = keyBytes[i];
				response[i+16] = keyBytes[i];
			}
		} else if (keyBytes.length==16) {
			for (int i=0; i<8; i++) {
				response[i] = keyBytes[i];
				response[i+8] = keyBytes[i+8];
				response[i+16] = keyBytes[i];
			}
		} else if (keyBytes.length==24) {
			for (int i=0; i<24; i++) {
				response[i] = keyBytes[i];
			}
		}
	
		return response;
	}
	
	private static String bytesToHex(byte[] in) {
		// Two lowercase digits per byte. Masking each nibble with 0xF keeps negative bytes from
		// giving a minus sign, so (byte) -1 becomes "ff".
		String result = "";
		for (int i = 0; i < in.length; i++) {
			result = result
					+ Integer.toString( ( in[i] >> 4 ) & 0xF, 16);
			result = result + Integer.toString( in[i]    & 0xF, 16);
		}
		return result;
	}

	private static byte[] hexToBytes(String inputString) {
		// Expects an even-length string: an odd one makes substring run past the end and throw,
		// and a non-hex pair throws NumberFormatException.
		byte [] byte_arr = new byte[inputString.length()/2];
        int index = 0;

        for (int i = 0; i < inputString.length(); i=i+2) {
            int temp = Integer.parseInt(inputString.substring(i, i+2),16);
            byte b = (byte) (temp & 0xFF);
            byte_arr[index] = b;
            index ++;
        }
        return byte_arr;
	}

    /**
     * this function pads the data with the padding length in every padding byte,<br>
	 * then encrypts the data in CBC mode<br>
     * @param data
     * @param keyBytes
     * @return encrypted data bytes
     */
    protected static byte[] padAndEncrypt(byte[] data, byte[] keyBytes) {
        // pad data first
        int remainCount = 8 - (data.length % 8 );
        // remainCount is 1 to 8, never 0. 13 bytes gain three 0x03 bytes and 16 bytes gain eight
        // 0x08 bytes, so the last byte always gives the pad length.
        byte[] toPadData = new byte[data.length + remainCount];
        System.arraycopy(data, 0, toPadData, 0, data.length);
        for (int i=0; i<remainCount; i++) {
            toPadData[toPadData.length-1-i] = (byte) (remainCount & 0xff);
        }

        return cbcEncrypt(toPadData, keyBytes);
    }

	/**
	 * encrypt hex strings<br>
	 * 
	 * @param tobeEncryptedHex
	 * @param keyHex
	 * @return the encrypted data in hex string format
	 */
	protected static String encryptHexStrings(String tobeEncryptedHex, String keyHex) {
		byte[] tobeEncryptedBytes = hexToBytes(tobeEncryptedHex);
		byte[] keyBytes = hexToBytes(keyHex);
		// No padding is added here, so the input must be whole 8-byte blocks. Otherwise cbcEncrypt
		// returns null and bytesToHex throws NullPointerException.
		byte[] encData = cbcEncrypt(tobeEncryptedBytes, keyBytes);
		return bytesToHex(encData);
	}

	/**
	 * decrypt hex strings<br>
	 * 
	 * @param tobeDecryptedHex
	 * @param keyHex
	 * @return the decrypted data in hex string format
	 */
	protected static String decryptHexStrings(String tobeDecryptedHex, String keyHex) {
		byte[] tobeDecryptedBytes = hexToBytes(tobeDecryptedHex);
		byte[] keyBytes = hexToBytes(keyHex);
		byte[] decData = decryptBlock(tobeDecryptedBytes, keyBytes);
		return bytesToHex(decData);
	}

	/**
	 * CBC mode encryption<br>
	 * 
	 * @param tobeEncryptedData
	 * @param keyBytes
	 * @return the encrypted data, or null on failure
	 */
	private static byte[] cbcEncrypt(byte[] tobeEncryptedData, byte[] keyBytes) {
		byte[] algorithmBytes = new byte[21];

		System.arraycopy(ResponseParser.cipherNameStart, 0, algorithmBytes, 0,
				ResponseParser.cipherNameStart.length);
		System.arraycopy(WisePadController.cipherNameMiddle, 0, algorithmBytes, ResponseParser.cipherNameStart.length,
				WisePadController.cipherNameMiddle.length);
		System.arraycopy(AudioCommandSender.cipherNameEnd, 0, algorithmBytes, ResponseParser.cipherNameStart.length + WisePadController.cipherNameMiddle.length,
				AudioCommandSender.cipherNameEnd.length);

		byte[] algBytes=new byte[7];
		// The key algorithm name is the first six bytes of cipherNameStart.
		System.arraycopy(ResponseParser.cipherNameStart, 0, algBytes, 0, algBytes.length - 1);

		SecretKeySpec skeySpec = new SecretKeySpec(expandTo24Bytes(keyBytes), new String(algBytes));

		try {
			Cipher cipher = Cipher.getInstance(new String(algorithmBytes));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			byte[] encData = new byte[tobeEncryptedData.length];
			byte[] input = new byte[8];
			// previous starts as eight zero bytes, so the first block is XORed with zeros.
			byte[] previous = new byte[8];

			int startIndex = 0;
			// A length that is not a multiple of 8 overruns the array; the catch below turns that
			// into a null return.
			while (startIndex < tobeEncryptedData.length) {
				for (int i=0; i<8; i++) {
					input[i] = (byte) (tobeEncryptedData[startIndex+i] ^ previous[i]);
				}
				// Each doFinal call gets a single block; chaining comes only from the XOR with the
				// previous output.
				previous = cipher.doFinal(input);
				for (int i=0; i<8; i++) {
					encData[startIndex+i] = previous[i];
				}
				startIndex += 8;
			}
			return encData;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] decryptBlock(byte[] inputData, byte[] keyBytes) {
        // The names swap roles compared with cbcEncrypt: algBytes holds the 21-byte cipher name
        // and algorithmBytes the 7-byte key name.
        byte[] algBytes = new byte[21];
        System.arraycopy(ResponseParser.cipherNameStart, 0, algBytes, 0,
                ResponseParser.cipherNameStart.length);
        System.arraycopy(WisePadController.cipherNameMiddle, 0, algBytes, ResponseParser.cipherNameStart.length,
                WisePadController.cipherNameMiddle.length);
        System.arraycopy(AudioCommandSender.cipherNameEnd, 0, algBytes, ResponseParser.cipherNameStart.length + WisePadController.cipherNameMiddle.length,
                AudioCommandSender.cipherNameEnd.length);

        byte[] algorithmBytes=new byte[7];
        System.arraycopy(ResponseParser.cipherNameStart, 0, algorithmBytes, 0, algorithmBytes.length - 1);

        SecretKeySpec skeySpec = new SecretKeySpec(expandTo24Bytes(keyBytes), new String(algorithmBytes));
        try {
            Cipher cipher = Cipher.getInstance(new String(algBytes));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] result = cipher.doFinal(inputData);
            // undo the CBC chaining: each block is XORed with the previous ciphertext block
            for (int j = 8; j < result.length; j++) {
                result[j] = (byte) (result[j] ^ inputData[j - 8]);
            }
            return result;
        } catch (NoSuchPaddingException|NoSuchAlgorithmException|InvalidKeyException|BadPaddingException|IllegalBlockSizeException e) {
            return null;
        }
    }
}
