/*
 * Computes a hex digest over the text that subclasses have accumulated in hashString, wrapped in
 * colons and followed by a fresh local-time timestamp and the secret, then stores it in
 * hash.digest and returns it. Subclasses append their own fields and then call this method, so it
 * runs last in each calcHash chain.
 */
package com.elvevo.core;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

class ProtectedMethod extends JsonRecord {

	@RuntimeMarker
	protected String dateTime;
	
	@RuntimeMarker
	protected Hash hash;
	
	private String secret;
	
	public ProtectedMethod() {}

	public ProtectedMethod(String secret) {
		super(secret);
	}

	@Override
	public String calcHash() {
	    if(hash == null || hash.messageDigestAlgorithm == null) {
	        hash = new Hash();
	        hash.messageDigestAlgorithm = DigestAlgorithm.SHA_256;
	    }
		StringBuilder hexString = new StringBuilder();
		try {
			dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
			MessageDigest md = java.security.MessageDigest
					.getInstance(hash.getMessageDigestAlgorithm().getAlgorithmName().replaceAll("_", "-"));		    
			hashString.insert(0, ":").append(":").append(dateTime).append(":");
			// logged before the secret is appended so the secret never reaches the log
			CoreLogger.getInstance().log("This hash string is: "+hashString.toString());
			hashString.append(secret);
			md.update(hashString.toString().getBytes("UTF-8"));
			hashString = null;
			byte[] mdbytes = md.digest();
            for (byte aByte : mdbytes) {
                // Each byte becomes exactly two hex digits: byte 0x0a gives 10 + 256 = 266, which
                // is "10a" in hex, and dropping the first character leaves "0a", so leading zeros
                // are kept.
                hexString.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }
			hash.digest = hexString.toString();
		} catch (Exception e) {
			// On failure the result is whatever hexString holds, usually empty, and hash.digest is
			// left unchanged.
			e.printStackTrace();

		}
		return hexString.toString();
	}

    public String getDateTime() {
        return dateTime;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
	
}
