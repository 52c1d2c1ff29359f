package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host app's listener: one call per event that reaches the client, delivered on the thread
 * that built the AndroidTerminal.
 */
public interface CoreAPIListener {
    /**
     * All callbacks run on the thread that built the AndroidTerminal, so a slow handler holds back
     * the events after it.
     */
    void onMessage(CoreMessage message);

    void onSaleResponse(CoreSaleResponse response);

    void onRefundResponse(CoreRefundResponse response);

    void onLoginUrlRetrieved(String url);

    void onSignatureRequired(CoreSignature signature);

    void onTransactionListResponse(CoreTransactions transactions);

    void onSettingsRetrieved(CoreSettings settings);

    void onDeviceConnected(DeviceEnum device, HashMap<String, String> deviceInfo);

    void onDeviceDisconnected(DeviceEnum device);

    void onError(CoreError error, String message);

    void onDeviceError(CoreDeviceError error, String message);

    void onSelectApplication(ArrayList<String> applications);
}
