/*
 * Appends the code and description, then relies on ProtectedMethod for the timestamped,
 * secret-keyed digest.
 */
package com.elvevo.core;

class Response extends ProtectedMethod {

	protected String code;
	protected String description;
	
	public Response() {}
	
	public Response(String secret)	{
		super(secret);
	}
	
	@Override
	public String calcHash() {
		this.appendStringToHash(code);
		this.appendStringToHash(description);
		return super.calcHash();
	}
	
    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
	

	

}
