package com.elvevo.core;

/**
 * Hashes the tax and then the tip string, skipping whichever is null, so absent values add nothing
 * to the hash.
 */
class TaxOrTipUid extends JsonRecord {

	@RuntimeMarker
	protected String tax;
	@RuntimeMarker
	protected String tip;

	@Override
	public String calcHash() {
		if (tax != null) {
			appendStringToHash(tax);
		}
		if (tip != null) {
			appendStringToHash(tip);
		}

		return super.calcHash();
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

}
