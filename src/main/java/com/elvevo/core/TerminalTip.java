package com.elvevo.core;

import java.math.BigDecimal;

/**
 * Class representation of a terminal Tip
 */
class TerminalTip extends JsonRecord {
    @RuntimeMarker protected Amount amount;
    @RuntimeMarker protected BigDecimal percentage;
    protected TipType tipType;
    @RuntimeMarker protected String uid;

    @Override
    public String calcHash() {
        // Amount and tipType are hashed as objects, and the percentage to 4 decimals. The field
        // order here fixes the hash, so it must match on both sides.
        appendObjectToHash(amount);
        appendNumberToHash(percentage, 4);
        appendObjectToHash(tipType);
        appendStringToHash(uid);
        return super.calcHash();
    }

    /**
     * Getter for the Amount of the tip
     * @return Amount
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * Getter for the Percentage of the tip
     * @return BigDecimal
     */
    public BigDecimal getPercentage() {
        return percentage;
    }

    /**
     * Setter for the Percentage of the tip
     * @param percentage
     */
    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    /**
     * Getter for the TipType of the tip
     * @return TipType
     */
    public TipType getTipType() {
        return tipType;
    }

    /**
     * Setter for the TipType of the tip
     * @param tipType
     */
    public void setTipType(TipType tipType) {
        this.tipType = tipType;
    }

    /**
     * Getter for the UID of the tip
     * @return String
     */
    public String getUid() {
        return uid;
    }

    /**
     * Setter for the UID of the tip
     * @param uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
}
