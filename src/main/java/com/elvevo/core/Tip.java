package com.elvevo.core;

import java.math.BigDecimal;

/**
 * 
 *         Descibes the amount or percentage of a tip
 *       
 * 
 */

class Tip extends Amount
{

    @RuntimeMarker
    protected BigDecimal percentage;
    protected TipType tipType;

    public Tip() {}

    @Override
    public String calcHash()
    {
        // Percentage is hashed only when set, at 4 decimal places. For example, 0.15 is appended
        // at scale 4, while amounts elsewhere use scale 2.
        if ( this.percentage != null )
        {
            appendNumberToHash(this.percentage,4);
        }
        // The tip type is appended even when null, before the base Amount fields.
        appendObjectToHash(this.tipType);

        return super.calcHash();
    }

    /**
     * The tip percentage, as a decimal
     * @param value
     *     allowed object is 
     *     {@link BigDecimal }
     *     
     */
    public void setPercentage(BigDecimal value) {
        this.percentage = value;
    }

    /**
     * The type of tip (fixed amount or percentage)
     * @param value
     *     allowed object is 
     *     {@link TipType }
     *     
     */
    public void setTipType(TipType value) {
        this.tipType = value;
    }

}
