/*
 * Adds a CVV to CardDetails and appends it to the hash before the result of CardDetails' calcHash
 * is returned.
 */
package com.elvevo.core;

/**
 * Card details from keyed entry
 */
class KeyedCard extends CardDetails {

    @RuntimeMarker
    protected String cvv;

    @Override
    public String calcHash() {
        appendStringToHash(cvv);
        return super.calcHash();
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

}
