/*
 * Reads an input stream for a channel on a SerialReadLoop thread; stop sets the flag that loop
 * polls, and since nothing resets it, the loop from any later start exits at once.
 */
package com.bbpos.app.controller;

import java.io.InputStream;

class StreamReceiver extends ChannelReader {
  CommChannel callback;
  InputStream input;
  boolean stopped = false;
  static final String TAG = StreamReceiver.class.getName();

  protected StreamReceiver(CommChannel c, InputStream i) {
    this.callback = c;
    this.input = i;
  }

  @Override
  protected final void start() {
    new Thread(new SerialReadLoop(this)).start();
  }

  @Override
  protected final void stop() {
    this.stopped = true;
  }
}
