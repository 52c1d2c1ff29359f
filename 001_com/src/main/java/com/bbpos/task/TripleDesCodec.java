package com.bbpos.task;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts byte data with a block cipher whose key is widened to 24 bytes by expandKey. It then
 * XORs each decrypted byte from index 8 onward with the ciphertext byte eight places earlier.
 * decryptHex wraps this for hex text: it parses both inputs with hexToBytes and returns the
 * plaintext as lowercase hex from toHexString.
 */
final class TripleDesCodec
{

    protected static final byte defaultKey[];

    /**
     * Returns 24 bytes. An 8-byte key is copied three times; a 16-byte key K1K2 becomes K1K2K1,
     * with bytes 0-7 repeated at 16-23; a 24-byte key is copied as is. Any other length returns
     * the new array without filling it.
     */
    private static byte[] expandKey(byte abyte0[])
    {
        byte abyte1[] = new byte[24];
        if(abyte0.length == 8)
        {
            for(int i = 0; i < 8; i++)
            {
                abyte1[i] = abyte0[i];
                abyte1[i + 8] = abyte0[i];
                abyte1[i + 16] = abyte0[i];
            }

        } else
        if(abyte0.length == 16)
        {
            for(int j = 0; j < 8; j++)
            {
                abyte1[j] = abyte0[j];
                abyte1[j + 8] = abyte0[j + 8];
                abyte1[j + 16] = abyte0[j];
            }

        } else
        if(abyte0.length == 24)
        {
            for(int k = 0; k < 24; k++)
                abyte1[k] = abyte0[k];

        }
        return abyte1;
    }

    /**
     * Expects an even number of hex digits, and each pair becomes one byte. For example, "0aff"
     * gives {10, -1}, because parseInt yields 255 and the byte cast wraps it. An odd length makes
     * the last substring run past the end and throw, and a non-hex digit throws
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String s)
    {
        byte abyte0[] = new byte[s.length() / 2];
        for(int i = 0; i < s.length(); i += 2)
            abyte0[i / 2] = (byte)Integer.parseInt(s.substring(i, i + 2), 16);

        return abyte0;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking with 15 after the shift
     * strips the sign extension, so (byte)-1 gives "ff" rather than a negative digit. An empty
     * array gives an empty string.
     */
    private static String toHexString(byte abyte0[])
    {
        String s = "";
        for(int i = 0; i < abyte0.length; i++)
        {
            s = (new StringBuilder(String.valueOf(s))).append(Integer.toString(15 & abyte0[i] >> 4, 16)).toString();
            s = (new StringBuilder(String.valueOf(s))).append(Integer.toString(15 & abyte0[i], 16)).toString();
        }

        return s;
    }

    /**
     * Both arguments are hex text, the data first and the key second. The key must decode to 8, 16
     * or 24 bytes for expandKey to fill it.
     */
    protected static String decryptHex(String s, String s1)
    {
        return toHexString(decrypt(hexToBytes(s), hexToBytes(s1)));
    }

    /**
     * Returns null when the cipher cannot be created, initialised or run, so callers, including
     * decryptHex, receive null instead of an exception.
     */
    protected static byte[] decrypt(byte abyte0[], byte abyte1[])
    {
        // cipher transformation and key algorithm names are assembled from byte fragments
        byte abyte2[] = new byte[21];
        // The three source arrays are copied back to back into the 21-byte buffer. Their total
        // length must not exceed 21, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(ResponseHandler.transformBytes, 0, abyte2, 0, ResponseHandler.transformBytes.length);
        System.arraycopy(EmvSwipeController2.tagBytes, 0, abyte2, ResponseHandler.transformBytes.length, EmvSwipeController2.tagBytes.length);
        System.arraycopy(AudioSender.startTone, 0, abyte2, ResponseHandler.transformBytes.length + EmvSwipeController2.tagBytes.length, AudioSender.startTone.length);
        byte abyte3[] = new byte[7];
        // The key algorithm name reuses the leading bytes of the same array that begins the
        // transformation name.
        System.arraycopy(ResponseHandler.transformBytes, 0, abyte3, 0, -1 + abyte3.length);
        SecretKeySpec secretkeyspec = new SecretKeySpec(expandKey(abyte1), new String(abyte3));
        try
        {
            Cipher cipher = Cipher.getInstance(new String(abyte2));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretkeyspec);
            // The XOR below starts at index 8, so the first 8 decrypted bytes are returned as the
            // cipher produced them. For example, output byte 9 is XORed with input byte 1.
            byte abyte4[] = cipher.doFinal(abyte0);
            // chain each block with the preceding ciphertext block
            for(int i = 8; i < abyte4.length; i++)
                abyte4[i] = (byte)(abyte4[i] ^ abyte0[i - 8]);

            return abyte4;
        }
        catch(NoSuchPaddingException nosuchpaddingexception)
        {
            return null;
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            return null;
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            return null;
        }
        catch(BadPaddingException badpaddingexception)
        {
            return null;
        }
        catch(IllegalBlockSizeException illegalblocksizeexception)
        {
            return null;
        }
    }

    static 
    {
        byte abyte0[] = new byte[8];
        abyte0[0] = 0;
        abyte0[1] = 0;
        abyte0[2] = 0;
        abyte0[3] = 0;
        abyte0[4] = 0;
        abyte0[5] = 0;
        abyte0[6] = 0;
        abyte0[7] = 0;
        defaultKey = abyte0;
    }
}
