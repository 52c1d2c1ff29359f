package com.elvevo.core;

/**
 * Code describing the channel the transaction originated from
 */
enum TransactionChannel {

    NOT_APPLICABLE("NOT_APPLICABLE"),

    INTERNET("INTERNET"),

    /**
     * The code spelling differs from the constant name: 3DS has no underscores.
     */
    INTERNET_3_DS_SECURED("INTERNET_3DS_SECURED"),

    INTERNET_3_DS_ATTEMPTED("INTERNET_3DS_ATTEMPTED"),

    MO("MO"),

    MOTO("MOTO");

    TransactionChannel(String code) {
        this.code = code;
    }

    private final String code;
}
