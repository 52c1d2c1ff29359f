/*
 * Runnable that captures a boolean and a Hashtable and, when run, passes both to
 * onFlagTableDispatch of the controller's listener; the table is passed as the same reference, not
 * copied.
 */
package com.bbpos.callback;

import java.util.Hashtable;

final class FlagTableDispatchTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;
   private final Hashtable table;

   FlagTableDispatchTask(BBDeviceController controller, boolean flag, Hashtable table) {
      this.controller = controller;
      this.flag = flag;
      this.table = table;
   }

   @Override
   public final void run() {
      this.controller.listener.onFlagTableDispatch(this.flag, this.table);
   }
}
