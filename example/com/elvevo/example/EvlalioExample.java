package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import com.evlalio.bluetooth.BluetoothListener;
import com.evlalio.bluetooth.BluetoothManager;
import com.evlalio.bluetooth.Commands;
import com.evlalio.bluetooth.ProtocolUtils;
import com.evlalio.stubs.BluetoothSerialReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** com.evlalio.bluetooth: a host app talking to the serial reader stand-in over Bluetooth classic. */
@RunWith(RobolectricTestRunner.class)
public class EvlalioExample {
    @Test
    public void run() throws Exception {
        String address = "00:11:22:33:44:55";
        BluetoothSerialReader reader = new BluetoothSerialReader(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        BluetoothManager manager = new BluetoothManager(new BluetoothListener() {
            public void onConnected() { System.out.println("onConnected"); }
            public void onDisconnected() { System.out.println("onDisconnected"); }
            public void onData(int length, byte[] data) { System.out.println("onData " + length + ": " + ProtocolUtils.toHexString(data)); }
            // Code 6 is labelled ACK; any other event code is printed as NAK.
            public void onEvent(int code) { System.out.println("onEvent " + code + (code == 6 ? " (ACK)" : " (NAK)")); }
            public void onCommand(int type) { System.out.println("onCommand 0x" + Integer.toHexString(type)); }
            public void onError(int code, String message) { System.out.println("onError " + code + " " + message); }
        });
        manager.connect(address);
        settle();
        reader.registers.put(0x37, "OPT".getBytes());
        manager.sendOptionCommand(Commands.cmdOptionN);
        manager.setNumericValue('7');
        settle();
        // the user types "12E" into the input dialog: the filter refuses the 'E' and keeps "12"
        AlertDialog dialog = manager.showInputDialog(RuntimeEnvironment.getApplication(), "Text", 0);
        // The dialog's content view is the EditText that holds the filter; typing is simulated
        // with setText and append.
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText("12");
        edit.append("E");
        System.out.println("input after the filter: " + edit.getText() + " (toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
        // The positive button is clicked on the shown dialog, and settle() gives whatever that
        // starts time to run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        manager.disconnect();
        settle();
    }

    /**
     * Sleeps 10 ms and idles the main looper 30 times, about 300 ms in all, and then returns
     * whether or not anything has arrived.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
