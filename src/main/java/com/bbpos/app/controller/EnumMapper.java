package com.bbpos.app.controller;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.Hashtable;

/**
 * Translation between the controller's types and those of the older protocol's audio controller
 * (EmvSwipeController), used while an older audio reader is driven through it. The case numbers
 * follow the audio controller's declaration order: its first constant is case 1.
 */
final class EnumMapper {
    private EnumMapper() {
    }

    private static int[] cases(int count) {
        int[] map = new int[count];
        for (int i = 0; i < count; i++) {
            map[i] = i + 1;
        }
        return map;
    }

    static int[] batteryLevelCases() {
        return cases(EmvSwipeController.BatteryStatus.values().length);
    }

    static int[] errorCodeCases() {
        return cases(EmvSwipeController.Error.values().length);
    }

    static int[] displayMessageCases() {
        return cases(EmvSwipeController.DisplayText.values().length);
    }

    static int[] cardStatusCases() {
        return cases(EmvSwipeController.CheckCardResult.values().length);
    }

    static int[] emvResultCases() {
        return cases(EmvSwipeController.TransactionResult.values().length);
    }

    static int[] cardModeCases() {
        return cases(EmvSwipeController.CheckCardMode.values().length);
    }

    /** By the controller's order: START 1, START_WITH_FORCE_ONLINE 2. */
    static int[] getEmvOptionMap() {
        return cases(BBDeviceController.EmvOption.values().length);
    }

    /** By the controller's order: GOODS 1 ... REFUND 7. */
    static int[] getTransactionTypeMap() {
        return cases(BBDeviceController.TransactionType.values().length);
    }

    static EmvSwipeController.CheckCardMode convertCheckCardMode(BBDeviceController.CheckCardMode mode) {
        return mode == null ? null : EmvSwipeController.CheckCardMode.valueOf(mode.name());
    }

    /** The terminal setting status of the same name; null when the controller has none. */
    static BBDeviceController.OptionType mapDataCode(EmvSwipeController.TerminalSettingStatus status) {
        if (status == null) {
            return null;
        }
        for (BBDeviceController.OptionType t : BBDeviceController.OptionType.values()) {
            if (t.name().equals(status.name())) {
                return t;
            }
        }
        return null;
    }

    /** A stored key as a record named by its location, its fields as values. */
    static CardRecord mapCardRecord(CAPK capk) {
        Hashtable<String, String> values = new Hashtable<>();
        String[][] fields = {{"location", capk.location}, {"rid", capk.rid}, {"index", capk.index}, {"exponent", capk.exponent},
                {"size", capk.size}, {"modulus", capk.modulus}, {"checksum", capk.checksum}};
        for (String[] f : fields) {
            if (f[1] != null) {
                values.put(f[0], f[1]);
            }
        }
        return new CardRecord(capk.location, values);
    }
}
