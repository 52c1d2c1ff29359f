package com.elvevo.core;

/**
 * Checked exception carrying the name of a field found absent or null.
 */
class MissingFieldException extends Exception {

	String fieldName;

	MissingFieldException(String fieldName) {
		super("Missing field : " + fieldName);
		this.fieldName = fieldName;
	}
}
