/*
 * Letter codes for address checks; value and fromValue map to and from the constant name, so
 * unknown text throws IllegalArgumentException.
 */
package com.elvevo.core;

public enum AvsResponseCode {

    A,
    B,
    C,
    D,
    F,
    G,
    I,
    M,
    P,
    R,
    S,
    U,
    W,
    X,
    Y,
    Z;

    public String value() {
        return name();
    }

    public static AvsResponseCode fromValue(String v) {
        return valueOf(v);
    }

}
