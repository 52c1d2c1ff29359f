/*
 * Adds a rate to Amount and appends it before Amount's hash.
 */
package com.elvevo.core;

import java.math.BigDecimal;

class CurrencyRate extends Amount {
	protected BigDecimal rate;

	@Override
	public String calcHash() {
		appendNumberToHash(rate, 4);
		return super.calcHash();
	}
}
