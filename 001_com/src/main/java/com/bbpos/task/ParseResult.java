/*
 * Lists three parse outcomes: success, CRC mismatch, or wrong length.
 */
package com.bbpos.task;

enum ParseResult {
	SUCCESS,
	CRC_ERROR,
	LENGTH_INCORRECT
}
