/*
 * Builds a lookup from each listed WisePadController.CurrencyCharacter constant to its 16-byte
 * bitmap, once, when the class is first used. Callers read it through the shared static map, and a
 * constant without an entry yields null from get. The keys are enum constants, so lookups match by
 * identity, and iteration over the Hashtable is not guaranteed to follow the order of the puts
 * below.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

/**
 * 16-byte display bitmaps for the currency characters.
 */
final class GlyphTable {
	/**
	 * The final modifier fixes only the reference, so package code can still put, remove or alter
	 * the byte arrays. Because get returns the stored array itself, any change is seen by every
	 * later reader. Hashtable synchronizes its methods and rejects null keys and values.
	 */
	protected static final Hashtable<WisePadController.CurrencyCharacter, byte[]> glyphs;
	static {
		// Each put below stores a fresh array literal, and putting the same constant twice would
		// replace the earlier array.
		glyphs = new Hashtable<WisePadController.CurrencyCharacter, byte[]>();
		// Java bytes are signed, so bit patterns above 127 appear as negatives: -32 is 0xE0 and -4
		// is 0xFC when masked with 0xFF.
		glyphs.put(WisePadController.CurrencyCharacter.A, new byte[]{0, 0, -32, 63, 16, 2, 8, 2, 4, 2, 4, 2, -4, 63, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.B, new byte[]{0, 0, -4, 63, -124, 32, -124, 32, -124, 32, -124, 32, 120, 31, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.C, new byte[]{0, 0, -16, 15, 8, 16, 4, 32, 4, 32, 4, 32, 8, 16, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.D, new byte[]{0, 0, -4, 63, 4, 32, 4, 32, 4, 32, 4, 32, -8, 31, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.E, new byte[]{0, 0, -4, 63, -124, 32, -124, 32, -124, 32, -124, 32, 4, 32, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.F, new byte[]{0, 0, -4, 63, -124, 0, -124, 0, -124, 0, -124, 0, 4, 0, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.G, new byte[]{0, 0, -8, 31, 4, 32, 4, 32, 4, 34, 4, 34, 8, 30, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.H, new byte[]{0, 0, -4, 63, -128, 0, -128, 0, -128, 0, -128, 0, -4, 63, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.I, new byte[]{0, 0, 4, 32, 4, 32, 4, 32, -4, 63, 4, 32, 4, 32, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.J, new byte[]{0, 0, 0, 24, 4, 32, 4, 32, 4, 32, 4, 32, -4, 31, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.K, new byte[]{0, 0, -4, 63, -128, 1, 96, 1, 16, 2, 8, 4, 4, 56, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.L, new byte[]{0, 0, -4, 63, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.M, new byte[]{0, 0, -4, 63, 8, 0, 16, 0, 16, 0, 8, 0, -4, 63, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.N, new byte[]{0, 0, -4, 63, 32, 0, 64, 0, -128, 0, 0, 1, -4, 63, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.O, new byte[]{0, 0, -8, 31, 4, 32, 4, 32, 4, 32, 4, 32, -8, 31, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.P, new byte[]{0, 0, -4, 63, -124, 0, -124, 0, -124, 0, -124, 0, 120, 0, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.Q, new byte[]{0, 0, -8, 31, 4, 16, 4, 16, 4, 16, 4, 16, -8, 47, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.R, new byte[]{0, 0, -4, 63, 4, 1, 4, 1, 4, 3, 4, 5, -8, 56, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.S, new byte[]{0, 0, 120, 16, -124, 32, -124, 32, -124, 32, -124, 32, 8, 31, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.T, new byte[]{0, 0, 4, 0, 4, 0, 4, 0, -4, 63, 4, 0, 4, 0, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.U, new byte[]{0, 0, -4, 63, 0, 32, 0, 32, 0, 32, 0, 32, -4, 63, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.V, new byte[]{0, 0, -4, 15, 0, 16, 0, 32, 0, 32, 0, 16, -4, 15, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.W, new byte[]{0, 0, -4, 63, 0, 32, 0, 60, 0, 32, 0, 32, -4, 31, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.X, new byte[]{0, 0, 60, 60, 64, 2, -128, 0, 0, 1, 64, 2, 60, 60, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.Y, new byte[]{0, 0, 60, 0, 64, 0, -128, 0, -128, 63, 64, 0, 60, 0, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.Z, new byte[]{0, 0, 4, 60, 4, 34, 4, 33, -124, 32, 68, 32, 60, 32, 0, 0});
		// Entries from here on map the non-letter constants, and each is 16 values long.
		glyphs.put(WisePadController.CurrencyCharacter.RUPEE, new byte[]{0, 0, 54, 3, 54, 15, -66, 61, -2, -15, -10, -64, 54, 0, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.YEN, new byte[]{0, 0, 28, 5, 96, 5, -128, 63, -128, 63, 96, 5, 28, 5, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.POUND, new byte[]{0, 0, 0, 97, -8, 127, -4, 95, 12, 65, 12, 65, 24, 64, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.EURO, new byte[]{0, 0, 64, 1, -8, 31, -4, 63, 68, 33, 68, 33, 76, 48, 24, 24});
		glyphs.put(WisePadController.CurrencyCharacter.WON, new byte[]{-128, 2, -8, 15, -128, 18, -8, 15, -128, 18, -8, 15, -128, 2, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.DIRHAM, new byte[]{-2, 103, 0, 0, 0, 16, 0, 0, 48, 8, 96, 8, -64, 8, -128, 7});
		glyphs.put(WisePadController.CurrencyCharacter.RIYAL, new byte[]{0, 0, 0, 14, 0, 24, 0, 16, 0, 16, 0, 24, -4, 15, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.RIYAL_2, new byte[]{-4, 79, 0, 24, 0, 80, 0, 24, 0, 78, 0, 96, 0, 60, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.DOLLAR, new byte[]{0, 0, 112, 8, -120, 16, -4, 63, -120, 16, 16, 15, 0, 0, 0, 0});
		// SPACE is all zeros, the one entry with no bits set.
		glyphs.put(WisePadController.CurrencyCharacter.SPACE, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.SLASH_AND_DOT, new byte[]{0, 0, 0, 48, 0, 12, 0, 3, -64, 0, 48, 48, 12, 48, 0, 0});
		glyphs.put(WisePadController.CurrencyCharacter.DOT, new byte[]{0, 0, 0, 48, 0, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		// YUAN holds the same 16 values as YEN but as a separate array, so changing one leaves the
		// other as it is.
		glyphs.put(WisePadController.CurrencyCharacter.YUAN, new byte[]{0, 0, 28, 5, 96, 5, -128, 63, -128, 63, 96, 5, 28, 5, 0, 0});
	}
}
