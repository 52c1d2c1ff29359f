package com.elvevo.core;

/**
 * 
 *         The type of tip (fixed amount or percentage)
 *       
 */

public enum TipType
{
    PERCENTAGE,

    //fixed
    FIXED_AMOUNT;

    public String value() {
        return name();
    }

    /**
     * valueOf is strict: the match is exact and case-sensitive. Unknown text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static TipType fromValue(String v) {
        return valueOf(v);
    }

}
