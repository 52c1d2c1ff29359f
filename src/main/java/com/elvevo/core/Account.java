/*
 * Account record whose hash is built from device id, operator, terminal id and terminal type,
 * appended in that order before the parent's calcHash returns the result.
 */
package com.elvevo.core;

class Account extends JsonRecord {
	@RuntimeMarker
    protected String deviceId;
	@RuntimeMarker
    protected String operator;
	
    protected String terminalId;
    protected TerminalType terminalType;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalID) {
        this.terminalId = terminalID;
    }

    public void setTerminalType(TerminalType type) {
    	this.terminalType = type;
    }
    
	@Override
	public String calcHash() {
		appendStringToHash(deviceId);
		appendStringToHash(operator);
		appendStringToHash(terminalId);
		appendObjectToHash(terminalType);
		return super.calcHash();
	}
}
