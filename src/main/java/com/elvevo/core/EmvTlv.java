/*
 * Carries EMV data as one TLV string with card type and ksn, and appends card type, ksn and the
 * TLV string to the hash in that order.
 */
package com.elvevo.core;

class EmvTlv extends JsonRecord {
	protected String cardType;
	protected String ksn;
    protected String tlvString;

	@Override
	public String calcHash() {
		appendStringToHash(cardType);
		appendStringToHash(ksn);
        appendStringToHash(tlvString);
		return super.calcHash();
	}

	public String getCardType() { return cardType; }

    public void setCardType(String value) { cardType = value; }

	public void setKsn(String value) { ksn = value; }

    public void setTlvString(String value) { tlvString = value; }
}
