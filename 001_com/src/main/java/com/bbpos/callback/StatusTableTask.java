/*
 * Runnable that holds a ProcessStatus and a Hashtable of details. Run passes both to
 * onProcessStatus of the controller's listener, handing over the same table reference it was built
 * with.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.ProcessStatus;

import java.util.Hashtable;

final class StatusTableTask implements Runnable {
   private BBDeviceController controller;
   private final ProcessStatus status;
   private final Hashtable table;

   StatusTableTask(BBDeviceController controller, ProcessStatus status, Hashtable table) {
      this.controller = controller;
      this.status = status;
      this.table = table;
   }

   @Override
   public final void run() {
      this.controller.listener.onProcessStatus(this.status, this.table);
   }
}
