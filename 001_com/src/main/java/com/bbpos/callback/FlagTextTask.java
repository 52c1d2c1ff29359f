/*
 * Runnable that keeps a boolean and a string from construction, and on run hands them to
 * onFlagText of the controller's listener.
 */
package com.bbpos.callback;

final class FlagTextTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;
   private final String text;

   FlagTextTask(BBDeviceController controller, boolean flag, String text) {
      this.controller = controller;
      this.flag = flag;
      this.text = text;
   }

   @Override
   public final void run() {
      this.controller.listener.onFlagText(this.flag, this.text);
   }
}
