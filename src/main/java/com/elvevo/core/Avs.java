/*
 * Address-check record of two address lines and a post code; calcHash appends the three in that
 * order before the parent computes the result.
 */
package com.elvevo.core;

class Avs extends JsonRecord {
    
	@RuntimeMarker
	protected String address1;
    
    @RuntimeMarker
    protected String address2;
    
    @RuntimeMarker
    protected String postCode;

	@Override
	public String calcHash() {
		appendStringToHash(address1);
		appendStringToHash(address2);
		appendStringToHash(postCode);
		return super.calcHash();
	}
}
