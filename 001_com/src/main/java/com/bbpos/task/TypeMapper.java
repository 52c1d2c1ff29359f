/*
 * Translates enum values between the PaymentCodes types and the Controller types in both
 * directions, copies CardData into a CardRecord, and keeps a static table of minor-unit digits for
 * each currency code. Each converter is a stateless static method: a null argument returns null at
 * once, and a switch then matches constants that share a name, leaving the result null when no
 * case matches. The table is filled once in the static initializer and is only read after that in
 * this file, so the methods need no call order.
 */
package com.bbpos.task;

import com.bbpos.app.Controller.CheckCardMode;
import com.bbpos.app.Controller.EmvOption;
import com.bbpos.app.Controller.EncryptionType;
import com.bbpos.app.Controller.KeySourceType;
import com.bbpos.app.Controller.KeyUsageType;
import com.bbpos.app.Controller.PaddingType;
import com.bbpos.app.Controller.TransactionType;

import java.util.Hashtable;

/**
 * Holds only static members and static state, so it is used without creating an instance.
 */
final class TypeMapper {
    // ISO 4217 numeric currency code to number of minor-unit digits
    protected static final Hashtable<String, Integer> codeTable;
    static {
        // Keys are four-character strings with a leading zero, so a lookup must pad the
        // three-digit code: get("0840") returns 2, while get("840") finds no entry and returns
        // null. Hashtable throws a NullPointerException for a null key, and the only values stored
        // are 0, 2 and 3.
        codeTable = new Hashtable<>();
        // This group holds the codes with 0 digits. A key repeated in any group would overwrite
        // its earlier put, because Hashtable keeps only the last value for a key.
        codeTable.put("0108", 0);
        codeTable.put("0152", 0);
        codeTable.put("0174", 0);
        codeTable.put("0262", 0);
        codeTable.put("0324", 0);
        codeTable.put("0352", 0);
        codeTable.put("0392", 0);
        codeTable.put("0410", 0);
        codeTable.put("0548", 0);
        codeTable.put("0600", 0);
        codeTable.put("0646", 0);
        codeTable.put("0704", 0);
        codeTable.put("0800", 0);
        codeTable.put("0940", 0);
        codeTable.put("0950", 0);
        codeTable.put("0952", 0);
        codeTable.put("0953", 0);
        codeTable.put("0974", 0);
        codeTable.put("0990", 0);

        // This group holds the codes with 2 digits and is the largest; for example "0978" maps to
        // 2.
        codeTable.put("0008", 2);
        codeTable.put("0012", 2);
        codeTable.put("0032", 2);
        codeTable.put("0036", 2);
        codeTable.put("0044", 2);
        codeTable.put("0050", 2);
        codeTable.put("0051", 2);
        codeTable.put("0052", 2);
        codeTable.put("0060", 2);
        codeTable.put("0064", 2);
        codeTable.put("0068", 2);
        codeTable.put("0072", 2);
        codeTable.put("0084", 2);
        codeTable.put("0090", 2);
        codeTable.put("0096", 2);
        codeTable.put("0104", 2);
        codeTable.put("0116", 2);
        codeTable.put("0124", 2);
        codeTable.put("0132", 2);
        codeTable.put("0136", 2);
        codeTable.put("0144", 2);
        codeTable.put("0156", 2);
        codeTable.put("0170", 2);
        codeTable.put("0188", 2);
        codeTable.put("0191", 2);
        codeTable.put("0192", 2);
        codeTable.put("0203", 2);
        codeTable.put("0208", 2);
        codeTable.put("0214", 2);
        codeTable.put("0222", 2);
        codeTable.put("0230", 2);
        codeTable.put("0232", 2);
        codeTable.put("0238", 2);
        codeTable.put("0242", 2);
        codeTable.put("0270", 2);
        codeTable.put("0292", 2);
        codeTable.put("0320", 2);
        codeTable.put("0328", 2);
        codeTable.put("0332", 2);
        codeTable.put("0340", 2);
        codeTable.put("0344", 2);
        codeTable.put("0348", 2);
        codeTable.put("0356", 2);
        codeTable.put("0360", 2);
        codeTable.put("0364", 2);
        codeTable.put("0376", 2);
        codeTable.put("0388", 2);
        codeTable.put("0398", 2);
        codeTable.put("0404", 2);
        codeTable.put("0408", 2);
        codeTable.put("0417", 2);
        codeTable.put("0418", 2);
        codeTable.put("0422", 2);
        codeTable.put("0426", 2);
        codeTable.put("0428", 2);
        codeTable.put("0430", 2);
        codeTable.put("0440", 2);
        codeTable.put("0446", 2);
        codeTable.put("0454", 2);
        codeTable.put("0458", 2);
        codeTable.put("0462", 2);
        codeTable.put("0478", 2);
        codeTable.put("0480", 2);
        codeTable.put("0484", 2);
        codeTable.put("0496", 2);
        codeTable.put("0498", 2);
        codeTable.put("0504", 2);
        codeTable.put("0516", 2);
        codeTable.put("0524", 2);
        codeTable.put("0532", 2);
        codeTable.put("0533", 2);
        codeTable.put("0554", 2);
        codeTable.put("0558", 2);
        codeTable.put("0566", 2);
        codeTable.put("0578", 2);
        codeTable.put("0586", 2);
        codeTable.put("0590", 2);
        codeTable.put("0598", 2);
        codeTable.put("0604", 2);
        codeTable.put("0608", 2);
        codeTable.put("0634", 2);
        codeTable.put("0643", 2);
        codeTable.put("0654", 2);
        codeTable.put("0678", 2);
        codeTable.put("0682", 2);
        codeTable.put("0690", 2);
        codeTable.put("0694", 2);
        codeTable.put("0702", 2);
        codeTable.put("0706", 2);
        codeTable.put("0710", 2);
        codeTable.put("0728", 2);
        codeTable.put("0748", 2);
        codeTable.put("0752", 2);
        codeTable.put("0756", 2);
        codeTable.put("0760", 2);
        codeTable.put("0764", 2);
        codeTable.put("0776", 2);
        codeTable.put("0780", 2);
        codeTable.put("0784", 2);
        codeTable.put("0807", 2);
        codeTable.put("0818", 2);
        codeTable.put("0826", 2);
        codeTable.put("0834", 2);
        codeTable.put("0840", 2);
        codeTable.put("0858", 2);
        codeTable.put("0860", 2);
        codeTable.put("0882", 2);
        codeTable.put("0886", 2);
        codeTable.put("0901", 2);
        codeTable.put("0931", 2);
        codeTable.put("0932", 2);
        codeTable.put("0934", 2);
        codeTable.put("0936", 2);
        codeTable.put("0937", 2);
        codeTable.put("0938", 2);
        codeTable.put("0941", 2);
        codeTable.put("0943", 2);
        codeTable.put("0944", 2);
        codeTable.put("0946", 2);
        codeTable.put("0947", 2);
        codeTable.put("0948", 2);
        codeTable.put("0949", 2);
        codeTable.put("0951", 2);
        codeTable.put("0967", 2);
        codeTable.put("0968", 2);
        codeTable.put("0969", 2);
        codeTable.put("0970", 2);
        codeTable.put("0971", 2);
        codeTable.put("0972", 2);
        codeTable.put("0973", 2);
        codeTable.put("0975", 2);
        codeTable.put("0976", 2);
        codeTable.put("0977", 2);
        codeTable.put("0978", 2);
        codeTable.put("0979", 2);
        codeTable.put("0980", 2);
        codeTable.put("0981", 2);
        codeTable.put("0984", 2);
        codeTable.put("0985", 2);
        codeTable.put("0986", 2);
        codeTable.put("0997", 2);
        codeTable.put("0998", 2);


        // This group holds the codes with 3 digits; for example "0048" maps to 3. A code missing
        // from all three groups has no entry, so get returns null for it.
        codeTable.put("0048", 3);
        codeTable.put("0368", 3);
        codeTable.put("0400", 3);
        codeTable.put("0414", 3);
        codeTable.put("0434", 3);
        codeTable.put("0512", 3);
        codeTable.put("0788", 3);
    }

