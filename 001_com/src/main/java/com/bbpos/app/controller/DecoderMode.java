package com.bbpos.app.controller;

/** How the audio decoder tells signal from noise: SILENCE takes the first swing past the threshold. */
enum DecoderMode {
    SILENCE, NOISY
}
