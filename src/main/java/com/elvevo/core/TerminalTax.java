package com.elvevo.core;

import java.math.BigDecimal;

/**
 * Class representation of a terminal tax
 */
class TerminalTax extends JsonRecord {
    protected String name;
    protected BigDecimal percentage;
    @RuntimeMarker protected String uid;

    @Override
    public String calcHash() {
        appendStringToHash(name);
        // The percentage is hashed to 4 decimals, so values that differ only beyond that place
        // hash the same.
        appendNumberToHash(percentage, 4);
        appendStringToHash(uid);
        return super.calcHash();
    }

    /**
     * Getter for the Name of the tax.
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for the Name of the tax.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for the Percentage of the tax.
     * @return BigDecimal
     */
    public BigDecimal getPercentage() {
        return this.percentage;
    }

    /**
     * Setter for the Percentage of the tax.
     * @param percentage
     */
    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    /**
     * Getter for the UID of the tax.
     * @return String
     */
    public String getUid() {
        return this.uid;
    }

    /**
     * Setter for the UID of the tax.
     * @param uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

}
