/*
 * Runnable that, when run, passes its stored String array, uncopied, to onStrings of the
 * controller's listener.
 */
package com.bbpos.callback;

final class StringArrayTask implements Runnable {
   private BBDeviceController controller;
   private final String[] strings;

   StringArrayTask(BBDeviceController controller, String[] strings) {
      this.controller = controller;
      this.strings = strings;
   }

   @Override
   public final void run() {
      this.controller.listener.onStrings(this.strings);
   }
}
