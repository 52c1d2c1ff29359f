/*
 * Runnable that captures an OptionType and a text string along with the controller. Run copies the
 * controller's listener, the option and the text into locals, and makes no listener call with
 * them.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.DeviceListener;
import com.bbpos.callback.BBDeviceController.OptionType;

final class OptionTextTask implements Runnable {
   private BBDeviceController controller;
   private final OptionType option;
   private final String text;

   OptionTextTask(BBDeviceController controller, OptionType option, String text) {
      this.controller = controller;
      this.option = option;
      this.text = text;
   }

   @Override
   public final void run() {
      DeviceListener listener = this.controller.listener;
      OptionType selected = this.option;
      String message = this.text;
   }
}
