/*
 * Encodes DeviceCommand and DeviceResponse frames as tone bytes with toBytes and plays them
 * through a PulseDecoder as a noisy, inverted line. It then compares the bytes read back with the
 * expected frame body followed by its Checksum byte. The tests cover the length field, the
 * handshake flag, short and empty frames, two-byte lengths, and two frames sent back to back.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbpos.task.Checksum;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import org.junit.Test;

/** Frames as the engine plays them, read back through the receive side's line decoder. */
public class FrameLineTest {
    /**
     * Plays the 8-bit stereo tone as 16-bit mono samples into a decoder and returns the frames read;
     * the far end hears it quieter, inverted and with noise.
     */
    private static byte[] readBack(byte[] tone) {
        PulseDecoder decoder = new PulseDecoder(44100, ToneEncoder.toneLength, 4096);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        Random noise = new Random(7);
        // Steps by two to take one channel of the stereo pairs.
        for (int i = 0; i < tone.length; i += 2) {
            // Unsigned 8-bit samples are centred by subtracting 128, scaled by -85 to invert them,
            // and given up to 600 either way of noise from a fixed seed so that runs repeat;
            // feedSample returns true once a frame is complete.
            if (decoder.feedSample((short) (((tone[i] & 0xFF) - 128) * -85 + noise.nextInt(1200) - 600))) {
                byte[] frame = decoder.nextFrame();
                frames.write(frame, 0, frame.length);
            }
        }
        return frames.toByteArray();
    }

    private static byte[] withCheck(int... values) {
        byte[] body = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            body[i] = (byte) values[i];
        }
        byte[] frame = java.util.Arrays.copyOf(body, body.length + 1);
        // The check byte is computed over every byte before it.
        frame[body.length] = Checksum.compute(body);
        return frame;
    }

    @Test
    public void longFrameCarriesLengthPayloadAndCheckByte() {
        // A two-byte payload gives flags 0 and length bytes 0 and 2.
        byte[] frame = readBack(new DeviceCommand((byte) 0x7A, new byte[] {0x01, (byte) 0xFF}).toBytes());
        assertArrayEquals(withCheck(0x7A, 0, 0, 2, 0x01, 0xFF), frame);
    }

    @Test
    public void handshakeIsFlaggedAndCopiesKeepTheirFlags() {
        // Command 0x50 gets flag 0x80 from the constructor, and copy() keeps it.
        DeviceCommand probe = new DeviceCommand((byte) 0x50, new byte[] {1, 0, (byte) 0xFA});
        assertEquals((byte) 0x80, probe.getFlags());
        assertEquals((byte) 0x80, probe.copy().getFlags());
        assertArrayEquals(withCheck(0x50, 0x80, 0, 3, 1, 0, 0xFA), readBack(probe.toBytes()));
    }

    @Test
    public void shortFrameAndEmptyPayload() {
        assertArrayEquals(withCheck(0xF1, 0x7A, 0xF2), readBack(new DeviceResponse((byte) 0x7A, (byte) 0xF2).toBytes()));
        // A null payload is sent as length 0 with no payload bytes.
        assertArrayEquals(withCheck(0x1A, 0, 0, 0), readBack(new DeviceCommand((byte) 0x1A, null).toBytes()));
    }

    @Test
    public void payloadOver255BytesUsesTwoLengthBytes() {
        byte[] payload = new byte[300];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        byte[] frame = readBack(new DeviceCommand((byte) 0x42, payload).toBytes());
        // 300 is 0x012C, so the length bytes are 01 and 2C. Command, flags, two length bytes and
        // 300 payload bytes make 304, and the check byte makes 305.
        assertEquals(305, frame.length);
        assertEquals(0x01, frame[2]);
        assertEquals(0x2C, frame[3]);
        byte[] body = new byte[304];
        System.arraycopy(frame, 0, body, 0, body.length);
        assertEquals(Checksum.compute(body), frame[304]);
    }

    @Test
    public void backToBackFramesAreReadSeparately() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] a = new DeviceResponse((byte) 0x05, (byte) 0).toBytes();
        byte[] b = new DeviceCommand((byte) 0x04, new byte[] {(byte) 0xF4}).toBytes();
        line.write(a, 0, a.length);
        line.write(b, 0, b.length);
        byte[] both = readBack(line.toByteArray());
        // The short frame reads back as 4 bytes and the long one as 6, so byte 4 is the second
        // frame's command.
        assertEquals(4 + 6, both.length);
        assertEquals((byte) 0x04, both[4]);
    }
}
