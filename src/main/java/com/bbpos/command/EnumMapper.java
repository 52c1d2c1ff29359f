/*
 * Static helpers that translate values between the EmvSwipeController types and this package's own
 * types: three of them map controller results into package types, and toCheckCardMode maps the
 * other way. Each helper returns null when given null. Each also returns null for any constant its
 * switch does not list, because the result starts as null and the default branch leaves it
 * unchanged.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.TerminalSettingResult;
import com.bbpos.command.BBDeviceController.TransactionResult;
import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;

// Converts between EmvSwipeController types and this package's types.
class EnumMapper {

	/**
	 * Builds a new CapkRecord by assigning each of the seven CAPK fields directly to the matching
	 * record field, with no conversion or validation.
	 */
	static protected CapkRecord toCapkRecord(CAPK capk) {
		if (capk == null) {
			return null;
		}
		CapkRecord capkRecord = new CapkRecord();
		capkRecord.checksum = capk.checksum;
		capkRecord.exponent = capk.exponent;
		capkRecord.index = capk.index;
		capkRecord.location = capk.location;
		capkRecord.modulus = capk.modulus;
		capkRecord.rid = capk.rid;
		capkRecord.size = capk.size;

		return capkRecord;
	}

	/**
	 * Most statuses keep their names, but three are renamed: LENGTH_INCORRECT becomes
	 * INVALID_LENGTH, TLV_INCORRECT becomes INVALID_TLV_FORMAT, and TAG_NOT_ALLOWED_TO_CHANGE
	 * becomes TAG_NOT_ALLOWED_TO_ACCESS.
	 */
	static protected TerminalSettingResult toTerminalSettingResult(
		TerminalSettingStatus status) {
		if (status == null) {
			return null;
		}
		TerminalSettingResult result = null;

		switch (status) {
		case SUCCESS:
			result = TerminalSettingResult.SUCCESS;
			break;
		case TAG_NOT_FOUND:
			result = TerminalSettingResult.TAG_NOT_FOUND;
			break;
		case LENGTH_INCORRECT:
			result = TerminalSettingResult.INVALID_LENGTH;
			break;
		case TLV_INCORRECT:
			result = TerminalSettingResult.INVALID_TLV_FORMAT;
			break;
		case BOOTLOADER_NOT_SUPPORT:
			result = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
			break;
		case TAG_NOT_ALLOWED_TO_CHANGE:
			result = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
			break;
		case USER_DEFINED_DATA_NOT_ENALBLED:
			result = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
			break;
		case TAG_NOT_WRITTEN_CORRECTLY:
			result = TerminalSettingResult.TAG_NOT_WRITTEN_CORRECTLY;
			break;
		// Any status not listed above falls through here and yields null, so callers must handle a
		// null result.
		default:
			break;
		}

		return result;
	}

	static protected TransactionResult toTransactionResult(
		com.bbpos.emvswipe.EmvSwipeController.TransactionResult transactionResult) {
		if (transactionResult == null) {
			return null;
		}
		TransactionResult result = null;

		switch (transactionResult) {
		case APPROVED:
			result = TransactionResult.APPROVED;
			break;
		case TERMINATED:
			result = TransactionResult.TERMINATED;
			break;
		case DECLINED:
			result = TransactionResult.DECLINED;
			break;
		case CANCEL:
			result = TransactionResult.CANCEL;
			break;
		case CAPK_FAIL:
			result = TransactionResult.CAPK_FAIL;
			break;
		case NOT_ICC:
			result = TransactionResult.NOT_ICC;
			break;
		case CARD_BLOCKED:
			result = TransactionResult.CARD_BLOCKED;
			break;
		// DEVICE_ERROR has no counterpart of its own here and is reported as DECLINED, so a caller
		// cannot tell a device error from a declined card.
		case DEVICE_ERROR:
			result = TransactionResult.DECLINED;
			break;
		case CARD_NOT_SUPPORTED:
			result = TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			result = TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			result = TransactionResult.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			result = TransactionResult.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			result = TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			result = TransactionResult.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			result = TransactionResult.ICC_CARD_REMOVED;
			break;
		// Any result not listed above yields null.
		default:
			break;
		}

		return result;
	}

	/**
	 * Only SWIPE, INSERT, TAP and SWIPE_OR_INSERT are translated; any other input mode yields
	 * null.
	 */
	static protected CheckCardMode toCheckCardMode(CardInputMode cardInputMode) {
		if (cardInputMode == null) {
			return null;
		}
		CheckCardMode mode = null;

		switch (cardInputMode) {
		case SWIPE:
			mode = CheckCardMode.SWIPE;
			break;
		case INSERT:
			mode = CheckCardMode.INSERT;
			break;
		case TAP:
			mode = CheckCardMode.TAP;
			break;
		case SWIPE_OR_INSERT:
			mode = CheckCardMode.SWIPE_OR_INSERT;
			break;
		default:
			break;
		}

		return mode;
	}
}
