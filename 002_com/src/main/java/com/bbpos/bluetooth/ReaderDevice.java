/*
 * Seals WisePadController under a new name, adding no members or behaviour.
 */
package com.bbpos.bluetooth;

public final class ReaderDevice extends WisePadController {
}
