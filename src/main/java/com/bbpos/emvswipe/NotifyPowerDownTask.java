/*
 * Runnable that calls the shared listener's onPowerDown; the controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class NotifyPowerDownTask implements Runnable {
  NotifyPowerDownTask(EmvSwipeDriver controller) {
  }

  @Override
  public final void run() {
    EmvSwipeDriver.listener.onPowerDown();
  }
}
