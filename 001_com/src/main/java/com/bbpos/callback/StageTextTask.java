/*
 * Runnable pairing a TransactionStage with a text message. Run delivers the pair to
 * onTransactionStage on the controller's listener, which is looked up only when the task executes.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.TransactionStage;

final class StageTextTask implements Runnable {
   private BBDeviceController controller;
   private final TransactionStage stage;
   private final String text;

   StageTextTask(BBDeviceController controller, TransactionStage stage, String text) {
      this.controller = controller;
      this.stage = stage;
      this.text = text;
   }

   @Override
   public final void run() {
      this.controller.listener.onTransactionStage(this.stage, this.text);
   }
}
