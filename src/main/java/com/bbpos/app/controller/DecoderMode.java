package com.bbpos.app.controller;

/** How the audio decoder finds a frame's end: SILENCE, when the line goes quiet (PulseDecoder's way). */
enum DecoderMode {
    SILENCE
}
