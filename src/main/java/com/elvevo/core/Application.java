/*
 * Record for an application entry whose match type, card, identifier and version are appended to
 * the hash in that order before the parent computes it.
 */
package com.elvevo.core;

class Application extends JsonRecord {
    protected Integer applicationMatchType;
    protected String card;
    protected String identifier;
    protected String version;
    
	@Override
	public String calcHash() {
		appendIntegerToHash(applicationMatchType);
		appendStringToHash(card);
		appendStringToHash(identifier);
		appendStringToHash(version);
		return super.calcHash();
	}
}
