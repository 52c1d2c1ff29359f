package com.bbpos.emvswipe;

/**
 * Tells the listener that USB has connected.
 */
final class NotifyUsbConnectedTask implements Runnable {
  NotifyUsbConnectedTask(EmvSwipeControllerImpl controller) {}

  @Override
  public final void run() {
    EmvSwipeControllerImpl.listener.onUsbConnected();
  }
}
