package com.elvevo.core;

/**
 * Names the single-letter CVV result codes; fromValue throws for anything else.
 */
public enum CvvResponseCode {

    M,
    N,
    P,
    U;

    public String value() {
        return name();
    }

    public static CvvResponseCode fromValue(String v) {
        return valueOf(v);
    }

}
