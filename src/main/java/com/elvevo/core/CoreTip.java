/*
 * Holds one tip setting: a uid returned through the CoreSetting interface, plus a percentage, a
 * fixed amount and a tip type, each with a getter and a setter.
 */
package com.elvevo.core;

import java.math.BigDecimal;

public class CoreTip implements CoreSetting{
    private String uid;
    private BigDecimal percentage;
    private BigDecimal amount;
    private TipType tipType;
    public BigDecimal getAmount() {
        return amount;
    }
    /**
     * Unlike the other setters this one is package-private, so only code in com.elvevo.core can
     * change the amount.
     */
    void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
    public BigDecimal getPercentage() {
        return percentage;
    }
    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }
    public TipType getTipType() {
        return tipType;
    }
    public void setTipType(TipType tipType) {
        this.tipType = tipType;
    }

    @Override
    public String getUid() {
        return uid;
    }
    public void setUid(String uid){
        this.uid = uid;
    }
}
