package com.elvevo.core;

/**
 * 
 *         The state of this transaction, which can differ from its status.
 *       
 */

public enum TransactionState
{
    OPEN,

    CLOSED;

    public String value() {
        return name();
    }

    /**
     * valueOf is exact. Any text other than OPEN or CLOSED throws.
     */
    public static TransactionState fromValue(String v) {
        return valueOf(v);
    }

}
