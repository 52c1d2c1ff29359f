/*
 * Builds a shared lookup table from character constants to 16-byte bitmaps, once, when the class
 * is first initialized. The static initializer runs a series of separate blocks. Each block
 * allocates a new zero-filled array, sets some of its bytes and stores it under one key with
 * Hashtable.put. Nothing else in this class reads or changes the table afterwards, so code in the
 * same package looks a glyph up by key and gets back the stored array object. Java finishes the
 * static initializer before the class can be used, so the field is fully filled before any code
 * outside the class can reach it.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

/**
 * The class is final and holds only static state, so lookups go through the static field. The raw
 * Hashtable stores byte[] values under CurrencyCharacter keys. Its get returns Object, so readers
 * must cast to byte[], and a key with no entry yields null. Hashtable methods are synchronized,
 * and within this class the map is written only during static initialization.
 */
final class CharacterGlyphs {
	
	// 16-byte, 1-bit-per-pixel bitmaps, keyed by character
	protected static final Hashtable glyphs;
	
	static {
		// The field is static final, so it must be assigned exactly once before the static
		// initializer ends. This assignment has to come before every put below, or the first put
		// would dereference null.
		glyphs = new Hashtable();
		
		{
			// Java zero-fills a new array, so any index this block leaves alone, here 0, 1, 14 and
			// 15, reads as 0. Blocks rely on that instead of writing explicit zeros, so deleting
			// an assignment below changes the stored bitmap rather than leaving an old value in
			// place.
			byte[] glyph = new byte[16];
			
			// The casts are required because hex literals are int and byte is signed. 0xE0 is 224,
			// which narrows to 224 - 256 = -32, while 0x3F and anything up to 0x7F keep their
			// value. Dropping the cast on a literal above 0x7F is a compile error.
			glyph[2] = (byte)0xE0;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x10;
			glyph[5] = (byte)0x02;
			glyph[6] = (byte)0x08;
			glyph[7] = (byte)0x02;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x02;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x02;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x3F;
			
			// The array reference itself is stored, so every later get for this key returns this
			// same object, and writing into it changes the glyph for all later lookups.
			// Hashtable.put throws NullPointerException for a null key or value. Here that would
			// abort class initialization with ExceptionInInitializerError and leave the class
			// unusable.
			glyphs.put(CurrencyCharacter.A, glyph);
		}
		
		{
			// The braces scope glyph to one block, so the same name can be declared again. Because
			// each block allocates its own array, no two keys share one mutable array.
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x84;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x84;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x84;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x84;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0x78;
			glyph[13] = (byte)0x1F;
			
			glyphs.put(CurrencyCharacter.B, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xF0;
			glyph[3] = (byte)0x0F;
			glyph[4] = (byte)0x08;
			glyph[5] = (byte)0x10;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0x08;
			glyph[13] = (byte)0x10;
			
			glyphs.put(CurrencyCharacter.C, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0xF8;
			glyph[13] = (byte)0x1F;
			
			glyphs.put(CurrencyCharacter.D, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x84;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x84;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x84;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x84;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0x04;
			glyph[13] = (byte)0x20;
			
			glyphs.put(CurrencyCharacter.E, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x84;
			glyph[6] = (byte)0x84;
			glyph[8] = (byte)0x84;
			glyph[10] = (byte)0x84;
			glyph[12] = (byte)0x04;
			
			glyphs.put(CurrencyCharacter.F, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xF8;
			glyph[3] = (byte)0x1F;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x22;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x22;
			glyph[12] = (byte)0x08;
			glyph[13] = (byte)0x1E;
			
			glyphs.put(CurrencyCharacter.G, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x80;
			glyph[6] = (byte)0x80;
			glyph[8] = (byte)0x80;
			glyph[10] = (byte)0x80;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x3F;
			
			glyphs.put(CurrencyCharacter.H, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x04;
			glyph[3] = (byte)0x20;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0xFC;
			glyph[9] = (byte)0x3F;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0x04;
			glyph[13] = (byte)0x20;
			
			glyphs.put(CurrencyCharacter.I, glyph);
		}
		
		{
			// Unlike the blocks before it, this one leaves index 2 unset, so that byte stays 0.
			byte[] glyph = new byte[16];
			
			glyph[3] = (byte)0x18;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x1F;
			
			glyphs.put(CurrencyCharacter.J, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x80;
			glyph[5] = (byte)0x01;
			glyph[6] = (byte)0x60;
			glyph[7] = (byte)0x01;
			glyph[8] = (byte)0x10;
			glyph[9] = (byte)0x02;
			glyph[10] = (byte)0x08;
			glyph[11] = (byte)0x04;
			glyph[12] = (byte)0x04;
			glyph[13] = (byte)0x38;
			
			glyphs.put(CurrencyCharacter.K, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[5] = (byte)0x20;
			glyph[7] = (byte)0x20;
			glyph[9] = (byte)0x20;
			glyph[11] = (byte)0x20;
			glyph[13] = (byte)0x20;
			
			glyphs.put(CurrencyCharacter.L, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x08;
			glyph[6] = (byte)0x10;
			glyph[8] = (byte)0x10;
			glyph[10] = (byte)0x08;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x3F;
			
			glyphs.put(CurrencyCharacter.M, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x20;
			glyph[6] = (byte)0x40;
			glyph[8] = (byte)0x80;
			glyph[11] = (byte)0x01;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x3F;
			
			glyphs.put(CurrencyCharacter.N, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xF8;
			glyph[3] = (byte)0x1F;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0xF8;
			glyph[13] = (byte)0x1F;
			
			glyphs.put(CurrencyCharacter.O, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x84;
			glyph[6] = (byte)0x84;
			glyph[8] = (byte)0x84;
			glyph[10] = (byte)0x84;
			glyph[12] = (byte)0x78;
			
			glyphs.put(CurrencyCharacter.P, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xF8;
			glyph[3] = (byte)0x1F;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x10;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x10;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x10;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x10;
			glyph[12] = (byte)0xF8;
			glyph[13] = (byte)0x2F;
			
			glyphs.put(CurrencyCharacter.Q, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x01;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x01;
			glyph[8] = (byte)0x04;
			glyph[9] = (byte)0x03;
			glyph[10] = (byte)0x04;
			glyph[11] = (byte)0x05;
			glyph[12] = (byte)0xF8;
			glyph[13] = (byte)0x38;
			
			glyphs.put(CurrencyCharacter.R, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x78;
			glyph[3] = (byte)0x10;
			glyph[4] = (byte)0x84;
			glyph[5] = (byte)0x20;
			glyph[6] = (byte)0x84;
			glyph[7] = (byte)0x20;
			glyph[8] = (byte)0x84;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x84;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0x08;
			glyph[13] = (byte)0x1F;
			
			glyphs.put(CurrencyCharacter.S, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x04;
			glyph[4] = (byte)0x04;
			glyph[6] = (byte)0x04;
			glyph[8] = (byte)0xFC;
			glyph[9] = (byte)0x3F;
			glyph[10] = (byte)0x04;
			glyph[12] = (byte)0x04;
			
			glyphs.put(CurrencyCharacter.T, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[5] = (byte)0x20;
			glyph[7] = (byte)0x20;
			glyph[9] = (byte)0x20;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x3F;
			
			glyphs.put(CurrencyCharacter.U, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x0F;
			glyph[5] = (byte)0x10;
			glyph[7] = (byte)0x20;
			glyph[9] = (byte)0x20;
			glyph[11] = (byte)0x10;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x0F;
			
			glyphs.put(CurrencyCharacter.V, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0xFC;
			glyph[3] = (byte)0x3F;
			glyph[5] = (byte)0x20;
			glyph[7] = (byte)0x3C;
			glyph[9] = (byte)0x20;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x1F;
			
			glyphs.put(CurrencyCharacter.W, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x3C;
			glyph[3] = (byte)0x3C;
			glyph[4] = (byte)0x40;
			glyph[5] = (byte)0x02;
			glyph[6] = (byte)0x80;
			glyph[9] = (byte)0x01;
			glyph[10] = (byte)0x40;
			glyph[11] = (byte)0x02;
			glyph[12] = (byte)0x3C;
			glyph[13] = (byte)0x3C;
			
			glyphs.put(CurrencyCharacter.X, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x3C;
			glyph[4] = (byte)0x40;
			glyph[6] = (byte)0x80;
			glyph[8] = (byte)0x80;
			glyph[9] = (byte)0x3F;
			glyph[10] = (byte)0x40;
			glyph[12] = (byte)0x3C;
			
			glyphs.put(CurrencyCharacter.Y, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x04;
			glyph[3] = (byte)0x3C;
			glyph[4] = (byte)0x04;
			glyph[5] = (byte)0x22;
			glyph[6] = (byte)0x04;
			glyph[7] = (byte)0x21;
			glyph[8] = (byte)0x84;
			glyph[9] = (byte)0x20;
			glyph[10] = (byte)0x44;
			glyph[11] = (byte)0x20;
			glyph[12] = (byte)0x3C;
			glyph[13] = (byte)0x20;
			
			glyphs.put(CurrencyCharacter.Z, glyph);
		}
		
		{
			// Several bytes here exceed 0x7F and are stored as negative values, for example 0xF1
			// as 241 - 256 = -15. Code reading them must mask with 0xFF if it needs the unsigned
			// value.
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x36;
			glyph[3] = (byte)0x03;
			glyph[4] = (byte)0x36;
			glyph[5] = (byte)0x0F;
			glyph[6] = (byte)0xBE;
			glyph[7] = (byte)0x3D;
			glyph[8] = (byte)0xFE;
			glyph[9] = (byte)0xF1;
			glyph[10] = (byte)0xF6;
			glyph[11] = (byte)0xC0;
			glyph[12] = (byte)0x36;
			
			glyphs.put(CurrencyCharacter.RUPEE, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x1C;
			glyph[3] = (byte)0x05;
			glyph[4] = (byte)0x60;
			glyph[5] = (byte)0x05;
			glyph[6] = (byte)0x80;
			glyph[7] = (byte)0x3F;
			glyph[8] = (byte)0x80;
			glyph[9] = (byte)0x3F;
			glyph[10] = (byte)0x60;
			glyph[11] = (byte)0x05;
			glyph[12] = (byte)0x1C;
			glyph[13] = (byte)0x05;
			
			glyphs.put(CurrencyCharacter.YEN, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[3] = (byte)0x61;
			glyph[4] = (byte)0xF8;
			glyph[5] = (byte)0x7F;
			glyph[6] = (byte)0xFC;
			glyph[7] = (byte)0x5F;
			glyph[8] = (byte)0x0C;
			glyph[9] = (byte)0x41;
			glyph[10] = (byte)0x0C;
			glyph[11] = (byte)0x41;
			glyph[12] = (byte)0x18;
			glyph[13] = (byte)0x40;
			
			glyphs.put(CurrencyCharacter.POUND, glyph);
		}
		
		{
			// This is the first block to set indices 14 and 15. The fixed length of 16 is what
			// makes them valid. Writing index 16 would throw ArrayIndexOutOfBoundsException during
			// class initialization.
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x40;
			glyph[3] = (byte)0x01;
			glyph[4] = (byte)0xF8;
			glyph[5] = (byte)0x1F;
			glyph[6] = (byte)0xFC;
			glyph[7] = (byte)0x3F;
			glyph[8] = (byte)0x44;
			glyph[9] = (byte)0x21;
			glyph[10] = (byte)0x44;
			glyph[11] = (byte)0x21;
			glyph[12] = (byte)0x4C;
			glyph[13] = (byte)0x30;
			glyph[14] = (byte)0x18;
			glyph[15] = (byte)0x18;
			
			glyphs.put(CurrencyCharacter.EURO, glyph);
		}
		
		{
			// This block sets indices 0 and 1, which the blocks before it leave at zero. Together
			// with the entry above, the table uses the whole 0 to 15 range, not only 2 to 13.
			byte[] glyph = new byte[16];
			
			glyph[0] = (byte)0x80;
			glyph[1] = (byte)0x02;
			glyph[2] = (byte)0xF8;
			glyph[3] = (byte)0x0F;
			glyph[4] = (byte)0x80;
			glyph[5] = (byte)0x12;
			glyph[6] = (byte)0xF8;
			glyph[7] = (byte)0x0F;
			glyph[8] = (byte)0x80;
			glyph[9] = (byte)0x12;
			glyph[10] = (byte)0xF8;
			glyph[11] = (byte)0x0F;
			glyph[12] = (byte)0x80;
			glyph[13] = (byte)0x02;
			
			glyphs.put(CurrencyCharacter.WON, glyph);
		}
		
		{
			// Both ends are set here, indices 0, 1, 14 and 15, while several middle indices stay
			// zero.
			byte[] glyph = new byte[16];
			
			glyph[0] = (byte)0xFE;
			glyph[1] = (byte)0x67;
			glyph[5] = (byte)0x10;
			glyph[8] = (byte)0x30;
			glyph[9] = (byte)0x08;
			glyph[10] = (byte)0x60;
			glyph[11] = (byte)0x08;
			glyph[12] = (byte)0xC0;
			glyph[13] = (byte)0x08;
			glyph[14] = (byte)0x80;
			glyph[15] = (byte)0x07;
			
			glyphs.put(CurrencyCharacter.DIRHAM, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[3] = (byte)0x0E;
			glyph[5] = (byte)0x18;
			glyph[7] = (byte)0x10;
			glyph[9] = (byte)0x10;
			glyph[11] = (byte)0x18;
			glyph[12] = (byte)0xFC;
			glyph[13] = (byte)0x0F;
			
			glyphs.put(CurrencyCharacter.RIYAL, glyph);
		}
		
		{
			// This is a separate key from the RIYAL entry above, with its own array. The earlier
			// entry survives only as long as the two constants are not equal.
			byte[] glyph = new byte[16];
			
			glyph[0] = (byte)0xFC;
			glyph[1] = (byte)0x4F;
			glyph[3] = (byte)0x18;
			glyph[5] = (byte)0x50;
			glyph[7] = (byte)0x18;
			glyph[9] = (byte)0x4E;
			glyph[11] = (byte)0x60;
			glyph[13] = (byte)0x3C;
			
			glyphs.put(CurrencyCharacter.RIYAL_2, glyph);
		}
		
		{
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x70;
			glyph[3] = (byte)0x08;
			glyph[4] = (byte)0x88;
			glyph[5] = (byte)0x10;
			glyph[6] = (byte)0xFC;
			glyph[7] = (byte)0x3F;
			glyph[8] = (byte)0x88;
			glyph[9] = (byte)0x10;
			glyph[10] = (byte)0x10;
			glyph[11] = (byte)0x0F;
			
			glyphs.put(CurrencyCharacter.DOLLAR, glyph);
		}
		
		// This entry gets a fresh array with no assignments, so all sixteen bytes stay 0. Because
		// an entry still exists, a lookup for this key returns an array rather than the null an
		// absent key would give.
		glyphs.put(CurrencyCharacter.SPACE, new byte[16]);
		
		{
			byte[] glyph = new byte[16];
			
			glyph[3] = (byte)0x30;
			glyph[5] = (byte)0x0C;
			glyph[7] = (byte)0x03;
			glyph[8] = (byte)0xC0;
			glyph[10] = (byte)0x30;
			glyph[11] = (byte)0x30;
			glyph[12] = (byte)0x0C;
			glyph[13] = (byte)0x30;
			
			glyphs.put(CurrencyCharacter.SLASH_AND_DOT, glyph);
		}
		
		{
			// Only two bytes are set here; the other fourteen keep the default of 0.
			byte[] glyph = new byte[16];
			
			glyph[3] = (byte)0x30;
			glyph[5] = (byte)0x30;
			
			glyphs.put(CurrencyCharacter.DOT, glyph);
		}
		
		{
			// This block assigns the same twelve bytes, indices 2 to 13, as the YEN block, but it
			// builds its own array. The two entries are equal in content yet distinct objects, so
			// changing one at runtime leaves the other as it was.
			byte[] glyph = new byte[16];
			
			glyph[2] = (byte)0x1C;
			glyph[3] = (byte)0x05;
			glyph[4] = (byte)0x60;
			glyph[5] = (byte)0x05;
			glyph[6] = (byte)0x80;
			glyph[7] = (byte)0x3F;
			glyph[8] = (byte)0x80;
			glyph[9] = (byte)0x3F;
			glyph[10] = (byte)0x60;
			glyph[11] = (byte)0x05;
			glyph[12] = (byte)0x1C;
			glyph[13] = (byte)0x05;
			
			// This is the last of 39 put calls. When the initializer returns, the table holds 39
			// entries, or fewer if any of the keys compare equal.
			glyphs.put(CurrencyCharacter.YUAN, glyph);
		}
	}
}
