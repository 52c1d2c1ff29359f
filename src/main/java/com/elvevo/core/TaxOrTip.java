package com.elvevo.core;

/**
 * Hashes the tax and then the tip, skipping whichever is null instead of passing it to
 * appendObjectToHash.
 */
class TaxOrTip extends JsonRecord {
	
	@RuntimeMarker
	protected TerminalTax tax;
	@RuntimeMarker
	protected TerminalTip tip;
	
	@Override
	public String calcHash() {
		if(tax != null) {
			appendObjectToHash(tax);
		}
		if(tip != null) {
			appendObjectToHash(tip);
		}
		return super.calcHash();
	}

	public void setTax(TerminalTax tax) {
		this.tax = tax;
	}

	public void setTip(TerminalTip tip) {
		this.tip = tip;
	}
	
}
