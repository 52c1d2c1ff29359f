/*
 * Tests the controller's framed legacy protocol over a classic socket, with ClassicReader in the
 * reader's place. The test reads each frame the controller writes, checks it, and answers with raw
 * frames. Setup leaves each test connected with an empty event record, and teardown calls
 * stopBTv2. The tests cover device info parsing, card results sent in several parts with an ack or
 * resend request per part, dropping frames with a bad CRC, the rule of one outstanding command,
 * and the frame helpers.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.bbpos.wisepad.ClassicReader.frame;
import static com.bbpos.wisepad.ClassicReader.idle;
import static com.bbpos.wisepad.ClassicReader.shortFrame;

import android.bluetooth.BluetoothDevice;

import com.bbpos.task.Checksum;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy protocol over a classic Bluetooth socket, the reader played by the test (raw mode). */
@RunWith(RobolectricTestRunner.class)
public class WisePadControllerTest {
    /**
     * The callback record, compared as a whole through its toString in await.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Collects the fields of each device info callback, merged in with putAll.
     */
    private final Hashtable<String, String> info = new Hashtable<>();
    private WisePadController controller;
    private ClassicReader reader;

    @Before
    public void connect() throws Exception {
        controller = WisePadController.getInstance(RuntimeEnvironment.getApplication(), new WisePadController.WisePadControllerListener() {
            public void onBTv2Connected(BluetoothDevice d) { events.add("connected " + d.getAddress()); }
            public void onReturnDeviceInfo(Hashtable<String, String> data) { info.putAll(data); events.add("info"); }
            public void onReturnCheckCardResult(WisePadController.CheckCardResult r, Hashtable<String, String> data) { events.add("card " + r); }
            public void onError(WisePadController.Error e) { events.add("error " + e); }
        });
        reader = new ClassicReader();
        reader.connect(controller);
        // Setup fails unless the connected callback arrived and nothing else did. Clearing the
        // record afterwards gives each test an empty start.
        assertEquals("[connected 00:11:22:AA:BB:CC]", await("[connected 00:11:22:AA:BB:CC]"));
        events.clear();
    }

    @After
    public void disconnect() {
        controller.stopBTv2();
        idle();
    }

    @Test
    public void getDeviceInfoParsesVersionsTracksAndBattery() throws Exception {
        controller.getDeviceInfo();
        // getDeviceInfo goes out as command 0x08 carrying commandPrefix, and the answer comes back
        // as 0x09.
        reader.expect(frame(0x08, WisePadController.commandPrefix));
        reader.send(frame(0x09, 0x00, 0x0C, 0xFF, 0xFF, 0x01, 0x00, 0x03, 0x21, 0x00, 0x00, 0x40, 0x67));
        // After a good answer the controller acks with a short frame that holds the answer's
        // command and status 0x00.
        reader.expect(shortFrame(0x09, 0x00));
        await("[info]");
        assertEquals("3.33", info.get("firmwareVersion"));
        assertEquals("1.0", info.get("bootloaderVersion"));
        assertEquals("", info.get("hardwareVersion"));
        assertEquals("true/true/false", info.get("isSupportedTrack1") + "/" + info.get("isSupportedTrack2") + "/" + info.get("isSupportedTrack3"));
        assertEquals("3.9", info.get("batteryLevel")); // 0x4067 raw
        assertEquals("80", info.get("batteryPercentage"));
    }

    @Test
    public void batteryPercentageIsEmptyWhileCharging() throws Exception {
        controller.getDeviceInfo();
        // The request is read and discarded without checks, since only the parsing of the answer
        // matters here.
        reader.readFrame();
        // The same answer as in the test above but with one byte changed from 0x00 to 0x01, which
        // the assertions tie to isCharging true and an empty battery percentage.
        reader.send(frame(0x09, 0x00, 0x0C, 0xFF, 0xFF, 0x01, 0x00, 0x03, 0x21, 0x00, 0x01, 0x40, 0x67));
        reader.readFrame();
        await("[info]");
        assertEquals("true", info.get("isCharging"));
        assertEquals("", info.get("batteryPercentage"));
    }

