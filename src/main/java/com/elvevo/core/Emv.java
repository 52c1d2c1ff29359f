/*
 * Holds card type, ksn and a list of EMV tags. The hash appends card type first, then the tag
 * list, then ksn, which is not the order the fields are declared in.
 */
package com.elvevo.core;

class Emv extends JsonRecord {
	protected String cardType;
	protected String ksn;
    protected SerializableList<EmvTag> emvTags;

	@Override
	public String calcHash() {
		appendStringToHash(cardType);
		appendArrayToHash(emvTags);
		appendStringToHash(ksn);
		return super.calcHash();
	}

	public String getCardType() { return cardType; }

    public void setCardType(String value) { cardType = value; }

    public void setEmvTags(SerializableList<EmvTag> value) {
        emvTags = value;
    }

	public void setKsn(String value) {
		ksn = value;
	}
}
