/*
 * Enumerates reader model variants as five constants with no fields or methods.
 */
package com.bbpos.command;

enum ReaderModel {
	NORMAL, MOTOROLA, NexusOneWithOldSwiper, DiffNew2K, DiffNew4K;
}
