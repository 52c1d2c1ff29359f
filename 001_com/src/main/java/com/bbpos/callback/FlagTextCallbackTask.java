/*
 * Runnable storing a boolean and a text string; run forwards both, unchanged and in that order, to
 * onFlagTextCallback on the controller's current listener.
 */
package com.bbpos.callback;

final class FlagTextCallbackTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;
   private final String text;

   FlagTextCallbackTask(BBDeviceController controller, boolean flag, String text) {
      this.controller = controller;
      this.flag = flag;
      this.text = text;
   }

   @Override
   public final void run() {
      this.controller.listener.onFlagTextCallback(this.flag, this.text);
   }
}
