package com.bbpos.emvswipe;

/**
 * Reports device presence to the listener; meant to be posted to a handler.
 */
final class NotifyDeviceHereTask implements Runnable {
  private final boolean deviceHere;

  NotifyDeviceHereTask(EmvSwipeControllerImpl controller, boolean deviceHere) {
    this.deviceHere = deviceHere;
  }

  @Override
  public final void run() {
    EmvSwipeControllerImpl.listener.onDeviceHere(deviceHere);
  }
}
