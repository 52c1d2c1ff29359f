/*
 * Translates values between two device-controller enum families. Most methods go from
 * WisePadController types to BBDeviceController types, while the currency-character method goes
 * the other way. Explicit switches handle currency characters, check-card results and terminal
 * setting statuses. The nested Map classes instead match constants by name through one shared
 * helper that yields null when no name matches. Three getters build int arrays, indexed by an
 * enum's ordinal, that hold the ordinal plus one. No state is kept: every method is static, and
 * the arrays are built fresh on each call.
 */
package com.bbpos.app.controller;

import com.bbpos.wisepad.WisePadController;

/**
 * Package-private and final, so only code in this package can reach these converters; the nested
 * mapper classes are final as well.
 */
final class EnumSwitchMaps {
    /**
     * Converts element by element into a new array of the same length, keeping positions, so {A,
     * EURO} becomes {A, EURO} of the WisePad type. A null array gives null, and an empty array
     * gives an empty array. A null element is not handled: switching on a null enum reference
     * throws NullPointerException.
     */
    protected static WisePadController.CurrencyCharacter[] convertCurrencyCharacters(BBDeviceController.CurrencyCharacter[] currencyCharacters) {
        if (currencyCharacters == null) {
            return null;
        }
        // Allocated before any element is checked, so a later unmatched element discards
        // everything already filled in.
        WisePadController.CurrencyCharacter[] controllerCurrencyCharacters = new WisePadController.CurrencyCharacter[currencyCharacters.length];
        for (int i = 0; i < currencyCharacters.length; i++) {
            // Each new constant added to BBDeviceController.CurrencyCharacter needs its own case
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
                // Past the letters, the symbol constants also map to the constant of the same
                // name; none is renamed on the way across.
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
                default:
                    return null;
            }
        }
        // Reached only when every element matched a case, so the returned array holds no null
        // entries.
        return controllerCurrencyCharacters;
    }

    // Results without a counterpart (e.g. NO_RESPONSE, TRACK2_ONLY) map to null.
    protected static BBDeviceController.CardEvent convertCheckCardResult(WisePadController.CheckCardResult checkCardResult) {
        // Checked first because switching on a null enum reference would throw
        // NullPointerException instead of returning null.
        if (checkCardResult == null) {
            return null;
        }
        // Starting at null with no default branch means any constant without a case passes through
        // the switch untouched and is returned as null.
        BBDeviceController.CardEvent result = null;
        switch (checkCardResult) {
            // The only renamed pair: NONE becomes NO_CARD, while every other case keeps its name,
            // for example ICC to ICC.
            case NONE:
                result = BBDeviceController.CardEvent.NO_CARD;
                break;
            case ICC:
                result = BBDeviceController.CardEvent.ICC;
                break;
            case NOT_ICC:
                result = BBDeviceController.CardEvent.NOT_ICC;
                break;
            case BAD_SWIPE:
                result = BBDeviceController.CardEvent.BAD_SWIPE;
                break;
            case MCR:
                result = BBDeviceController.CardEvent.MCR;
                break;
            case MAG_HEAD_FAIL:
                result = BBDeviceController.CardEvent.MAG_HEAD_FAIL;
                break;
            case USE_ICC_CARD:
                result = BBDeviceController.CardEvent.USE_ICC_CARD;
                break;
            case TAP_CARD_DETECTED:
                result = BBDeviceController.CardEvent.TAP_CARD_DETECTED;
                break;
        }
        return result;
    }

    /**
     * Translates a terminal setting status into BBDeviceController.OptionType. Any status without a
     * case returns null.
     */
    protected static BBDeviceController.OptionType convertTerminalSettingStatus(WisePadController.TerminalSettingStatus terminalSettingStatus) {
        if (terminalSettingStatus == null) {
            return null;
        }
        // Same pattern as the check-card converter: a status without a case leaves type null,
        // which is what gets returned.
        BBDeviceController.OptionType type = null;
        switch (terminalSettingStatus) {
            case SUCCESS:
                type = BBDeviceController.OptionType.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                type = BBDeviceController.OptionType.TAG_NOT_FOUND;
                break;
            case LENGTH_INCORRECT:
                type = BBDeviceController.OptionType.LENGTH_INCORRECT;
                break;
            case TLV_INCORRECT:
                type = BBDeviceController.OptionType.TLV_INCORRECT;
                break;
            case TAG_INCORRECT:
                type = BBDeviceController.OptionType.TAG_INCORRECT;
                break;
            // Being the last case it needs no break; any case appended below it would be fallen
            // into and would overwrite type.
            case BOOTLOADER_NOT_SUPPORT:
                type = BBDeviceController.OptionType.BOOTLOADER_NOT_SUPPORT;
        }
        return type;
    }

    /**
     * The case numbers the controller's ternary chains use, by ordinal: SWIPE 1, INSERT 2, TAP 3,
     * SWIPE_OR_INSERT 4.
     */
    protected static int[] getCheckCardModeMap() {
        // The length tracks the enum's current constant count, so a constant appended to the enum
        // gets the next number without changes here.
        return caseNumbers(BBDeviceController.CheckCardMode.values().length);
    }

    /** GOODS 1, SERVICES 2, CASHBACK 3, INQUIRY 4, TRANSFER 5, PAYMENT 6, REFUND 7. */
    protected static int[] getTransactionTypeMap() {
        // Seven constants give {1, 2, 3, 4, 5, 6, 7}, so map[REFUND.ordinal()] is 7 while REFUND
        // is declared last.
        return caseNumbers(BBDeviceController.TransactionType.values().length);
    }

    /** START 1, START_WITH_FORCE_ONLINE 2. */
    protected static int[] getEmvOptionMap() {
        // Two constants give {1, 2}; reordering the enum's constants would reorder the case
        // numbers as well.
        return caseNumbers(BBDeviceController.EmvOption.values().length);
    }

    /** The enums are declared in case order, so each ordinal's case is the ordinal plus one. */
    private static int[] caseNumbers(int count) {
        // A count of zero yields an empty array; for a count of 4 the loop produces {1, 2, 3, 4},
        // so ordinal 0 maps to case 1.
        int[] map = new int[count];
        for (int i = 0; i < count; i++) {
            map[i] = i + 1;
        }
        return map;
    }

    /** The constant of the same name, or null when the target enum has none (or the value is null). */
    private static <E extends Enum<E>> E byName(Class<E> type, Enum<?> value) {
        if (value == null) {
            return null;
        }
        // A linear scan over the target's constants in declaration order, comparing name() strings
        // exactly and case-sensitively. Enum names are unique within a type, so at most one
        // constant can match, and the scan repeats on every call.
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(value.name())) {
                return e;
            }
        }
        // A missing name returns the same null as a null input, so callers cannot tell the two
        // cases apart.
        return null;
    }

    /**
     * Each Map class fixes one source and target pair for byName, so a constant converts only when
     * both enums declare the same name.
     */
    static final class MapCheckCardMode {
        static BBDeviceController.CheckCardMode map(WisePadController.CheckCardMode value) {
            return byName(BBDeviceController.CheckCardMode.class, value);
        }
    }

    static final class MapTransactionEvent {
        static BBDeviceController.TransactionEvent map(WisePadController.TransactionResult value) {
            return byName(BBDeviceController.TransactionEvent.class, value);
        }
    }

    static final class MapKeyEvent {
        static BBDeviceController.KeyEvent map(WisePadController.PinEntryResult value) {
            return byName(BBDeviceController.KeyEvent.class, value);
        }
    }

    /**
     * Pairs PrinterResult with TerminalState; only names that both enums declare convert, and the
     * rest give null.
     */
    static final class MapPrinterStatus {
        static BBDeviceController.TerminalState map(WisePadController.PrinterResult value) {
            return byName(BBDeviceController.TerminalState.class, value);
        }
    }

    static final class MapSecurityEvent {
        static BBDeviceController.SecurityEvent map(WisePadController.PhoneEntryResult value) {
            return byName(BBDeviceController.SecurityEvent.class, value);
        }
    }

    /**
     * Pairs DisplayText with ConnectionHandler by name alone; any display text whose name is
     * absent from ConnectionHandler maps to null.
     */
    static final class MapDeviceState {
        static BBDeviceController.ConnectionHandler map(WisePadController.DisplayText value) {
            return byName(BBDeviceController.ConnectionHandler.class, value);
        }
    }

    static final class MapBatteryEvent {
        static BBDeviceController.BatteryEvent map(WisePadController.BatteryStatus value) {
            return byName(BBDeviceController.BatteryEvent.class, value);
        }
    }

    /**
     * An Error constant with no ErrorCode of the same name comes back as null rather than raising
     * anything, so callers must check for null.
     */
    static final class MapErrorCode {
        static BBDeviceController.ErrorCode map(WisePadController.Error value) {
            return byName(BBDeviceController.ErrorCode.class, value);
        }
    }
}
