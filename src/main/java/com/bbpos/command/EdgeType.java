/*
 * Three edge kinds: NO_EDGE, RAISING and FALLING.
 */
package com.bbpos.command;

enum EdgeType {
	NO_EDGE, RAISING, FALLING
}
