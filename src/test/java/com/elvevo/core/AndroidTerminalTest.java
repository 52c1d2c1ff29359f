package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidTerminalTest {

    /** Records each callback as {name, value, detail}; await runs the main looper until one comes. */
    static class Recorder implements CoreAPIListener {
        final List<Object[]> calls = new CopyOnWriteArrayList<>();

        private void add(Object... call) { calls.add(call); }
        public void onMessage(CoreMessage m) { add("message", m); }
        public void onSaleResponse(CoreSaleResponse r) { add("sale", r); }
        public void onRefundResponse(CoreRefundResponse r) { add("refund", r); }
        public void onLoginUrlRetrieved(String url) { add("url", url); }
        public void onSignatureRequired(CoreSignature s) { add("signature", s); }
        public void onTransactionListResponse(CoreTransactions t) { add("list", t); }
        public void onSettingsRetrieved(CoreSettings s) { add("settings", s); }
        public void onDeviceConnected(DeviceEnum d, HashMap<String, String> info) { add("connected", d, info); }
        public void onDeviceDisconnected(DeviceEnum d) { add("disconnected", d); }
        public void onError(CoreError e, String message) { add("error", e, message); }
        public void onDeviceError(CoreDeviceError e, String message) { add("deviceError", e, message); }
        public void onSelectApplication(ArrayList<String> apps) { add("apps", apps); }

        /** Waits up to 20 s for the next not yet taken callback; returns it. */
        Object[] next() throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!calls.isEmpty()) return calls.remove(0);
                Thread.sleep(50);
            }
            throw new AssertionError("no callback");
        }
    }

    @Test
    public void listsTheReaderPlugins() {
        AndroidTerminal terminal = new AndroidTerminal(new Recorder());
        assertEquals(Arrays.asList("Nomad", "Rambler", "Walker"), terminal.listSupportedDevices());
    }

    @Test
    public void initDeviceBeforeSettingsReportsSettingsMissing() throws Exception {
        Recorder recorder = new Recorder();
        AndroidTerminal terminal = new AndroidTerminal(recorder);
        terminal.initDevice(DeviceEnum.WALKER);
        Object[] call = recorder.next();
        assertEquals("error", call[0]);
        assertEquals(CoreError.SETTINGS_MISSING, call[1]);
    }
}
