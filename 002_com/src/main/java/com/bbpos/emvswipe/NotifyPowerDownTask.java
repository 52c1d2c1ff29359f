package com.bbpos.emvswipe;

/**
 * Tells the listener the device has powered down.
 */
final class NotifyPowerDownTask implements Runnable {
  NotifyPowerDownTask(EmvSwipeControllerImpl controller) {
  }

  @Override
  public final void run() {
    EmvSwipeControllerImpl.listener.onPowerDown();
  }
}
