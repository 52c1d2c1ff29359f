/*
 * Runnable that carries a CardCheckResult and a string. When run, it reports both to
 * onCardCheckResult of the controller's listener, read at that moment, so a listener replaced
 * before running receives them.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.CardCheckResult;

final class ResultTextTask implements Runnable {
   private BBDeviceController controller;
   private final CardCheckResult mode;
   private final String text;

   ResultTextTask(BBDeviceController controller, CardCheckResult mode, String text) {
      this.controller = controller;
      this.mode = mode;
      this.text = text;
   }

   @Override
   public final void run() {
      this.controller.listener.onCardCheckResult(this.mode, this.text);
   }
}
