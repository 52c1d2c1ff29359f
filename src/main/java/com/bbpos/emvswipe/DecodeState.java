/*
 * SwipeDecoder states: entering PREAMBLE clears frame progress, and going from DATA to IDLE can
 * complete a frame.
 */
package com.bbpos.emvswipe;

enum DecodeState { IDLE, PREAMBLE, DATA }
