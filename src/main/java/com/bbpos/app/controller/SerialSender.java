/*
 * Sends each byte array to a serial output stream after logging it in hex; the write is not
 * flushed here, and an IOException is printed and dropped.
 */
package com.bbpos.app.controller;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

class SerialSender extends DataSender {
  private OutputStream stream;
  private static final String TAG = SerialSender.class.getName();

  protected SerialSender(CommChannel c, OutputStream o) {
    this.stream = o;
  }

  @Override
  protected final void send(byte[] data) {
    try {
      Log.d(TAG, "[DataSenderSerial] " + "send data : " + SerialManager.toHexString(data));
      this.stream.write(data);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
