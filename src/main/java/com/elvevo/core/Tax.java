package com.elvevo.core;

import java.math.BigDecimal;

/**
 * Appends the name and then the percentage, with 4 as the second argument, before the fields
 * hashed by Amount.
 */
class Tax extends Amount {

	protected String name;
	protected BigDecimal percentage;
	
	@Override
	public String calcHash() {
		appendStringToHash(name);
		appendNumberToHash(percentage,4);
		return super.calcHash();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPercentage(BigDecimal percentage) {
		this.percentage = percentage;
	}
	
	
}
