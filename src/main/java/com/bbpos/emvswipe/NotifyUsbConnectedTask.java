/*
 * Runnable that calls the shared listener's onUsbConnected; the controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class NotifyUsbConnectedTask implements Runnable {
  NotifyUsbConnectedTask(EmvSwipeDriver controller) {}

  @Override
  public final void run() {
    EmvSwipeDriver.listener.onUsbConnected();
  }
}
