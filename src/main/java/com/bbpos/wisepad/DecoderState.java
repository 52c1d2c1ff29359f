package com.bbpos.wisepad;

/**
 * States in declared order; IDLE has ordinal 0.
 */
enum DecoderState { IDLE, PREAMBLE, DATA }
