/*
 * Holds three static int tables that turn the ordinal() of constants from the com.bbpos.emvswipe
 * types c, s and f into small case numbers, so a switch over these tables branches on a fixed
 * number rather than on an ordinal. Each table is sized from values().length and filled once in
 * the static initializer. The s and f tables are created there rather than at their declarations.
 * Case numbers run from 1 in the order the constants are listed, and any slot left untouched stays
 * 0, which matches no case.
 */
package com.ralnenor.models;

class EmvResultSwitchMap
{
    /**
     * Assigned in the static block after the s table has been filled, sized to f.values().length.
     */
    static final int[] $SwitchMap$com$bbpos$emvswipe$f;
    static final int[] $SwitchMap$com$bbpos$emvswipe$s;
    /**
     * Sized at class load to c.values().length, so the valid indices are exactly the ordinal range
     * of c; with five constants, for example, that is 0 to 4.
     */
    static final int[] $SwitchMap$com$bbpos$emvswipe$c = new int[com.bbpos.emvswipe.c.values().length];

    static
    {
        // Each store has its own try, so a constant missing at run time throws NoSuchFieldError
        // for that entry only. Its slot stays 0 and the remaining entries are still filled.
        try {
            $SwitchMap$com$bbpos$emvswipe$c[com.bbpos.emvswipe.c.PHONE_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$c[com.bbpos.emvswipe.c.INTERRUPTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // The s table is created only after both c entries are written; its slots all start at 0.
        $SwitchMap$com$bbpos$emvswipe$s = new int[com.bbpos.emvswipe.s.values().length];

        try {
            // The s table gets 14 entries numbered 1 to 14 in listing order, so APPROVED maps to 2
            // and TERMINATED to 14 whatever their ordinals are.
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.APPLICATION_BLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.APPROVED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.CAPK_FAIL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.CARD_BLOCKED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.CARD_NOT_SUPPORTED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.CONDITION_NOT_SATISFIED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.DECLINED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.DEVICE_ERROR.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.ICC_CARD_REMOVED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.INVALID_ICC_DATA.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.MISSING_MANDATORY_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.NO_EMV_APPS.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.NOT_ICC.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$s[com.bbpos.emvswipe.s.TERMINATED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }

        // The f table gets nine entries numbered 1 to 9; NONE gets 1 and USE_ICC_CARD gets 9.
        $SwitchMap$com$bbpos$emvswipe$f = new int[com.bbpos.emvswipe.f.values().length];

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.ICC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.NOT_ICC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.BAD_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.MCR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.MAG_HEAD_FAIL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.NO_RESPONSE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.TRACK2_ONLY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$bbpos$emvswipe$f[com.bbpos.emvswipe.f.USE_ICC_CARD.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
    }
}