    @Test
    public void checkCardResultComesInPartsAckedInOrder() throws Exception {
        controller.checkCard();
        // checkCard goes out as command 0x7A, and its result comes back in 0x7B frames.
        reader.expect(frame(0x7A, WisePadController.commandPrefix));
        // The 0x03 is read as the number of parts and the next byte as the part index, as the
        // later comments about part 3 show.
        reader.send(frame(0x7B, 0x03, 0x01, 0x00));
        reader.expect(shortFrame(0x7B, 0x00));
        reader.send(frame(0x7B, 0x03, 0x03)); // part 3 before part 2: resend asked
        // A part out of order gets status 0xF2 in its ack instead of 0x00, and the controller
        // keeps waiting for part 2.
        reader.expect(shortFrame(0x7B, 0xF2));
        reader.send(frame(0x7B, 0x03, 0x02, 0x00));
        reader.expect(shortFrame(0x7B, 0x00));
        idle();
        // No callback yet, because two of the three parts have arrived and the result waits for
        // the last one.
        assertEquals("[]", events.toString());
        reader.send(frame(0x7B, 0x03, 0x03, 0x01)); // the parts give 00 00 01: the result code is the first byte
        reader.expect(shortFrame(0x7B, 0x00));
        assertEquals("[card NONE]", await("[card NONE]"));
    }

    @Test
    public void frameWithBadCrcIsDropped() throws Exception {
        controller.checkCard();
        reader.readFrame();
        byte[] bad = HexUtil.hexToBytes(frame(0x7B, 0x01, 0x01, 0x01));
        // Incrementing the last byte spoils the CRC, so the controller must ignore this frame
        // without acking it. The next expect therefore sees only the ack for the good frame.
        bad[bad.length - 1]++;
        reader.send(HexUtil.toHexString(bad));
        reader.send(frame(0x7B, 0x01, 0x01, 0x03));
        reader.expect(shortFrame(0x7B, 0x00));
        // With one part in total, its single data byte 0x03 is the result code, and it maps to
        // BAD_SWIPE.
        assertEquals("[card BAD_SWIPE]", await("[card BAD_SWIPE]"));
    }

    @Test
    public void secondCommandIsRefusedWhileFirstAwaitsItsAnswer() throws Exception {
        controller.checkCard();
        reader.readFrame();
        controller.checkCard();
        // The second checkCard is refused with DEVICE_BUSY while the first still has no answer.
        assertEquals("[error DEVICE_BUSY]", await("[error DEVICE_BUSY]"));
        reader.send(shortFrame(0x7A, 0xF3)); // the device's own timeout ends the first
        // A short frame with status 0xF3 for the pending command ends it, and the listener gets
        // TIMEOUT.
        assertEquals("[error DEVICE_BUSY, error TIMEOUT]", await("[error DEVICE_BUSY, error TIMEOUT]"));
        controller.checkCard();
        // Once the first command has ended, a new checkCard is written out again in full.
        reader.expect(frame(0x7A, WisePadController.commandPrefix));
    }

    @Test
    public void frameLayoutAndChecks() {
        byte[] f = HexUtil.frame((byte) 0x7A, (byte) 0, new byte[] { 1, 2 });
        // frame lays out command, status, a two-byte length (0, 2) and the payload, then puts the
        // CRC over those six bytes at index 6.
        assertEquals(Checksum.compute(new byte[] { 0x7A, 0, 0, 2, 1, 2 }), f[6]);
        assertEquals("1E", HexUtil.byteToHex(HexUtil.shortFrame((byte) 0x51, (byte) 0)[3])); // CRC(F1 51 00)
        // AA, BB and CC inside a frame are escaped by CC on Bluetooth
        assertArrayEquals(new byte[] { (byte) 0xAA, 1, (byte) 0xCC, (byte) 0xBB, (byte) 0xCC, (byte) 0xCC, (byte) 0xBB },
                HexUtil.wrap(new byte[] { 1, (byte) 0xBB, (byte) 0xCC }));
        // Splitting an empty TLV string and looking up any tag gives null.
        assertNull(TlvParser.findTag(TlvParser.splitTlv(""), "5A"));
    }

    /** Waits until the callbacks reach the expected list. */
    private String await(String expected) {
        // Idles for at most 100 rounds and returns the record either way, so a mismatch shows the
        // actual list in the caller's assertion.
        for (int i = 0; i < 100 && !events.toString().equals(expected); i++) idle();
        return events.toString();
    }
}
