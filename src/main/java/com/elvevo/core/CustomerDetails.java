/*
 * A contact-only record of email and mobile number, appended to the hash in that order before the
 * superclass hash is returned.
 */
package com.elvevo.core;

class CustomerDetails extends JsonRecord {
	@RuntimeMarker
	protected String eMail;
	@RuntimeMarker
	protected String mobileNumber;

	@Override
	public String calcHash() {
		appendStringToHash(eMail);
		appendStringToHash(mobileNumber);
		return super.calcHash();
	}

    public void setEMail(String eMail) {
        this.eMail = eMail;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

}
