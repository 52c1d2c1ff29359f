package com.bbpos.bluetooth;

/** A character the reader can draw beside an amount; its bitmap is in CharacterGlyphs. */
public enum CurrencyCharacter {
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
    SPACE, DOT, SLASH_AND_DOT, DOLLAR, EURO, POUND, YEN, YUAN, WON, RUPEE, RIYAL, RIYAL_2, DIRHAM
}
