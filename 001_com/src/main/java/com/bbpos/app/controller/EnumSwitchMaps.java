package com.bbpos.app.controller;

import com.bbpos.wisepad.WisePadController;

/**
 * Static translators between the reader-facing enums in ReaderController and the WisePadController
 * enums. Each method returns null for null input, and constants are matched by case name one by
 * one, not by ordinal.
 */
final class EnumSwitchMaps {
    /**
     * Returns an array of the same length and order as the input. If any one element has no case
     * below, the whole result is null rather than a partial array. A null element inside the array
     * throws NullPointerException at the switch.
     */
    protected static WisePadController.CurrencyCharacter[] convertCurrencyCharacters(ReaderController.CurrencyCharacter[] currencyCharacters) {
        if (currencyCharacters == null) {
            return null;
        }
        // An empty input gives an empty array, not null, because the loop never runs.
        WisePadController.CurrencyCharacter[] controllerCurrencyCharacters = new WisePadController.CurrencyCharacter[currencyCharacters.length];
        for (int i = 0; i < currencyCharacters.length; i++) {
            // Each new constant added to ReaderController.CurrencyCharacter needs its own case
            // here. Otherwise the default branch turns the entire conversion into null.
            switch (currencyCharacters[i]) {
                case A:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.A;
                    break;
                case B:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.B;
                    break;
                case C:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.C;
                    break;
                case D:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.D;
                    break;
                case E:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.E;
                    break;
                case F:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.F;
                    break;
                case G:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.G;
                    break;
                case H:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.H;
                    break;
                case I:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.I;
                    break;
                case J:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.J;
                    break;
                case K:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.K;
                    break;
                case L:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.L;
                    break;
                case M:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.M;
                    break;
                case N:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.N;
                    break;
                case O:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.O;
                    break;
                case P:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.P;
                    break;
                case Q:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.Q;
                    break;
                case R:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.R;
                    break;
                case S:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.S;
                    break;
                case T:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.T;
                    break;
                case U:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.U;
                    break;
                case V:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.V;
                    break;
                case W:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.W;
                    break;
                case X:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.X;
                    break;
                case Y:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.Y;
                    break;
                case Z:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.Z;
                    break;
                case RUPEE:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.RUPEE;
                    break;
                case YEN:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.YEN;
                    break;
                case POUND:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.POUND;
                    break;
                case EURO:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.EURO;
                    break;
                case WON:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.WON;
                    break;
                case DIRHAM:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.DIRHAM;
                    break;
                case RIYAL:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.RIYAL;
                    break;
                case RIYAL_2:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.RIYAL_2;
                    break;
                case DOLLAR:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.DOLLAR;
                    break;
                case SPACE:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.SPACE;
                    break;
                case SLASH_AND_DOT:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.SLASH_AND_DOT;
                    break;
                case DOT:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.DOT;
                    break;
                case YUAN:
                    controllerCurrencyCharacters[i] = WisePadController.CurrencyCharacter.YUAN;
                    break;
                // This discards elements already converted, so the caller sees only null and
                // cannot tell which element failed.
                default:
                    return null;
            }
        }
        return controllerCurrencyCharacters;
    }

    // Results without a counterpart (e.g. NO_RESPONSE, TRACK2_ONLY) map to null.
    protected static ReaderController.CardCheckResult convertCheckCardResult(WisePadController.CheckCardResult checkCardResult) {
        if (checkCardResult == null) {
            return null;
        }
        // Stays null for any constant not listed, so callers must handle a null result even for
        // non-null input.
        ReaderController.CardCheckResult result = null;
        switch (checkCardResult) {
            // The name differs here: NONE on the WisePad side becomes NO_CARD on the reader side.
            case NONE:
                result = ReaderController.CardCheckResult.NO_CARD;
                break;
            case ICC:
                result = ReaderController.CardCheckResult.ICC;
                break;
            case NOT_ICC:
                result = ReaderController.CardCheckResult.NOT_ICC;
                break;
            case BAD_SWIPE:
                result = ReaderController.CardCheckResult.BAD_SWIPE;
                break;
            case MCR:
                result = ReaderController.CardCheckResult.MCR;
                break;
            case MAG_HEAD_FAIL:
                result = ReaderController.CardCheckResult.MAG_HEAD_FAIL;
                break;
            case USE_ICC_CARD:
                result = ReaderController.CardCheckResult.USE_ICC_CARD;
                break;
            case TAP_CARD_DETECTED:
                result = ReaderController.CardCheckResult.TAP_CARD_DETECTED;
                break;
        }
        return result;
    }

    /**
     * Translates a terminal setting status into ReaderController.OptionType. Any status without a
     * case returns null.
     */
    protected static ReaderController.OptionType convertTerminalSettingStatus(WisePadController.TerminalSettingStatus terminalSettingStatus) {
        if (terminalSettingStatus == null) {
            return null;
        }
        // Stays null for any status not listed below.
        ReaderController.OptionType type = null;
        switch (terminalSettingStatus) {
            case SUCCESS:
                type = ReaderController.OptionType.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                type = ReaderController.OptionType.TAG_NOT_FOUND;
                break;
            case LENGTH_INCORRECT:
                type = ReaderController.OptionType.LENGTH_INCORRECT;
                break;
            case TLV_INCORRECT:
                type = ReaderController.OptionType.TLV_INCORRECT;
                break;
            case TAG_INCORRECT:
                type = ReaderController.OptionType.TAG_INCORRECT;
                break;
            // This last case has no break. A case added after it would run on the same path and
            // overwrite the value, so add a break before appending cases.
            case BOOTLOADER_NOT_SUPPORT:
                type = ReaderController.OptionType.BOOTLOADER_NOT_SUPPORT;
        }
        return type;
    }
}
