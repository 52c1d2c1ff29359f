/*
 * Record pairing a decimal amount with a currency; calcHash appends the amount (with the argument
 * 2) and then the currency before the parent computes the result.
 */
package com.elvevo.core;

import java.math.BigDecimal;

class Amount extends JsonRecord {

    protected BigDecimal amount;
    protected Currency currency;

    public Amount() {
        super();
    }

    @Override
	public String calcHash() {
		appendNumberToHash(amount, 2);
		appendObjectToHash(currency);
		return super.calcHash();
	}

	public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal value) {
        this.amount = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency value) {
        this.currency = value;
    }
}
