/*
 * Frame-ending rule for SwipeDecoder: SILENCE ends on a state change, LENGTH on a byte count.
 */
package com.bbpos.emvswipe;

enum DecodeMode { SILENCE, LENGTH }
