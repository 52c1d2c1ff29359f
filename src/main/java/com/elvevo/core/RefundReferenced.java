/*
 * Sets its type to REFERENCED on construction and hashes uniqueRef before the reason and type.
 */
package com.elvevo.core;

class RefundReferenced extends RefundBaseMethod {

	public RefundReferenced() {
		super();
		this.setType(RefundBaseMethod$RefundType.REFERENCED);
	}
	
	protected String uniqueRef;

	@Override
	public String calcHash() {
		this.appendStringToHash(uniqueRef);
		return super.calcHash();
	}

	public void setUniqueRef(String uniqueRef) {
		this.uniqueRef = uniqueRef;
	}
	
	
	

}
