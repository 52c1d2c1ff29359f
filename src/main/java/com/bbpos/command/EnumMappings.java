/*
 * Translates enum values from the bluetooth layer's types into the controller's public types, and
 * currency codes the other way, with one static method per pair of types. Each method returns null
 * when given null. Most constants map name for name, but the TLV conversion renames several of
 * them. The class holds no state, so the methods can be called in any order.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.CardCheckResult;
import com.bbpos.command.BBDeviceController.ExtCurrencyCode;
import com.bbpos.command.BBDeviceController.TerminalSettingResult;

import com.bbpos.bluetooth.CardReadResult;
import com.bbpos.bluetooth.CurrencyCharacter;
import com.bbpos.bluetooth.TlvResult;

final class EnumMappings {

	/**
	 * Converts each code at the same index, so the output has the same length as the input. For
	 * example, {A, EURO} becomes {CurrencyCharacter.A, CurrencyCharacter.EURO}, and an empty array
	 * yields an empty array.
	 */
	protected static CurrencyCharacter[] convertSymbols(ExtCurrencyCode[] symbols) {
		if (symbols == null) { return null; }
		CurrencyCharacter[] result = new CurrencyCharacter[symbols.length];
		for (int i=0; i<symbols.length; i++) {
			// A null element makes this switch throw NullPointerException rather than return null.
			switch (symbols[i]) {
				case A:
					result[i] = CurrencyCharacter.A;
					break;
				case B:
					result[i] = CurrencyCharacter.B;
					break;
				case C:
					result[i] = CurrencyCharacter.C;
					break;
				case D:
					result[i] = CurrencyCharacter.D;
					break;
				case E:
					result[i] = CurrencyCharacter.E;
					break;
				case F:
					result[i] = CurrencyCharacter.F;
					break;
				case G:
					result[i] = CurrencyCharacter.G;
					break;
				case H:
					result[i] = CurrencyCharacter.H;
					break;
				case I:
					result[i] = CurrencyCharacter.I;
					break;
				case J:
					result[i] = CurrencyCharacter.J;
					break;
				case K:
					result[i] = CurrencyCharacter.K;
					break;
				case L:
					result[i] = CurrencyCharacter.L;
					break;
				case M:
					result[i] = CurrencyCharacter.M;
					break;
				case N:
					result[i] = CurrencyCharacter.N;
					break;
				case O:
					result[i] = CurrencyCharacter.O;
					break;
				case P:
					result[i] = CurrencyCharacter.P;
					break;
				case Q:
					result[i] = CurrencyCharacter.Q;
					break;
				case R:
					result[i] = CurrencyCharacter.R;
					break;
				case S:
					result[i] = CurrencyCharacter.S;
					break;
				case T:
					result[i] = CurrencyCharacter.T;
					break;
				case U:
					result[i] = CurrencyCharacter.U;
					break;
				case V:
					result[i] = CurrencyCharacter.V;
					break;
				case W:
					result[i] = CurrencyCharacter.W;
					break;
				case X:
					result[i] = CurrencyCharacter.X;
					break;
				case Y:
					result[i] = CurrencyCharacter.Y;
					break;
				case Z:
					result[i] = CurrencyCharacter.Z;
					break;
				case RUPEE:
					result[i] = CurrencyCharacter.RUPEE;
					break;
				case YEN:
					result[i] = CurrencyCharacter.YEN;
					break;
				case POUND:
					result[i] = CurrencyCharacter.POUND;
					break;
				case EURO:
					result[i] = CurrencyCharacter.EURO;
					break;
				case WON:
					result[i] = CurrencyCharacter.WON;
					break;
				case DIRHAM:
					result[i] = CurrencyCharacter.DIRHAM;
					break;
				case RIYAL:
					result[i] = CurrencyCharacter.RIYAL;
					break;
				case RIYAL_2:
					result[i] = CurrencyCharacter.RIYAL_2;
					break;
				case DOLLAR:
					result[i] = CurrencyCharacter.DOLLAR;
					break;
				case SPACE:
					result[i] = CurrencyCharacter.SPACE;
					break;
				case SLASH_AND_DOT:
					result[i] = CurrencyCharacter.SLASH_AND_DOT;
					break;
				case DOT:
					result[i] = CurrencyCharacter.DOT;
					break;
				case YUAN:
					result[i] = CurrencyCharacter.YUAN;
					break;
				// A code with no case here discards the partly filled array and returns null, so
				// one unmapped symbol fails the whole conversion; each new ExtCurrencyCode
				// constant needs its own case above.
				default:
					return null;
			}
		}
		// Reached only when every element matched a case.
		return result;
	}

	/**
	 * NONE becomes NO_CARD, and every other listed value keeps its name.
	 */
	protected static CardCheckResult convertCardDetectResult(CardReadResult cardReadResult) {
		if (cardReadResult == null) { return null; }
		CardCheckResult cardCheckResult = null;
		switch (cardReadResult) {
			case NONE:
				cardCheckResult = CardCheckResult.NO_CARD;
				break;
			case ICC:
				cardCheckResult = CardCheckResult.ICC;
				break;
			case NOT_ICC:
				cardCheckResult = CardCheckResult.NOT_ICC;
				break;
			case BAD_SWIPE:
				cardCheckResult = CardCheckResult.BAD_SWIPE;
				break;
			case MCR:
				cardCheckResult = CardCheckResult.MCR;
				break;
			case MAG_HEAD_FAIL:
				cardCheckResult = CardCheckResult.MAG_HEAD_FAIL;
				break;
			case USE_ICC_CARD:
				cardCheckResult = CardCheckResult.USE_ICC_CARD;
				break;
			case TAP_CARD_DETECTED:
				cardCheckResult = CardCheckResult.TAP_CARD_DETECTED;
				break;
			// An unlisted value leaves the result null, so a caller gets the same null for null
			// input and for an unmapped value and cannot tell the two apart.
			default:
				break;
		}
		return cardCheckResult;
	}

	/**
	 * Renames several statuses: LENGTH_INCORRECT to INVALID_LENGTH, TLV_INCORRECT to
	 * INVALID_TLV_FORMAT, BOOTLOADER_NOT_SUPPORT to BOOTLOADER_NOT_SUPPORTED, and
	 * TAG_NOT_ALLOWED_TO_CHANGE to TAG_NOT_ALLOWED_TO_ACCESS.
	 */
	protected static TerminalSettingResult convertTlvResult(TlvResult tlvResult) {
		if (tlvResult == null) { return null; }
		TerminalSettingResult terminalSettingResult = null;
		switch (tlvResult) {
			case SUCCESS:
				terminalSettingResult = TerminalSettingResult.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				terminalSettingResult = TerminalSettingResult.TAG_NOT_FOUND;
				break;
			case LENGTH_INCORRECT:
				terminalSettingResult = TerminalSettingResult.INVALID_LENGTH;
				break;
			case TLV_INCORRECT:
				terminalSettingResult = TerminalSettingResult.INVALID_TLV_FORMAT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				terminalSettingResult = TerminalSettingResult.BOOTLOADER_NOT_SUPPORTED;
				break;
			case TAG_NOT_ALLOWED_TO_CHANGE:
				terminalSettingResult = TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS;
				break;
			// The constant is spelled the same way in both enums, so renaming it in either one
			// breaks this case.
			case USER_DEFINED_DATA_NOT_ENALBLED:
				terminalSettingResult = TerminalSettingResult.USER_DEFINED_DATA_NOT_ENALBLED;
				break;
			case TAG_NOT_WRITTEN_CORRECTLY:
				terminalSettingResult = TerminalSettingResult.TAG_NOT_WRITTEN_CORRECTLY;
				break;
			// As in convertCardDetectResult, an unlisted value falls through to a null return.
			default:
				break;
		}
		return terminalSettingResult;
	}
}
