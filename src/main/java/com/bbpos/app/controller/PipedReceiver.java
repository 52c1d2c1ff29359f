/*
 * Reads a piped stream for a channel: start spawns a PipedReadLoop thread, and stop only sets the
 * flag that loop checks before each poll.
 */
package com.bbpos.app.controller;

import java.io.PipedInputStream;

final class PipedReceiver extends ChannelReader {
  CommChannel callback;
  PipedInputStream pipeIn;
  boolean stopped = false;

  protected PipedReceiver(CommChannel c, PipedInputStream p) {
    this.callback = c;
    this.pipeIn = p;
  }

  @Override
  protected final void start() {
    new Thread(new PipedReadLoop(this)).start();
  }

  @Override
  protected final void stop() {
    this.stopped = true;
  }
}
