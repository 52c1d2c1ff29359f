/*
 * Checks what EmvSwipeDriver queues when it sends data in slices, by setting and reading its
 * static fields (dataToSend, chunkIndex, pendingData and commandQueue.pendingQueue) directly
 * instead of going through the audio link. Each test builds a driver with a null listener and
 * resets the static firmware version first. capk() is shared with EmvSwipeJobsTest.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the engine queues for the reader when data goes out in slices: CAPK records and data to encrypt. */
@RunWith(RobolectricTestRunner.class)
public class EngineDataTest {
    private EmvSwipeDriver driver;

    @Before
    public void setUp() {
        driver = new EmvSwipeDriver(RuntimeEnvironment.getApplication(), null);
        // This field is static, and the reset test in EmvSwipeJobsTest changes it, so each test
        // sets it again.
        EmvSwipeDriver.firmwareVersion = new byte[] {0x07, 0x0B, 0x63};
    }

    /** Waits for the slice tasks' threads and returns the queued frames. */
    private DeviceCommand queued(int index) throws InterruptedException {
        // Polls up to 200 times at 10 ms each (two seconds) until the queue holds the frame at
        // index.
        for (int i = 0; i < 200 && EmvSwipeDriver.commandQueue.pendingQueue.size() <= index; i++) {
            Thread.sleep(10);
        }
        return (DeviceCommand) EmvSwipeDriver.commandQueue.pendingQueue.get(index);
    }

    @Test
    public void dataToEncryptGoesOutIn240ByteSlices() throws Exception {
        // 500 bytes make slices of 240, 240 and 20. The marked last byte, at offset 499, is 19
        // bytes into the third slice, which is payload index 21 after the two leading bytes.
        EmvSwipeDriver.dataToSend = new byte[500];
        EmvSwipeDriver.dataToSend[499] = 0x77;
        EmvSwipeDriver.chunkIndex = 0;
        int[] sizes = {240, 240, 20};
        for (int i = 0; i < sizes.length; i++) {
            driver.sendDataChunk(null);
            DeviceCommand slice = queued(i);
            assertEquals(0x42, slice.getCommand());
            assertEquals(sizes[i] + 2, slice.getPayloadLength());
            assertEquals(3, slice.getPayload()[0]);
            // Each payload starts with the slice count, 3, then the 1-based slice number.
            assertEquals(i + 1, slice.getPayload()[1]);
        }
        assertEquals(0x77, queued(2).getPayload()[21]);
        // Once all slices are out, another call queues nothing.
        driver.sendDataChunk(null);
        Thread.sleep(100);
        assertEquals(3, EmvSwipeDriver.commandQueue.pendingQueue.size());
    }

    static CAPK capk() {
        CAPK capk = new CAPK();
        capk.location = "01";
        capk.rid = "A000000003";
        capk.index = "92";
        capk.exponent = "03";
        // 0x00B0 is 176, the byte count of the modulus below.
        capk.size = "00B0";
        StringBuilder modulus = new StringBuilder();
        for (int i = 0; i < 176; i++) {
            modulus.append(String.format("%02X", i));
        }
        capk.modulus = modulus.toString();
        capk.checksum = EmvSwipeConverter.calculateCapkChecksum(capk);
        return capk;
    }

    @Test
    public void capkIsPackedAsTlvAndSentFromTheFirstSlice() throws Exception {
        CAPK capk = capk();
        new CapkLoadTask(driver, capk).run();
        // run() packs the key into pendingData before returning; its slices are queued on other
        // threads.
        Hashtable<String, String> tlv = LengthEncoder.decode(HexUtil.toHexString(EmvSwipeDriver.pendingData));
        assertEquals("01", tlv.get("DF824A"));
        assertEquals("A000000003", tlv.get("DF824B"));
        assertEquals("92", tlv.get("9F22"));
        assertEquals("03", tlv.get("DF824D"));
        assertEquals("00B0", tlv.get("DF8250"));
        assertEquals(capk.modulus, tlv.get("DF824E"));
        assertEquals(capk.checksum.toUpperCase(), tlv.get("DF824F"));
        DeviceCommand first = queued(0);
        assertEquals(0x68, first.getCommand());
        // The first frame carries slice number 1, then the start of the packed TLV.
        assertEquals(1, first.getPayload()[1]);
        assertEquals(EmvSwipeDriver.pendingData[0], first.getPayload()[2]);
    }

    @Test
    public void capkWithWrongChecksumOrFieldSizeIsNotSent() throws Exception {
        CAPK badChecksum = capk();
        badChecksum.checksum = "0000000000000000000000000000000000000000";
        CAPK badRid = capk();
        // Eight hex digits, one byte short of the five-byte RID used above.
        badRid.rid = "A0000000";
        for (CAPK capk : new CAPK[] {badChecksum, badRid}) {
            EmvSwipeDriver.pendingData = null;
            new CapkLoadTask(driver, capk).run();
            assertEquals(null, EmvSwipeDriver.pendingData);
        }
        Thread.sleep(100);
        assertTrue(EmvSwipeDriver.commandQueue.pendingQueue.isEmpty());
    }
}
