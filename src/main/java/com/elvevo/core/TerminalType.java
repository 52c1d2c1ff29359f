/*
 * Names three terminal kinds. value returns the constant name, and fromValue throws
 * IllegalArgumentException for unknown or differently cased text.
 */
package com.elvevo.core;

public enum TerminalType {
    MOTO,
    INTERNET,
    CHP;

    public String value() {
        return name();
    }

    public static TerminalType fromValue(String v) {
        return valueOf(v);
    }
}
