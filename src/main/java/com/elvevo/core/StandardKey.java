package com.elvevo.core;

/**
 * Hashes the key and then its validUntil value ahead of JsonRecord's own fields.
 */
class StandardKey extends JsonRecord {
	
	protected String key;
	protected String validUntil;
	
	public StandardKey() {}

	public StandardKey(String secret) {
		super(secret);
	}

	@Override
	public String calcHash() {
		appendStringToHash(key);
		appendStringToHash(validUntil);
		return super.calcHash();
	}

    public String getKey() {
        return this.key;
    }


}
