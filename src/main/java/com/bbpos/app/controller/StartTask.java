/*
 * Runs a channel's blocking handshake on whichever thread executes it, as the Bluetooth
 * constructor path does.
 */
package com.bbpos.app.controller;

final class StartTask
  implements Runnable
{
  private CommChannel channel;
  
  StartTask(CommChannel channel)
  {
    this.channel = channel;
  }
  
  @Override
  public final void run()
  {
    this.channel.handshake();
  }
}
