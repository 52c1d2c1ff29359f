/*
 * Writes each byte array to the wrapped stream and flushes it at once; an IOException is printed
 * and dropped, so callers never learn that a send failed.
 */
package com.bbpos.app.controller;

import java.io.IOException;
import java.io.OutputStream;

final class OutputStreamSender extends DataSender {
  private OutputStream stream;

  protected OutputStreamSender(OutputStream o) {
    this.stream = o;
  }

  @Override
  protected final void send(byte[] data) {
    try {
      this.stream.write(data, 0, data.length);
      this.stream.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
