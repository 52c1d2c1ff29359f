package com.elvevo.core;

import java.math.BigDecimal;

/**
 * Tax setting identified by uid: a name and a percentage of the sale amount.
 */
public class CoreTax implements CoreSetting {
    /**
     * Null until setUid is called.
     */
    private String uid;
    private String name;
    /**
     * BigDecimal keeps a decimal rate such as 7.3 exact, which a double would not.
     */
    private BigDecimal percentage;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public BigDecimal getPercentage() {
        return percentage;
    }
    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    @Override
    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
}
