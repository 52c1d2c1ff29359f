package com.bbpos.wisepad;

/**
 * A certification authority public key entry, the type of the listener's CAPK callbacks
 * (onReturnCAPKList, onReturnCAPKDetail). This controller's protocol has no CAPK commands, so
 * it never builds one, and no caller reads a field of it.
 */
public class CAPK {
}
