/*
 * Polls the owner's input stream every 10 ms until its stopped flag is set, logging each available
 * chunk in hex before passing it to the callback.
 */
package com.bbpos.app.controller;

import android.util.Log;

import java.io.IOException;

final class SerialReadLoop implements Runnable {
  private StreamReceiver owner;

  SerialReadLoop(StreamReceiver o) {
    this.owner = o;
  }

  @Override
  public final void run() {
    while (!owner.stopped) {
      try {
        int i;

          if ((i = owner.input.available()) > 0) {
            byte[] b = new byte[i];
            owner.input.read(b);
            Log.d(StreamReceiver.TAG, "[DataReceiverSerial] " + "receive data : " + SerialManager.toHexString(b));
            owner.callback.onDataReceived(b);
          } else {
            // wait
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
      } catch (IOException e) {
        // A read error ends this thread for good without setting stopped, so no more data arrives
        // until the receiver is started again.
        Log.e(StreamReceiver.TAG, "[DataReceiverSerial] read failed, stopping loop", e);
        break;
      }
    }
  }
}
