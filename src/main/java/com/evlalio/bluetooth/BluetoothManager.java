package com.evlalio.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Hub of the Bluetooth serial reader link: opens the RFCOMM socket (ConnectThread), reads from it
 * (ConnectedThread), frames and sends commands, shows the choice and input dialogs and reports
 * everything to the BluetoothListener on the main thread.
 * <p>
 * A frame is STX, 'S' (set) or 'R' (read), the command byte, for 'S' a length byte and the data,
 * ETX, then the XOR of all bytes before it (ProtocolUtils.xorChecksum).
 */
public class BluetoothManager {

    /** Serial Port Profile service record. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The frame markers; SET and READ are the ASCII letters 'S' and 'R'.
     */
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte SET = 0x53;
    public static final byte READ = 0x52;

    /** Command bytes of the value frames; the key character one is the one cmdReadD sends. */
    public static final int CMD_KEY_CHAR = 0x19;
    public static final int CMD_NUMERIC_VALUE = 0x1A;
    public static final int CMD_CHAR_VALUE = 0x1B;
    public static final int CMD_OPTION_VALUE = 0x1C;
    public static final int CMD_OPTION_INDEX = 0x1E;
    public static final int CMD_SELECT_INDEX = 0x1F;
    public static final int CMD_TEXT_VALUE = 0x20;
    public static final int CMD_ALT_TEXT_VALUE = 0x22;

    /** Error codes passed to onError. */
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_NOT_CONNECTED = 2;

    /** Link states; ConnectedThread sets STATE_LOST when the link is lost. */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_ACTIVE = 3;
    public static final int STATE_LOST = 19;

    final BluetoothAdapter adapter;
    /**
     * Every listener callback is posted here, so it runs on the main thread whichever thread
     * raised it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These fields are shared by the main, connecting and reading threads without a lock, hence
     * volatile.
     */
    volatile BluetoothListener listener;
    volatile boolean connecting;
    volatile boolean connected;
    volatile int state = STATE_NONE;
    /** The state a reply from the reader puts the link in. */
    int stateActive = STATE_ACTIVE;

    private ConnectedThread connectedThread;
    private Context dialogContext;

