/*
 * Runnable pairing a boolean with a Hashtable; run delivers them to onFlagTable on the
 * controller's listener, which is looked up at run time, so a null listener then throws.
 */
package com.bbpos.callback;

import java.util.Hashtable;

final class FlagTableTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;
   private final Hashtable table;

   FlagTableTask(BBDeviceController controller, boolean flag, Hashtable table) {
      this.controller = controller;
      this.flag = flag;
      this.table = table;
   }

   @Override
   public final void run() {
      this.controller.listener.onFlagTable(this.flag, this.table);
   }
}
