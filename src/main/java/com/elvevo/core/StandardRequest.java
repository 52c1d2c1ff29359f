package com.elvevo.core;

/**
 * Appends the account and the API key, then relies on ProtectedMethod for the timestamped,
 * secret-keyed digest.
 */
class StandardRequest extends ProtectedMethod {

	protected Account account;
	@RuntimeMarker
	protected String apiKey;
	
	@Override
	public String calcHash() {
		this.appendObjectToHash(account);
		this.appendStringToHash(apiKey);
		return super.calcHash();
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

}