    /**
     * Converts PaymentCodes.TransactionType to the Controller's TransactionType by matching
     * constant names; seven constants are mapped.
     */
    protected static TransactionType toTransactionType(PaymentCodes.TransactionType type){
        // The early return is needed because a switch on a null enum throws a
        // NullPointerException.
        if(type == null) return null;
        // The result starts as null, so every path that sets nothing returns null without its own
        // return statement.
        TransactionType result = null;
        switch(type){
            case CASHBACK:
                result = TransactionType.CASHBACK;
                break;
            case GOODS:
                result = TransactionType.GOODS;
                break;
            case INQUIRY:
                result = TransactionType.INQUIRY;
                break;
            case PAYMENT:
                result = TransactionType.PAYMENT;
                break;
            case REFUND:
                result = TransactionType.REFUND;
                break;
            case SERVICES:
                result = TransactionType.SERVICES;
                break;
            case TRANSFER:
                result = TransactionType.TRANSFER;
                break;
            // A source constant with no case here falls to default and the method returns null, so
            // a newly added constant needs its own case to map.
            default:
                break;
        }
        return result;
    }

    /**
     * Maps the Controller's CheckCardMode to PaymentCodes.CardMode. toLocalInputMode does the
     * reverse over the same four constants, and the two stay inverses only while their cases
     * match.
     */
    protected static PaymentCodes.CardMode toInputMode(CheckCardMode type){
        if(type == null) return null;
        PaymentCodes.CardMode result = null;
        switch(type){
            case INSERT:
                result = PaymentCodes.CardMode.INSERT;
                break;
            case SWIPE:
                result = PaymentCodes.CardMode.SWIPE;
                break;
            case SWIPE_OR_INSERT:
                result = PaymentCodes.CardMode.SWIPE_OR_INSERT;
                break;
            case TAP:
                result = PaymentCodes.CardMode.TAP;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Reverse of toInputMode: it turns PaymentCodes.CardMode back into CheckCardMode and gives
     * null for a null or unmatched input.
     */
    protected static CheckCardMode toLocalInputMode(PaymentCodes.CardMode type){
        if(type == null) return null;
        CheckCardMode result = null;
        switch(type){
            case INSERT:
                result = CheckCardMode.INSERT;
                break;
            case SWIPE:
                result = CheckCardMode.SWIPE;
                break;
            case SWIPE_OR_INSERT:
                result = CheckCardMode.SWIPE_OR_INSERT;
                break;
            case TAP:
                result = CheckCardMode.TAP;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Maps PaymentCodes.EmvOption to the Controller's EmvOption. Only START and
     * START_WITH_FORCE_ONLINE are handled, and any other constant yields null.
     */
    protected static EmvOption toInitType(PaymentCodes.EmvOption type){
        if(type == null) return null;
        EmvOption result = null;
        switch(type){
            case START:
                result = EmvOption.START;
                break;
            case START_WITH_FORCE_ONLINE:
                result = EmvOption.START_WITH_FORCE_ONLINE;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Builds a new CardRecord and copies seven fields from the CardData by plain assignment, so
     * any reference-typed field points to the same instance as the source. CardRecord fields not
     * assigned here keep their default values.
     */
    protected static CardRecord toConfig(com.bbpos.app.CardData type){
        if(type == null) return null;
        CardRecord card = new CardRecord();
        card.track2 = type.track2;
        card.track1 = type.track1;
        card.pan = type.pan;
        card.expiry = type.expiry;
        card.serviceCode = type.serviceCode;
        card.holderName = type.holderName;
        card.amount = type.amount;
        return card;
    }

    /**
     * Maps PaymentCodes.KeySource to KeySourceType for six constants. The byte count in each name
     * carries over unchanged, so BY_DEVICE_8_BYTES_RANDOM_NUMBER maps to the 8-byte constant and
     * not the 16-byte one.
     */
    protected static KeySourceType toKeySource(PaymentCodes.KeySource type){
        if(type == null) return null;
        KeySourceType result = null;
        switch(type){
            case BOTH:
                result = KeySourceType.BOTH;
                break;
            case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
                result = KeySourceType.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
                break;
            case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
                result = KeySourceType.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
                break;
            case BY_SERVER_16_BYTES_WORKING_KEY:
                result = KeySourceType.BY_SERVER_16_BYTES_WORKING_KEY;
                break;
            case BY_SERVER_8_BYTES_WORKING_KEY:
                result = KeySourceType.BY_SERVER_8_BYTES_WORKING_KEY;
                break;
            case STORED_IN_DEVICE_16_BYTES_KEY:
                result = KeySourceType.STORED_IN_DEVICE_16_BYTES_KEY;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Maps PaymentCodes.KeyUsage to KeyUsageType for TAK, TEK and TPK. An unlisted usage returns
     * null, which looks the same as the result for a null argument.
     */
    protected static KeyUsageType toKeyType(PaymentCodes.KeyUsage type){
        if(type == null) return null;
        KeyUsageType result = null;
        switch(type){
            case TAK:
                result = KeyUsageType.TAK;
                break;
            case TEK:
                result = KeyUsageType.TEK;
                break;
            case TPK:
                result = KeyUsageType.TPK;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Maps PaymentCodes.EncryptionMethod to EncryptionType across eight constants: the AES and
     * TDES CBC and ECB modes and four MAC methods. A null result means either a null input or an
     * unmatched constant.
     */
    protected static EncryptionType toAlgorithm(PaymentCodes.EncryptionMethod type){
        if(type == null) return null;
        EncryptionType result = null;
        switch (type){
            case AES_CBC:
                result = EncryptionType.AES_CBC;
                break;
            case AES_ECB:
                result = EncryptionType.AES_ECB;
                break;
            case MAC_ANSI_X9_19:
                result = EncryptionType.MAC_ANSI_X9_19;
                break;
            case MAC_ANSI_X9_9:
                result = EncryptionType.MAC_ANSI_X9_9;
                break;
            case MAC_METHOD_1:
                result = EncryptionType.MAC_METHOD_1;
                break;
            case MAC_METHOD_2:
                result = EncryptionType.MAC_METHOD_2;
                break;
            case TDES_CBC:
                result = EncryptionType.TDES_CBC;
                break;
            case TDES_ECB:
                result = EncryptionType.TDES_ECB;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Maps PaymentCodes.PaddingMethod to PaddingType for PKCS7 and ZERO_PADDING only; any other
     * constant gives null.
     */
    protected static PaddingType toPadding(PaymentCodes.PaddingMethod type){
        if(type == null) return null;
        PaddingType result = null;
        switch(type){
            case PKCS7:
                result = PaddingType.PKCS7;
                break;
            case ZERO_PADDING:
                result = PaddingType.ZERO_PADDING;
                break;
            default:
                break;
        }
        return result;
    }
}
