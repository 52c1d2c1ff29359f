/*
 * Translates between the app-facing enums and CAPK type of EmvSwipeController and the SDK types of
 * BBDeviceController, and provides hex, tag-splitting and CAPK-checking helpers. Each enum
 * converter maps a null input to null, and a constant not listed in its switch also returns null.
 * toSdkCapk and toAppCapk move a CAPK field by field in either direction. isHex, isValidCapk and
 * hasValidCapkFields all build on hexToBytes, and calculateCapkChecksum uses hexToBytes and
 * bytesToHex around a SHA-1 digest. The only shared state is the static codeCategories table,
 * which the static initializer fills once when the class loads; none of the methods here read it.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.CapkRecord;
import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.EmvOptionEnum;
import com.bbpos.command.BBDeviceController.KeySource;
import com.bbpos.command.BBDeviceController.KeyUsage;
import com.bbpos.command.BBDeviceController.EncryptionMethodType;
import com.bbpos.command.BBDeviceController.PaddingMethod;
import com.bbpos.command.BBDeviceController.TerminalSettingResult;
import com.bbpos.command.BBDeviceController.TransactionKind;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.EncryptionKeySource;
import com.bbpos.emvswipe.EmvSwipeController.EncryptionKeyUsage;
import com.bbpos.emvswipe.EmvSwipeController.EncryptionMethod;
import com.bbpos.emvswipe.EmvSwipeController.EncryptionPaddingMethod;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Every member is static and the class is final, so callers use it as a helper namespace without
 * creating instances.
 */
public final class EmvSwipeConverter {
    // Numeric currency code -> number of decimal places
    public final static Hashtable codeCategories = new Hashtable();

