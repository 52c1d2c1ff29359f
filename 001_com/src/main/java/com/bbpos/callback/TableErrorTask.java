/*
 * Runnable that keeps a Hashtable and, when run, reports it through onTableError of the
 * controller's current listener.
 */
package com.bbpos.callback;

import java.util.Hashtable;

final class TableErrorTask implements Runnable {
   private BBDeviceController controller;
   private final Hashtable table;

   TableErrorTask(BBDeviceController controller, Hashtable table) {
      this.controller = controller;
      this.table = table;
   }

   @Override
   public final void run() {
      this.controller.listener.onTableError(this.table);
   }
}
