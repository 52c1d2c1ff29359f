/*
 * Runnable with an empty run; its constructor ignores the controller argument.
 */
package com.bbpos.callback;

final class EmptyTask implements Runnable {
   EmptyTask(BBDeviceController controller) {
   }

   @Override
   public final void run() {
   }
}
