/*
 * Holds customer location and contact fields and a signature string, each marked with
 * RuntimeMarker. calcHash appends all seven as strings, in the order listed, before returning the
 * superclass hash.
 */
package com.elvevo.core;

class Customer extends JsonRecord {

    @RuntimeMarker
    protected String city;
    @RuntimeMarker
    protected String country;
    @RuntimeMarker
    protected String eMail;
    @RuntimeMarker
    protected String ipAddress;
    @RuntimeMarker
    protected String mobileNumber;
    @RuntimeMarker
    protected String region;
    @RuntimeMarker
    protected String signature;

    @Override
    public String calcHash() {
        appendStringToHash(city);
        appendStringToHash(country);
        appendStringToHash(eMail);
        appendStringToHash(ipAddress);
        appendStringToHash(mobileNumber);
        appendStringToHash(region);
        appendStringToHash(signature);
        return super.calcHash();
    }

    /**
     * Only the signature has a setter; the protected fields are set by code in the same package or
     * by subclasses.
     */
    public void setSignature(String value) {
        signature = value;
    }
}
