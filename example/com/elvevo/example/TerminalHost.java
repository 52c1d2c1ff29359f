/*
 * Prints each callback of the terminal listener and keeps one value per callback in a shared
 * queue, so a test can wait for a given callback. `await` idles the main looper and takes values
 * off the front of that queue until one matches. `sign` builds on `await`: it waits for the
 * signature request, draws a stroke and submits it, then waits for the sale answer.
 */
package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvevo.core.CoreAPIListener;
import com.elvevo.core.CoreDeviceError;
import com.elvevo.core.CoreError;
import com.elvevo.core.CoreMessage;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's listener that the AndroidTerminal examples share: it prints every callback and
 * keeps its value, so that an example can wait for the one it needs.
 */
abstract class TerminalHost {
    /**
     * A copy-on-write list, because callbacks may add values from another thread while `await`
     * removes them from the head; values stay in arrival order.
     */
    protected final List<Object> results = new CopyOnWriteArrayList<>();

    /**
     * Each callback passes a printed form and a kept value. For example, `onDeviceConnected` keeps
     * only the `DeviceEnum`, so `await(DeviceEnum.WALKER)` matches it.
     */
    protected final CoreAPIListener listener = new CoreAPIListener() {
        public void onMessage(CoreMessage message) { print("onMessage", message, message); }
        public void onSaleResponse(CoreSaleResponse r) { print("onSaleResponse", r.getAsJsonObject(), r); }
        public void onRefundResponse(CoreRefundResponse r) { print("onRefundResponse", r.getAsJsonObject(), r); }
        public void onLoginUrlRetrieved(String url) { print("onLoginUrlRetrieved", url, url); }
        public void onSignatureRequired(CoreSignature s) { print("onSignatureRequired", s, s); }
        public void onTransactionListResponse(CoreTransactions t) { print("onTransactionListResponse", t.getAsJsonObject(), t); }
        public void onSettingsRetrieved(CoreSettings s) { print("onSettingsRetrieved", s.getAsJsonObject(), s); }
        public void onDeviceConnected(DeviceEnum d, HashMap<String, String> info) { print("onDeviceConnected", d + " " + info, d); }
        public void onDeviceDisconnected(DeviceEnum d) { print("onDeviceDisconnected", d, d); }
        public void onError(CoreError e, String message) { print("onError", e + " " + message, e); }
        public void onDeviceError(CoreDeviceError e, String message) { print("onDeviceError", e + " " + message, e); }
        public void onSelectApplication(ArrayList<String> apps) { print("onSelectApplication", apps, apps); }
    };

    protected void print(String callback, Object shown, Object value) {
        System.out.println(callback + ": " + shown);
        results.add(value);
    }

    /** Runs the main looper until a callback with this value (or of this class) arrives. */
    protected Object await(Object wanted) throws InterruptedException {
        // 400 rounds with a 50 ms sleep each give up after at least 20 seconds, then throw
        // `AssertionError`.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (!results.isEmpty()) {
                // Values that do not match are removed and lost, so a later `await` never sees a
                // callback that an earlier one skipped.
                Object value = results.remove(0);
                // Matches by equality, or by `isInstance` when `wanted` is a `Class`;
                // `await(CoreSignature.class)` returns the first signature that arrives.
                if (wanted.equals(value) || wanted instanceof Class && ((Class<?>) wanted).isInstance(value)) return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + wanted);
    }

    /** Signs on the terminal's signature pad and waits for the sale's answer. */
    protected void sign() throws InterruptedException {
        CoreSignature signature = (CoreSignature) await(CoreSignature.class);
        // One stroke from (20,30) to (80,50) is drawn and lifted before submitting, so the
        // signature is not empty.
        signature.startTouch(20, 30);
        signature.moveTouch(80, 50);
        signature.upTouch();
        signature.submitSignature();
        await(CoreSaleResponse.class);
    }
}
