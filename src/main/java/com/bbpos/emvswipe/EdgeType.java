/*
 * Three edge kinds, with NO_EDGE meaning no edge was seen.
 */
package com.bbpos.emvswipe;

enum EdgeType { NO_EDGE, RAISING, FALLING }
