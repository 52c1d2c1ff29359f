/*
 * Runnable whose constructor ignores its owner and whose run does nothing.
 */
package com.bbpos.app.controller;

final class NoOpTask implements Runnable
{
    NoOpTask(BBDeviceController owner) {
    }
    
    @Override public final void run() {
    }
}
