/*
 * Runnable that calls the shared listener's onUsbDisconnected; the controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class NotifyUsbDisconnectedTask implements Runnable {
  NotifyUsbDisconnectedTask(EmvSwipeDriver controller) {
  }

  @Override
  public final void run() {
    EmvSwipeDriver.listener.onUsbDisconnected();
  }
}
