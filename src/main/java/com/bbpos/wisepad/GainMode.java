package com.bbpos.wisepad;

/** The phone-model families SignalDecoder slices the signal for. */
enum GainMode { NORMAL, MOTOROLA, NexusOneWithOldSwiper, DiffNew2K, DiffNew4K }
