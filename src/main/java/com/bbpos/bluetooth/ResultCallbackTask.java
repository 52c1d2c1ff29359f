/*
 * Runnable that passes its stored TransactionResult to the shared listener's onTransactionResult
 * when run; the Hashtable given to the constructor is kept but not passed on.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class ResultCallbackTask
  implements Runnable
{
    private final TransactionResult result;
    private final Hashtable params;

    ResultCallbackTask( WisePadController controller, TransactionResult transactionResult, Hashtable hashtable )
    {
        result = transactionResult;
        params = hashtable;
    }

    public final void run()
    {
        WisePadController.listener.onTransactionResult(result);
    }
}
