/*
 * One EMV tag with hex and value strings, plus a decimal and a description that carry
 * RuntimeMarker; all four can feed the hash.
 */
package com.elvevo.core;

class EmvTag extends JsonRecord {
    @RuntimeMarker
    protected int decimal;
    @RuntimeMarker
    protected String description;
    protected String hex;
    protected String value;

    @Override
    public String calcHash() {
        // A decimal of 0 is left out of the hash, so a tag with decimal 0 hashes as if the field
        // were not there.
        if (decimal != 0)
            appendIntegerToHash(decimal);
        appendStringToHash(description);
        appendStringToHash(hex);
        appendStringToHash(value);
        return super.calcHash();
    }

    public String getHex() { return hex; }

    public void setHex(String hex) { this.hex = hex; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
