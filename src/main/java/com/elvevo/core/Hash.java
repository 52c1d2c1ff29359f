/*
 * Pairs a digest algorithm with a digest string. The algorithm goes into the hash as an object and
 * the digest as a string.
 */
package com.elvevo.core;

class Hash extends JsonRecord {
	protected DigestAlgorithm messageDigestAlgorithm;
	protected String digest;

	@Override
	public String calcHash() {
		appendObjectToHash(messageDigestAlgorithm);
		appendStringToHash(digest);
		return super.calcHash();
	}

	public DigestAlgorithm getMessageDigestAlgorithm() {
		return messageDigestAlgorithm;
	}

}
