package com.bbpos.wisepad;

/**
 * Lookups by name, such as valueOf, need the spelling RAISING.
 */
enum EdgeType { NO_EDGE, RAISING, FALLING }
