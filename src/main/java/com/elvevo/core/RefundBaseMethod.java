package com.elvevo.core;

/**
 * Hashes the reason and then the type name. type must be set first, because type.name() throws on
 * null.
 */
class RefundBaseMethod extends JsonRecord {

	protected String reason;
	
	private RefundBaseMethod$RefundType type;

	@Override
	public String calcHash() {
		this.appendStringToHash(reason);
		this.appendStringToHash(type.name());
		return super.calcHash();
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setType(RefundBaseMethod$RefundType type) {
		this.type = type;
	}


	
}
