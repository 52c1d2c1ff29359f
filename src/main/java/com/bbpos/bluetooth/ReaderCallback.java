/*
 * Adds no methods to ReaderListener; implementers supply the same abstract callbacks.
 */
package com.bbpos.bluetooth;

public interface ReaderCallback extends ReaderListener {

}