    public BluetoothManager(BluetoothListener listener) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
    }

    public void setListener(BluetoothListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getState() {
        return state;
    }

    /**
     * Starts connecting to the device with this address; false if the link is busy or there is no
     * adapter. The result comes as onConnected or onError(ERROR_CONNECT, ...).
     */
    public boolean connect(String address) {
        // getDefaultAdapter gives null on a device without Bluetooth; only this overload checks
        // for it.
        if (adapter == null) {
            reportError(this, "No Bluetooth adapter", ERROR_CONNECT);
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        return connect(adapter.getRemoteDevice(address));
    }

    public synchronized boolean connect(BluetoothDevice device) {
        // A second call while connecting or connected starts no thread and returns false.
        if (connecting || connected) {
            return false;
        }
        connecting = true;
        state = STATE_CONNECTING;
        // The socket connect blocks, so it runs on its own thread.
        new ConnectThread(this, device).start();
        return true;
    }

    /** Closes the link; the reading thread then reports onDisconnected. */
    public synchronized void disconnect() {
        // The flags are cleared before the streams close, so send and checkConnection already
        // refuse while the reading thread finishes.
        connecting = false;
        connected = false;
        state = STATE_NONE;
        if (connectedThread != null) {
            connectedThread.closeStreams();
            connectedThread = null;
        }
    }

    /**
     * Sends the first init frame; reports onConnected when the link takes it, else an error.
     */
    public boolean checkConnection() {
        // The field is copied to a local because disconnect may null it between the check and the
        // write.
        ConnectedThread t = connectedThread;
        // STATE_CONNECTED and onConnected follow only a successful write of the init frame.
        if (connected && t != null && t.write(Commands.cmdInitA)) {
            connecting = false;
            state = STATE_CONNECTED;
            handler.post(new ConnectedNotifyTask(this));
            return true;
        }
        reportError(this, "Not connected", ERROR_NOT_CONNECTED);
        return false;
    }

    /** Writes one frame as it is; reports ERROR_NOT_CONNECTED when it cannot. */
    public boolean send(byte[] frame) {
        ConnectedThread t = connectedThread;
        if (t != null && connected && t.write(frame)) {
            return true;
        }
        reportError(this, "Not connected", ERROR_NOT_CONNECTED);
        return false;
    }

    public boolean sendOptionCommand(byte[] frame) {
        return send(frame);
    }

    public boolean sendSelectCommand(byte[] frame) {
        return send(frame);
    }

    public boolean sendKeyChar(char c) {
        return sendValue(CMD_KEY_CHAR, new byte[] {(byte) c});
    }

    /**
     * Sent as one byte: 300 goes out as 0x2C.
     */
    public boolean setNumericValue(int value) {
        return sendValue(CMD_NUMERIC_VALUE, new byte[] {(byte) value});
    }

    public boolean setCharValue(int value) {
        return sendValue(CMD_CHAR_VALUE, new byte[] {(byte) value});
    }

    public boolean setOptionValue(int value) {
        return sendValue(CMD_OPTION_VALUE, new byte[] {(byte) value});
    }

    public boolean setOptionIndex(int index) {
        return sendValue(CMD_OPTION_INDEX, new byte[] {(byte) index});
    }

    public boolean setSelectIndex(int index) {
        return sendValue(CMD_SELECT_INDEX, new byte[] {(byte) index});
    }

    public boolean setTextValue(String text) {
        // Characters outside ASCII are sent as '?'.
        return sendValue(CMD_TEXT_VALUE, text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public boolean setAltTextValue(String text) {
        return sendValue(CMD_ALT_TEXT_VALUE,
                text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    private boolean sendValue(int command, byte[] data) {
        return send(frame(SET, command, data));
    }

    /** STX, type, command, [length, data when data is given], ETX, check byte. */
    public static byte[] frame(byte type, int command, byte[] data) {
        // The length goes in one byte, so data must be at most 255 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(type);
        out.write(command);
        // A null data array gives the 5-byte form with no length byte (STX R cmd ETX check); an
        // empty array still writes a length of 0.
        if (data != null) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        out.write(ETX);
        byte[] body = out.toByteArray();
        // The check byte is the XOR of STX through ETX: 02 52 19 03 gives 4A.
        out.write(ProtocolUtils.xorChecksum(body));
        return out.toByteArray();
    }

    /**
     * Shows a list of items; picking one runs the command of this mode (see DialogChoiceListener)
     * with choices[which] where the mode takes a value.
     */
    public AlertDialog showChoiceDialog(Context context, String title, CharSequence[] items,
            int mode, int[] choices) {
        // The context is kept so that setDialogState can open an input dialog later.
        dialogContext = context;
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogChoiceListener(this, mode, choices))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a text field that refuses the characters ProtocolUtils rejects; OK applies the text
     * in this mode (see DialogInputListener).
     */
    public AlertDialog showInputDialog(Context context, String title, int mode) {
        dialogContext = context;
        EditText editText = new EditText(context);
        editText.addTextChangedListener(new InputFilterWatcher(this, editText, context));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok,
                        new DialogInputListener(this, editText, mode, context))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                .create();
        dialog.show();
        return dialog;
    }

    /** Switches a choice dialog to free text entry: opens the input dialog of this mode. */
    void setDialogState(int mode) {
        // Does nothing until a dialog has been shown.
        if (dialogContext != null) {
            showInputDialog(dialogContext, "", mode);
        }
    }

    /** The second choice dialog of input modes 2 and 3: the typed text is its title. */
    static void showNumericChoice(BluetoothManager manager, Context context, String title,
            int[] choices, int mode) {
        CharSequence[] items = new CharSequence[choices.length];
        for (int i = 0; i < choices.length; i++) {
            // Each choice is shown as its character: 0x41 shows "A".
            items[i] = String.valueOf((char) choices[i]);
        }
        manager.showChoiceDialog(context, title, items, mode, choices);
    }

    static BluetoothSocket createSocket(BluetoothManager manager, BluetoothDevice device)
            throws java.io.IOException {
        return device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    /**
     * Locks on the BluetoothManager class, not on the instance that connect and disconnect lock.
     */
    static synchronized void startConnectedThread(BluetoothManager manager,
            BluetoothSocket socket) {
        ConnectedThread t = new ConnectedThread(manager, socket);
        // The field is set before start so that send can reach the thread as soon as it runs.
        manager.connectedThread = t;
        t.start();
    }

    static void reportError(BluetoothManager manager, String message, int code) {
        // Posted so that onError always runs on the main thread, even when raised by
        // ConnectThread.
        manager.handler.post(new ErrorCallbackTask(manager, code, message));
    }

    /**
     * Hands what the reading thread got to the main thread: code 0 is data, 6 (ACK) and 21 (NAK)
     * are reader events.
     */
    static void dispatchData(final BluetoothManager manager, byte[] data, final int code) {
        if (code == 0) {
            manager.handler.post(new DataReceiveTask(manager, data, data.length));
        } else {
            manager.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the task runs; if it was cleared by then, the
                    // event is dropped.
                    BluetoothListener l = manager.listener;
                    if (l != null) {
                        l.onEvent(code);
                    }
                }
            });
        }
    }

    /**
     * Each reply framed as STX, type, command, ..., ETX, check byte is reported with onCommand (the
     * command byte) and onData (the frame); several may come in one read. Other bytes come as data.
     */
    void onDataReceived(byte[] data, int length) {
        BluetoothListener l = listener;
        // With no listener, the bytes are dropped.
        if (l == null) {
            return;
        }
        int start = 0;
        // The shortest frame is 5 bytes, so an STX with fewer than 5 bytes from it to the end is
        // not tried and goes out as data.
        for (int from = 0; from + 4 < length; from++) {
            if (data[from] != STX) {
                continue;
            }
            // end is the index of the check byte; the first ETX followed by a matching check byte
            // ends the frame.
            for (int end = from + 4; end < length; end++) {
                if (data[end - 1] == ETX
                        && data[end] == ProtocolUtils.xorChecksum(Arrays.copyOfRange(data, from, end))) {
                    // Bytes between the previous frame and this STX are reported first, so order
                    // is kept.
                    if (from > start) {
                        l.onData(from - start, Arrays.copyOfRange(data, start, from));
                    }
                    // Masked so the command arrives as 0..255.
                    l.onCommand(data[from + 2] & 0xFF);
                    l.onData(end + 1 - from, Arrays.copyOfRange(data, from, end + 1));
                    start = end + 1;
                    // The loop's increment resumes the search just after the check byte.
                    from = end;
                    break;
                }
            }
        }
        // Trailing bytes, including a frame cut off by the end of this read, are reported as data
        // and not held for the next read.
        if (start < length) {
            l.onData(length - start, Arrays.copyOfRange(data, start, length));
        }
    }

}
