/*
 * Runnable that passes the stored deviceHere flag to the shared listener's onDeviceHere; the
 * controller argument is not kept.
 */
package com.bbpos.emvswipe;

final class NotifyDeviceHereTask implements Runnable {
  private final boolean deviceHere;

  NotifyDeviceHereTask(EmvSwipeDriver controller, boolean deviceHere) {
    this.deviceHere = deviceHere;
  }

  @Override
  public final void run() {
    EmvSwipeDriver.listener.onDeviceHere(deviceHere);
  }
}
