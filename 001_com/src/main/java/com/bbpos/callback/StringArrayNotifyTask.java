/*
 * Runnable keeping a String array by reference; run hands that same array to onStringsNotify on
 * the controller's current listener.
 */
package com.bbpos.callback;

final class StringArrayNotifyTask implements Runnable {
   private BBDeviceController controller;
   private final String[] strings;

   StringArrayNotifyTask(BBDeviceController controller, String[] strings) {
      this.controller = controller;
      this.strings = strings;
   }

   @Override
   public final void run() {
      this.controller.listener.onStringsNotify(this.strings);
   }
}
