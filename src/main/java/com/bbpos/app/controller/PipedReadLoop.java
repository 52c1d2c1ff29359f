/*
 * Polls the owner's pipe every 10 ms until its stopped flag is set, reading whatever bytes are
 * available into a fresh array and handing that array to the callback; a read error is ignored and
 * polling goes on.
 */
package com.bbpos.app.controller;

import java.io.IOException;

final class PipedReadLoop implements Runnable {
  private PipedReceiver owner;

  PipedReadLoop(PipedReceiver o) {
    this.owner = o;
  }

  @Override
  public final void run() {
    while (!owner.stopped) {
      try {
        int i;

          if ((i = owner.pipeIn.available()) > 0) {
            byte[] b = new byte[i];
            owner.pipeIn.read(b);
            owner.callback.onDataReceived(b);
          } else {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
      } catch (IOException e) {

      }
    }
  }
}
