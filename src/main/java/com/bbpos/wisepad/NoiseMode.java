package com.bbpos.wisepad;

/** How AudioReader ends a frame: at a silence, or when the frame's own length is read. */
enum NoiseMode { SILENCE, LENGTH }
