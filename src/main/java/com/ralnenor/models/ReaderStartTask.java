/*
 * Wraps Reader.connect in a Runnable so it can be posted or scheduled.
 */
package com.ralnenor.models;

class ReaderStartTask implements Runnable {
  final Reader reader;

  ReaderStartTask(Reader reader) {
    this.reader = reader;
  }

  @Override
  public void run() {
    reader.connect();
  }
}
