package com.evlalio.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import org.robolectric.RuntimeEnvironment;
import com.evlalio.stubs.BluetoothSerialReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * await removes events while it iterates, which a copy-on-write list allows because each loop
     * walks a snapshot, and callbacks may append at the same time.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final BluetoothListener listener = new BluetoothListener() {
        public void onDisconnected() { events.add("disconnected"); }
        // Data is logged as trimmed hex, the form the expected strings use.
        public void onData(int length, byte[] data) { events.add("data " + ProtocolUtils.toHexString(data).trim()); }
        public void onEvent(int code) { events.add("event " + code); }
        public void onCommand(int type) { events.add("command " + type); }
        public void onError(int code, String message) { events.add("error " + code + " " + message); }
        public void onConnected() { events.add("connected"); }
    };
    Context context;
    BluetoothManager manager;
    BluetoothSerialReader reader;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = new BluetoothManager(listener);
        reader = new BluetoothSerialReader(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
    }

    /** Runs the main looper until an event starting with this text arrives; returns it. */
    String await(String prefix) throws InterruptedException {
        // Idles the looper and sleeps 10 ms for up to 500 rounds (about five seconds), then fails
        // and lists what did arrive.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    // Removing the matched event lets the next await with the same prefix find a
                    // later event.
                    events.remove(e);
                    return e;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    void connect() throws InterruptedException {
        assertTrue(manager.connect(ADDRESS));
        await("connected");
        await("data 02 52 18 03"); // the reader's read-back of the init frame
        events.clear();
    }

    @Test
    public void connectReportsConnected() throws Exception {
        assertTrue(manager.connect(ADDRESS));
        // While the first connect is under way, a second one is refused with false.
        assertFalse("a second connect while busy", manager.connect(ADDRESS));
        await("connected");
        assertTrue(manager.isConnected());
        await("data 02 52 18 03"); // the reader has the init frame
        // After the init frame, register 0x18 on the reader holds an empty value.
        assertArrayEquals(new byte[0], reader.registers.get(0x18));
    }

    @Test
    public void eachKindOfCommandGetsTheReadersAnswer() throws Exception {
        // The fixed cmdReadD equals a SET frame for CMD_KEY_CHAR with '5', so the table and
        // frame() agree.
        assertArrayEquals(Commands.cmdReadD, BluetoothManager.frame(BluetoothManager.SET, BluetoothManager.CMD_KEY_CHAR, new byte[] {'5'}));
        connect();
        // Preloading register 0x37 gives the option command something to read back.
        reader.registers.put(0x37, new byte[] {'A', 'B'});
        manager.sendOptionCommand(Commands.cmdOptionN);
        // The command event gives the register in decimal (0x37 is 55). The data frame that
        // follows carries 41 42, and its check byte 67 is the xor of every byte before it:
        // 02^52^37^41^42^03.
        assertEquals("command 55", await("command"));
        assertEquals("data 02 52 37 41 42 03 67", await("data"));
        manager.setNumericValue('4');
        assertEquals("command 26", await("command"));
        // Register 0x1A (26) gets length 01 and '4' (0x34). The check byte is 02^52^1A^01^34^03,
        // which is 7C.
        assertEquals("data 02 52 1A 01 34 03 7C", await("data"));
        manager.setOptionIndex(2);
        assertEquals("data 02 52 1E 01 02 03 4E", await("data"));
        manager.sendKeyChar('9');
        assertEquals("data 02 52 19 01 39 03 72", await("data"));
        manager.setTextValue("12");
        assertEquals("data 02 52 20 02 31 32 03 72", await("data"));
        // The text register holds a length byte followed by the characters.
        assertArrayEquals(new byte[] {2, '1', '2'}, reader.registers.get(BluetoothManager.CMD_TEXT_VALUE));
    }

    @Test
    public void readerAcksPlainCommandsAndNaksBadCheckBytes() throws Exception {
        connect();
        manager.sendSelectCommand(Commands.cmdSelectK);
        // A plain select command is acknowledged as event 6.
        assertEquals("event 6", await("event"));
        // The xor of 02 52 37 03 is 64, not the trailing 0, so the reader answers with event 21.
        manager.send(new byte[] {2, 0x52, 0x37, 3, 0});
        assertEquals("event 21", await("event"));
    }

    @Test
    public void choiceDialogsSendTheirCommands() throws Exception {
        connect();
        manager.showChoiceDialog(context, "Option", new String[] {"N", "O", "P"}, 0, null);
        // With no value array, clicking item 1 sends a command, and the reader acknowledges it
        // with event 6.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("event 6", await("event"));
        manager.showChoiceDialog(context, "Index", new String[] {"a", "b"}, 10, new int[] {7, 8});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With a value array, item 1 sends its value 8, written to register 0x1F.
        assertEquals("data 02 52 1F 01 08 03 45", await("data"));
        // item 2 of the key choice opens free text entry instead of sending a key
        manager.showChoiceDialog(context, "Key", new String[] {"1", "2", "other"}, 3, new int[] {'1', '2', 0});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // K goes out as key char 0x4B to register 0x19. Its check byte 02^52^19^01^4B^03 comes to
        // 00.
        type("K", true);
        assertEquals("data 02 52 19 01 4B 03 00", await("data"));
    }

    @Test
    public void inputDialogFiltersAndSendsItsText() throws Exception {
        connect();
        manager.showInputDialog(context, "Amount", 2);
        EditText edit = type("3", false);
        edit.append("E");
        assertEquals("refused character rolled back", "3", edit.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the text opens a new choice dialog instead of sending the text right away.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, choice);
        shadowOf(choice).clickOnItem(1); // '5' of 52, 53, 54
        assertEquals("data 02 52 1A 01 35 03 7D", await("data"));
    }

    /**
     * Fills the EditText of the latest dialog, presses OK when asked, and idles the looper so that
     * a follow-up dialog or send takes place.
     */
    EditText type(String text, boolean ok) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText(text);
        if (ok) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    @Test
    public void connectionCheckAndDisconnect() throws Exception {
        connect();
        // checkConnection on a live link reports connected again and sends the init frame again,
        // and both are awaited.
        assertTrue(manager.checkConnection());
        await("connected");
        await("data 02 52 18 03");
        manager.disconnect();
        await("disconnected");
        assertFalse(manager.isConnected());
        // After a disconnect, checkConnection returns false and reports error 2, and setCharValue
        // also returns false.
        assertFalse(manager.checkConnection());
        assertEquals("error 2 Not connected", await("error"));
        assertFalse(manager.setCharValue('x'));
    }

    @Test
    public void readerPoweringOffIsReportedAsLinkLost() throws Exception {
        connect();
        reader.powerOff();
        await("disconnected");
        for (int i = 0; i < 100 && manager.isConnected(); i++) Thread.sleep(10); // set just after the post
        // A reader that powers off leaves the manager in STATE_LOST rather than a plain
        // disconnected state.
        assertEquals(BluetoothManager.STATE_LOST, manager.getState());
    }

    @Test
    public void connectionFailureIsReported() throws Exception {
        reader.refuseConnections("out of range");
        assertTrue(manager.connect(ADDRESS));
        String error = await("error 1");
        assertTrue(error, error.endsWith("because of out of range"));
        assertFalse(manager.isConnected());
        // A failed attempt leaves the manager free to start another one.
        assertTrue("a new attempt may start", manager.connect(ADDRESS));
    }

    @Test
    public void repliesReadTogetherAreReportedOneByOne() {
        // The 13 bytes hold two frames, each followed by its check byte, and then a lone 06. Each
        // frame is reported as a command (its register in decimal: 0x18 is 24, 0x19 is 25)
        // followed by its data, and the trailing 06 is reported as data on its own.
        manager.onDataReceived(new byte[] {2, 0x52, 0x18, 3, 0x4B, 2, 0x52, 0x19, 1, 3, 3, 0x48, 6}, 13);
        assertEquals("[command 24, data 02 52 18 03 4B, command 25, data 02 52 19 01 03 03 48, data 06]", events.toString());
    }

    @Test
    public void checkBytesOfTheFixedFrames() {
        for (byte[] f : new byte[][] {Commands.cmdInitA, Commands.cmdInitB, Commands.cmdInitC, Commands.cmdReadD,
                Commands.cmdStatusE, Commands.cmdStatusJ, Commands.cmdSelectM, Commands.cmdOptionP}) {
            // Each fixed frame ends with the xor of all the bytes before it.
            assertEquals(f[f.length - 1], ProtocolUtils.xorChecksum(java.util.Arrays.copyOf(f, f.length - 1)));
        }
        // The xor of a single byte is that byte.
        assertEquals(0x35, ProtocolUtils.xorChecksum(new byte[] {0x35}));
        // ';' counts as an invalid character, while digits and 'e' do not.
        assertTrue(ProtocolUtils.containsInvalidChars("1;2"));
        assertFalse(ProtocolUtils.containsInvalidChars("12e"));
        // Each byte becomes two uppercase hex digits followed by a space, which is why the
        // listener trims the result.
        assertEquals("0A FF ", ProtocolUtils.toHexString(new byte[] {10, -1}));
    }
}
