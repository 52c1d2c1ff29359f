/*
 * Base for transports that push a whole byte array out.
 */
package com.bbpos.app.controller;

abstract class DataSender {
  DataSender() {
  }

  protected abstract void send(byte[] data);
}
