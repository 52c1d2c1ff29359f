/*
 * Runnable that keeps one string and, when run, passes it to onText on the controller's current
 * listener.
 */
package com.bbpos.callback;

final class TextTask implements Runnable {
   private BBDeviceController controller;
   private final String text;

   TextTask(BBDeviceController controller, String text) {
      this.controller = controller;
      this.text = text;
   }

   @Override
   public final void run() {
      this.controller.listener.onText(this.text);
   }
}
