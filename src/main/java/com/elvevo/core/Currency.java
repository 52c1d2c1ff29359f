/*
 * Lists the currency codes that are accepted; value and fromValue convert between a constant and
 * its name.
 */
package com.elvevo.core;

public enum Currency {

    AED,
    ARS,
    AUD,
    BBD,
    BHD,
    BMD,
    BRL,
    BSD,
    CAD,
    CHF,
    CNY,
    COP,
    CZK,
    DKK,
    EUR,
    GBP,
    HKD,
    HUF,
    ILS,
    INR,
    ISK,
    JPY,
    KES,
    KRW,
    KWD,
    LVL,
    MAD,
    MXN,
    MYR,
    NOK,
    NZD,
    OMR,
    PAB,
    PLN,
    QAR,
    RON,
    RUB,
    SAR,
    SEK,
    SGD,
    THB,
    TRY,
    TTD,
    TWD,
    UAH,
    USD,
    VEF,
    ZAR;

    public String value() {
        return name();
    }

    public static Currency fromValue(String v) {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown code, or
        // NullPointerException for null.
        return valueOf(v);
    }

}
