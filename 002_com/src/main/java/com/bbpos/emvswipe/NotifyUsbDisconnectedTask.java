package com.bbpos.emvswipe;

/**
 * Tells the listener that USB has disconnected.
 */
final class NotifyUsbDisconnectedTask implements Runnable {
  NotifyUsbDisconnectedTask(EmvSwipeControllerImpl controller) {
  }

  @Override
  public final void run() {
    EmvSwipeControllerImpl.listener.onUsbDisconnected();
  }
}
