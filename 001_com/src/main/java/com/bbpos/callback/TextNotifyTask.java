/*
 * Runnable that stores a text string and on run hands it to onTextNotify of the controller's
 * listener.
 */
package com.bbpos.callback;

final class TextNotifyTask implements Runnable {
   private BBDeviceController controller;
   private final String text;

   TextNotifyTask(BBDeviceController controller, String text) {
      this.controller = controller;
      this.text = text;
   }

   @Override
   public final void run() {
      this.controller.listener.onTextNotify(this.text);
   }
}
