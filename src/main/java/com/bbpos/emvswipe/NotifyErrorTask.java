/*
 * Runnable that carries an error and its message to the shared listener's onError when run; the
 * controller argument is not kept.
 */
package com.bbpos.emvswipe;

final class NotifyErrorTask implements Runnable {
  private final EmvSwipeController.Error error;
  private final String message;

  NotifyErrorTask(EmvSwipeDriver controller,
      EmvSwipeController.Error error, String message) {
    this.error = error;
    this.message = message;
  }

  @Override
  public final void run() {
    EmvSwipeDriver.listener.onError(error, message);
  }
}
