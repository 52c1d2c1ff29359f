/*
 * Record holding a certificate, exponent and rid; calcHash appends all three in that order before
 * the parent computes the result.
 */
package com.elvevo.core;

class CaCertificate extends JsonRecord {

	protected String certificate;
	
    protected String exponent;
    
    protected String rid;

	@Override
	public String calcHash() {
		appendStringToHash(certificate);
		appendStringToHash(exponent);
		appendStringToHash(rid);
		return super.calcHash();
	}

}