    static {
        // Keys are four-character strings, a leading zero followed by a three-digit code, and
        // values are autoboxed Integers. Because the Hashtable is raw, get() returns Object and
        // callers must cast the result. Looking up a code that is not listed returns null.
        codeCategories.put("0108", 0);
        codeCategories.put("0152", 0);
        codeCategories.put("0174", 0);
        codeCategories.put("0218", 0);
        codeCategories.put("0262", 0);
        codeCategories.put("0324", 0);
        codeCategories.put("0352", 0);
        codeCategories.put("0392", 0);
        codeCategories.put("0410", 0);
        codeCategories.put("0548", 0);
        codeCategories.put("0600", 0);
        codeCategories.put("0646", 0);
        codeCategories.put("0704", 0);
        codeCategories.put("0800", 0);
        codeCategories.put("0940", 0);
        codeCategories.put("0950", 0);
        codeCategories.put("0952", 0);
        codeCategories.put("0953", 0);
        codeCategories.put("0974", 0);
        codeCategories.put("0990", 0);

        // Entries from here to the next blank line map to 2 decimal places.
        codeCategories.put("0008", 2);
        codeCategories.put("0012", 2);
        codeCategories.put("0032", 2);
        codeCategories.put("0036", 2);
        codeCategories.put("0044", 2);
        codeCategories.put("0050", 2);
        codeCategories.put("0051", 2);
        codeCategories.put("0052", 2);
        codeCategories.put("0060", 2);
        codeCategories.put("0064", 2);
        codeCategories.put("0068", 2);
        codeCategories.put("0072", 2);
        codeCategories.put("0084", 2);
        codeCategories.put("0090", 2);
        codeCategories.put("0096", 2);
        codeCategories.put("0104", 2);
        codeCategories.put("0116", 2);
        codeCategories.put("0124", 2);
        codeCategories.put("0132", 2);
        codeCategories.put("0136", 2);
        codeCategories.put("0144", 2);
        codeCategories.put("0156", 2);
        codeCategories.put("0170", 2);
        codeCategories.put("0188", 2);
        codeCategories.put("0191", 2);
        codeCategories.put("0192", 2);
        codeCategories.put("0203", 2);
        codeCategories.put("0208", 2);
        codeCategories.put("0214", 2);
        codeCategories.put("0222", 2);
        codeCategories.put("0230", 2);
        codeCategories.put("0232", 2);
        codeCategories.put("0238", 2);
        codeCategories.put("0242", 2);
        codeCategories.put("0270", 2);
        codeCategories.put("0292", 2);
        codeCategories.put("0320", 2);
        codeCategories.put("0328", 2);
        codeCategories.put("0332", 2);
        codeCategories.put("0340", 2);
        codeCategories.put("0344", 2);
        codeCategories.put("0348", 2);
        codeCategories.put("0356", 2);
        codeCategories.put("0360", 2);
        codeCategories.put("0364", 2);
        codeCategories.put("0376", 2);
        codeCategories.put("0388", 2);
        codeCategories.put("0398", 2);
        codeCategories.put("0404", 2);
        codeCategories.put("0408", 2);
        codeCategories.put("0417", 2);
        codeCategories.put("0418", 2);
        codeCategories.put("0422", 2);
        codeCategories.put("0426", 2);
        codeCategories.put("0428", 2);
        codeCategories.put("0430", 2);
        codeCategories.put("0440", 2);
        codeCategories.put("0446", 2);
        codeCategories.put("0454", 2);
        codeCategories.put("0458", 2);
        codeCategories.put("0462", 2);
        codeCategories.put("0478", 2);
        codeCategories.put("0480", 2);
        codeCategories.put("0484", 2);
        codeCategories.put("0496", 2);
        codeCategories.put("0498", 2);
        codeCategories.put("0504", 2);
        codeCategories.put("0516", 2);
        codeCategories.put("0524", 2);
        codeCategories.put("0532", 2);
        codeCategories.put("0533", 2);
        codeCategories.put("0554", 2);
        codeCategories.put("0558", 2);
        codeCategories.put("0566", 2);
        codeCategories.put("0578", 2);
        codeCategories.put("0586", 2);
        codeCategories.put("0590", 2);
        codeCategories.put("0598", 2);
        codeCategories.put("0604", 2);
        codeCategories.put("0608", 2);
        codeCategories.put("0634", 2);
        codeCategories.put("0643", 2);
        codeCategories.put("0654", 2);
        codeCategories.put("0678", 2);
        codeCategories.put("0682", 2);
        codeCategories.put("0690", 2);
        codeCategories.put("0694", 2);
        codeCategories.put("0702", 2);
        codeCategories.put("0706", 2);
        codeCategories.put("0710", 2);
        codeCategories.put("0728", 2);
        codeCategories.put("0748", 2);
        codeCategories.put("0752", 2);
        codeCategories.put("0756", 2);
        codeCategories.put("0760", 2);
        codeCategories.put("0764", 2);
        codeCategories.put("0776", 2);
        codeCategories.put("0780", 2);
        codeCategories.put("0784", 2);
        codeCategories.put("0807", 2);
        codeCategories.put("0818", 2);
        codeCategories.put("0826", 2);
        codeCategories.put("0834", 2);
        codeCategories.put("0840", 2);
        codeCategories.put("0858", 2);
        codeCategories.put("0860", 2);
        codeCategories.put("0882", 2);
        codeCategories.put("0886", 2);
        codeCategories.put("0901", 2);
        codeCategories.put("0931", 2);
        codeCategories.put("0932", 2);
        codeCategories.put("0934", 2);
        codeCategories.put("0936", 2);
        codeCategories.put("0937", 2);
        codeCategories.put("0938", 2);
        codeCategories.put("0941", 2);
        codeCategories.put("0943", 2);
        codeCategories.put("0944", 2);
        codeCategories.put("0946", 2);
        codeCategories.put("0947", 2);
        codeCategories.put("0948", 2);
        codeCategories.put("0949", 2);
        codeCategories.put("0951", 2);
        codeCategories.put("0967", 2);
        codeCategories.put("0968", 2);
        codeCategories.put("0969", 2);
        codeCategories.put("0970", 2);
        codeCategories.put("0971", 2);
        codeCategories.put("0972", 2);
        codeCategories.put("0973", 2);
        codeCategories.put("0975", 2);
        codeCategories.put("0976", 2);
        codeCategories.put("0977", 2);
        codeCategories.put("0978", 2);
        codeCategories.put("0979", 2);
        codeCategories.put("0980", 2);
        codeCategories.put("0981", 2);
        codeCategories.put("0984", 2);
        codeCategories.put("0985", 2);
        codeCategories.put("0986", 2);
        codeCategories.put("0997", 2);
        codeCategories.put("0998", 2);
        codeCategories.put("0933", 2);

        // These last entries map to 3 decimal places.
        codeCategories.put("0048", 3);
        codeCategories.put("0368", 3);
        codeCategories.put("0400", 3);
        codeCategories.put("0414", 3);
        codeCategories.put("0434", 3);
        codeCategories.put("0512", 3);
        codeCategories.put("0788", 3);
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * Converts each pair of hex characters into one byte, high nibble first, so the output length
     * is len / 2. An empty string gives an empty array. With an odd length, the last pass reads
     * past the end of the string and throws; isHex rejects odd lengths before calling.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for any character that is not a hex digit in either case,
            // and that rejects the whole string.
            if (Character.digit(hex.charAt(i), 16) == -1 || Character.digit(hex.charAt(i + 1), 16) == -1)
                throw new IllegalArgumentException();
            // Example: for "9F", digit('9') is 9, shifted to 144, and digit('F') is 15, giving
            // 159. The cast to byte stores it as -97, the signed form of 0x9F.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Splits concatenated hex tags ("9F029F03") into single tags, by the BER rule that a first
     * byte ending in 1F continues while the next byte has bit 0x80 set.
     */
    protected static List<String> splitTlv2Array(String tags) {
        List<String> list = new ArrayList<String>();
        int pos = 0;
        // The loop needs two characters to read a byte, so a trailing single character is ignored
        // instead of raising an error.
        while (pos + 2 <= tags.length()) {
            int start = pos;
            int first = Integer.parseInt(tags.substring(pos, pos + 2), 16);
            pos += 2;
            // A first byte whose low five bits are all set starts a multi-byte tag. Example: 0x9F
            // & 0x1F is 0x1F, while 0x5A & 0x1F is 0x1A, so "5A" is a one-byte tag.
            if ((first & 0x1F) == 0x1F) {
                // This skips every following byte that has its high bit set. Example: in "9F8101",
                // 0x81 has bit 0x80 set and is skipped, and 0x01 stops the loop. In "9F029F03",
                // 0x02 stops the loop at once.
                while (pos + 2 <= tags.length() && (Integer.parseInt(tags.substring(pos, pos + 2), 16) & 0x80) != 0) {
                    pos += 2;
                }
                // This step takes in the byte that ended the run, the first one without the high
                // bit, as the tag's last byte. After "9F8101" pos is 6, and after "9F02" pos is 4.
                pos += 2;
            }
            // When the input ends in the middle of a multi-byte tag, pos can pass the end of the
            // string. Math.min clips the substring, so the partial tag is still added and no
            // exception is thrown. Non-hex characters make parseInt throw NumberFormatException.
            list.add(tags.substring(start, Math.min(pos, tags.length())));
        }
        return list;
    }

    /**
     * Returns true only for a non-null, non-empty, even-length string made entirely of hex digits
     * in either case. Example: "0a1B" is true, "abc" is false because of its length, and "zz" is
     * false.
     */
    protected static boolean isHex(String data) {
        if (data == null || data.length() == 0 || data.length() % 2 != 0) {
            return false;
        }

        // hexToBytes is called only to see whether it throws; the byte array it returns is
        // discarded.
        try {
            hexToBytes(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps each app key source to the SDK constant of the same name.
     */
    protected static KeySource toSdkKeySource(EncryptionKeySource sourceInApp) {
        if (sourceInApp == null) {
            return null;
        }

        KeySource sourceInSdk = null;
        switch (sourceInApp) {
            case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
                sourceInSdk = KeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
                break;
            case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
                sourceInSdk = KeySource.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
                break;
            case BOTH:
                sourceInSdk = KeySource.BOTH;
                break;
            case BY_SERVER_16_BYTES_WORKING_KEY:
                sourceInSdk = KeySource.BY_SERVER_16_BYTES_WORKING_KEY;
                break;
            case BY_SERVER_8_BYTES_WORKING_KEY:
                sourceInSdk = KeySource.BY_SERVER_8_BYTES_WORKING_KEY;
                break;
            case STORED_IN_DEVICE_16_BYTES_KEY:
                sourceInSdk = KeySource.STORED_IN_DEVICE_16_BYTES_KEY;
                break;
        }

        return sourceInSdk;
    }

    /**
     * Maps each app encryption method, cipher or MAC, to the SDK constant of the same name.
     */
    protected static EncryptionMethodType toSdkEncryptionMethod(EncryptionMethod methodInApp) {
        if (methodInApp == null) {
            return null;
        }

        EncryptionMethodType methodInSdk = null;
        switch (methodInApp) {
            case TDES_ECB:
                methodInSdk = EncryptionMethodType.TDES_ECB;
                break;
            case TDES_CBC:
                methodInSdk = EncryptionMethodType.TDES_CBC;
                break;
            case AES_ECB:
                methodInSdk = EncryptionMethodType.AES_ECB;
                break;
            case AES_CBC:
                methodInSdk = EncryptionMethodType.AES_CBC;
                break;
            case MAC_ANSI_X9_9:
                methodInSdk = EncryptionMethodType.MAC_ANSI_X9_9;
                break;
            case MAC_ANSI_X9_19:
                methodInSdk = EncryptionMethodType.MAC_ANSI_X9_19;
                break;
            case MAC_METHOD_1:
                methodInSdk = EncryptionMethodType.MAC_METHOD_1;
                break;
            case MAC_METHOD_2:
                methodInSdk = EncryptionMethodType.MAC_METHOD_2;
                break;
        }

        return methodInSdk;
    }

    /**
     * Maps the three key usages TEK, TAK and TPK one to one onto the SDK constants of the same
     * names.
     */
    protected static KeyUsage toSdkKeyUsage(EncryptionKeyUsage usageInApp) {
        if (usageInApp == null) {
            return null;
        }

        KeyUsage usageInSdk = null;
        switch (usageInApp) {
            case TEK:
                usageInSdk = KeyUsage.TEK;
                break;
            case TAK:
                usageInSdk = KeyUsage.TAK;
                break;
            case TPK:
                usageInSdk = KeyUsage.TPK;
                break;
        }

        return usageInSdk;
    }

    /**
     * Maps the two app padding methods onto the SDK constants of the same names.
     */
    protected static PaddingMethod toSdkPaddingMethod(EncryptionPaddingMethod methodInApp) {
        if (methodInApp == null) {
            return null;
        }

        PaddingMethod methodInSdk = null;
        switch (methodInApp) {
            case ZERO_PADDING:
                methodInSdk = PaddingMethod.ZERO_PADDING;
                break;
            case PKCS7:
                methodInSdk = PaddingMethod.PKCS7;
                break;
        }

        return methodInSdk;
    }

    /**
     * Maps each app transaction type onto the SDK TransactionKind of the same name.
     */
    protected static TransactionKind toSdkTransactionType(TransactionType transactionTypeInApp) {
        if (transactionTypeInApp == null) {
            return null;
        }

        TransactionKind transactionTypeInSdk = null;
        switch (transactionTypeInApp) {
            case PAYMENT:
                transactionTypeInSdk = TransactionKind.PAYMENT;
                break;
            case CASHBACK:
                transactionTypeInSdk = TransactionKind.CASHBACK;
                break;
            case GOODS:
                transactionTypeInSdk = TransactionKind.GOODS;
                break;
            case REFUND:
                transactionTypeInSdk = TransactionKind.REFUND;
                break;
            case INQUIRY:
                transactionTypeInSdk = TransactionKind.INQUIRY;
                break;
            case SERVICES:
                transactionTypeInSdk = TransactionKind.SERVICES;
                break;
            case TRANSFER:
                transactionTypeInSdk = TransactionKind.TRANSFER;
                break;
        }

        return transactionTypeInSdk;
    }

    /**
     * Goes in the opposite direction from the other converters, SDK card input mode to app
     * CheckCardMode, and is the inverse of toSdkCardMode for the four listed modes.
     */
    protected static CheckCardMode toAppCardMode(CardInputMode modeInSdk) {
        if (modeInSdk == null) {
            return null;
        }

        CheckCardMode modeInApp = null;
        switch (modeInSdk) {
            case SWIPE:
                modeInApp = CheckCardMode.SWIPE;
                break;
            case INSERT:
                modeInApp = CheckCardMode.INSERT;
                break;
            case TAP:
                modeInApp = CheckCardMode.TAP;
                break;
            case SWIPE_OR_INSERT:
                modeInApp = CheckCardMode.SWIPE_OR_INSERT;
                break;
        }

        return modeInApp;
    }

    /**
     * Inverse of toAppCardMode, mapping the same four modes from the app enum to the SDK enum.
     */
    protected static CardInputMode toSdkCardMode(CheckCardMode modeInApp) {
        if (modeInApp == null) {
            return null;
        }

        CardInputMode modeInSdk = null;
        switch (modeInApp) {
            case SWIPE:
                modeInSdk = CardInputMode.SWIPE;
                break;
            case INSERT:
                modeInSdk = CardInputMode.INSERT;
                break;
            case TAP:
                modeInSdk = CardInputMode.TAP;
                break;
            case SWIPE_OR_INSERT:
                modeInSdk = CardInputMode.SWIPE_OR_INSERT;
                break;
        }

        return modeInSdk;
    }

    /**
     * Maps only START and START_WITH_FORCE_ONLINE.
     */
    protected static EmvOptionEnum toSdkEmvOption(EmvOption emvOptionInApp) {
        if (emvOptionInApp == null) {
            return null;
        }

        EmvOptionEnum emvOptionInSdk = null;
        switch (emvOptionInApp) {
            case START:
                emvOptionInSdk = EmvOptionEnum.START;
                break;
            case START_WITH_FORCE_ONLINE:
                emvOptionInSdk = EmvOptionEnum.START_WITH_FORCE_ONLINE;
                break;
        }

        return emvOptionInSdk;
    }

    /**
     * Builds a new CapkRecord and assigns it each of the seven CAPK fields. The field values
     * themselves are assigned, not re-encoded or checked. Run isValidCapk first if the fields must
     * be well-formed.
     */
    protected static CapkRecord toSdkCapk(CAPK capkInApp) {
        if (capkInApp == null) {
            return null;
        }

        CapkRecord capkInSdk = new CapkRecord();
        capkInSdk.checksum = capkInApp.checksum;
        capkInSdk.exponent = capkInApp.exponent;
        capkInSdk.index = capkInApp.index;
        capkInSdk.location = capkInApp.location;
        capkInSdk.modulus = capkInApp.modulus;
        capkInSdk.rid = capkInApp.rid;
        capkInSdk.size = capkInApp.size;
        return capkInSdk;
    }

    /**
     * Mirror of toSdkCapk: builds a new CAPK from the seven CapkRecord fields.
     */
    protected static CAPK toAppCapk(CapkRecord capkInSdk) {
        if (capkInSdk == null) {
            return null;
        }

        CAPK capkInApp = new CAPK();
        capkInApp.checksum = capkInSdk.checksum;
        capkInApp.exponent = capkInSdk.exponent;
        capkInApp.index = capkInSdk.index;
        capkInApp.location = capkInSdk.location;
        capkInApp.modulus = capkInSdk.modulus;
        capkInApp.rid = capkInSdk.rid;
        capkInApp.size = capkInSdk.size;
        return capkInApp;
    }

    /**
     * Several SDK results map to app constants with different names. Code that matches on the app
     * status must use the app names, for example LENGTH_INCORRECT rather than INVALID_LENGTH.
     */
    protected static TerminalSettingStatus toAppTerminalStatus(TerminalSettingResult resultInSdk) {
        if (resultInSdk == null) {
            return null;
        }

        TerminalSettingStatus statusInApp = null;
        switch (resultInSdk) {
            case SUCCESS:
                statusInApp = TerminalSettingStatus.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                statusInApp = TerminalSettingStatus.TAG_NOT_FOUND;
                break;
            // Renamed pairs start here: INVALID_LENGTH, INVALID_TLV_FORMAT,
            // BOOTLOADER_NOT_SUPPORTED and TAG_NOT_ALLOWED_TO_ACCESS each map to an app constant
            // with a different name.
            case INVALID_LENGTH:
                statusInApp = TerminalSettingStatus.LENGTH_INCORRECT;
                break;
            case INVALID_TLV_FORMAT:
                statusInApp = TerminalSettingStatus.TLV_INCORRECT;
                break;
            case BOOTLOADER_NOT_SUPPORTED:
                statusInApp = TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
                break;
            case TAG_NOT_ALLOWED_TO_ACCESS:
                statusInApp = TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE;
                break;
            case USER_DEFINED_DATA_NOT_ENALBLED:
                statusInApp = TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                break;
            case TAG_NOT_WRITTEN_CORRECTLY:
                statusInApp = TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
                break;
        }

        return statusInApp;
    }

    /**
     * Produces two lowercase hex characters per byte, so an empty array gives "". Output from this
     * method and from splitTlv and calculateCapkChecksum is lowercase, even when the input hex was
     * uppercase.
     */
    protected static String bytesToHex(byte[] bytes) {
        String hex = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 to the unsigned byte forces a three-digit result, and substring(1)
            // drops the leading "1", which keeps a leading zero. Example: 0x0A becomes 0x10A,
            // which gives "10a" and then "0a". 0x9F becomes "19f" and then "9f".
            hex += Integer.toString(((bytes[i] & 0xff) + 0x100), 16).substring(1);
        }
        return hex;
    }

    /**
     * Splits a hex string of back-to-back tags into one hex string per tag, e.g. "9F025A" ->
     * ["9F02", "5A"] and "9F8101" -> ["9F8101"]. Input must be valid even-length hex, or
     * hexToBytes throws. extraTagBytes counts the bytes the current tag has taken beyond its first.
     */
    protected static List<String> splitTlv(String tlv) {
        List<String> list = new ArrayList<String>();
        String tag = "";
        // The whole string is parsed first, so invalid or odd-length hex throws before any tag is
        // split, unlike splitTlv2Array, which parses pair by pair.
        byte[] tlvBytes = hexToBytes(tlv);

        int i;
        int extraTagBytes = 0;
        for (i = 0; i < tlvBytes.length; i++) {
            // The tag is built from bytesToHex output, so the returned tags are lowercase.
            // Example: "9F025A" gives ["9f02", "5a"].
            tag += bytesToHex(new byte[]{tlvBytes[i]});

            // A tag continues while the first byte marks a multi-byte tag
            // and the following bytes have their high bit set
            if (extraTagBytes == 0 && (tlvBytes[i] & 0x1F) == 0x1F) {
                extraTagBytes++;
            } else if (extraTagBytes > 0 && (tlvBytes[i] & 0x80) == 0x80) {
                extraTagBytes++;
            } else {
                // Reached for a one-byte tag, or for the first byte without a high bit after a
                // multi-byte start. That byte ends the tag and resets the counter for the next
                // one.
                list.add(tag);
                tag = "";
                extraTagBytes = 0;
                continue;
            }
        }

        // A tag that is still open when the bytes run out, for example input "9F" or "9F81", is
        // never added, so trailing partial tags are silently dropped.
        return list;
    }

    /**
     * Checks lengths in hex characters: location, exponent and index take 2 characters (1 byte),
     * rid takes 10, size takes 4, and checksum takes 40, the length of the lowercase SHA-1 hex
     * that calculateCapkChecksum produces. The modulus is not checked at all. A null field in any
     * of the six throws NullPointerException on length().
     */
    protected static boolean isValidCapk(CAPK capkToTest) {
        if (capkToTest.location.length() != 2) {
            return false;
        } else if (capkToTest.rid.length() != 10) {
            return false;
        } else if (capkToTest.exponent.length() != 2) {
            return false;
        } else if (capkToTest.checksum.length() != 40) {
            return false;
        } else if (capkToTest.size.length() != 4) {
            return false;
        } else if (capkToTest.index.length() != 2) {
            return false;
        } else {
            // Reached only when all six lengths match. Each field must also parse as hex, in
            // either case.
            if (!isHex(capkToTest.location)) {
                return false;
            } else if (!isHex(capkToTest.rid)) {
                return false;
            } else if (!isHex(capkToTest.exponent)) {
                return false;
            } else if (!isHex(capkToTest.checksum)) {
                return false;
            } else if (!isHex(capkToTest.size)) {
                return false;
            } else if (!isHex(capkToTest.index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the keys that are present, matched case-insensitively, so a table missing "rid"
     * still passes. Keys that are not listed, such as a modulus key, are skipped. The limits are
     * in bytes and agree with the character counts in isValidCapk.
     */
    protected static boolean hasValidCapkFields(Hashtable capkToTest) {
        Object[] keys = capkToTest.keySet().toArray();
        // Sorting makes the fields be checked in a fixed order. The boolean result does not depend
        // on this order, and every key must be a String or the sort and cast fail.
        Arrays.sort(keys);

        for (Object key : keys) {
            // Each value is cast to String; a non-String value throws ClassCastException. A
            // Hashtable cannot hold null values, so value is never null here.
            String value = (String) capkToTest.get((String) key);
            int length = 1;
            boolean shouldTest = false;

            if (((String) key).equalsIgnoreCase("location")) {
                length = 1;
                shouldTest = true;
            } else if (((String) key).equalsIgnoreCase("rid")) {
                length = 5;
                shouldTest = true;
            } else if (((String) key).equalsIgnoreCase("exponent")) {
                length = 1;
                shouldTest = true;
            } else if (((String) key).equalsIgnoreCase("checksum")) {
                length = 20;
                shouldTest = true;
            } else if (((String) key).equalsIgnoreCase("size")) {
                length = 2;
                shouldTest = true;
            } else if (((String) key).equalsIgnoreCase("index")) {
                length = 1;
                shouldTest = true;
            }

            if (shouldTest) {
                // Shifting left by one doubles the byte length into hex characters. Example: rid
                // has length 5, so exactly 10 characters are required; checksum has length 20, so
                // 40 are required.
                if (value.length() != (length << 1) || !isHex(value)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Hashes the bytes of rid, index, modulus and exponent concatenated in that order. The result
     * is 20 bytes, returned as 40 lowercase hex characters.
     */
    protected static String calculateCapkChecksum(CAPK capk) {
        // The four hex strings are joined before decoding, so their combined length must be even
        // and all of it hex, or hexToBytes throws. That exception is not caught here.
        String concatenated = capk.rid + capk.index + capk.modulus + capk.exponent;
        String checksumHex = concatenated;

        try {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            // Example: rid "A000000003" gives 5 bytes and index "01" gives 1 byte; the modulus and
            // exponent bytes follow, and SHA-1 digests the whole sequence at once.
            byte[] checksum = sha1Digest.digest(hexToBytes(concatenated));

            checksumHex = bytesToHex(checksum);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // When the digest failed, this is the concatenated input hex rather than a 40-character
        // checksum, so its length tells the two outcomes apart.
        return checksumHex;
    }
}
