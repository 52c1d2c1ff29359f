package com.bbpos.app.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbpos.app.controller.BBDeviceController.CurrencyCharacter;
import com.bbpos.app.controller.BBDeviceController.TransactionType;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** The newer protocol's messages, TLV fields and device info values. */
public class ProtocolRulesTest {

    @Test
    public void messageRoundTripsAndRejectsDamage() {
        byte[] wire = new Command(CommandCode.GET_DEVICE_INFO, (byte) 1, (byte) 5, HexUtil.hexToBytes("DF0A01D3")).encode();
        assertEquals("1002450004DF0A01D3", HexUtil.toHexString(Arrays.copyOf(wire, 9)));
        Command back = Command.decode(wire);
        assertArrayEquals(CommandCode.GET_DEVICE_INFO, back.getCode());
        assertEquals(1, back.getType());
        assertEquals(5, back.getId());
        assertEquals("DF0A01D3", HexUtil.toHexString(back.getData()));
        assertFalse(back.needsAck());
        assertTrue(new Command(CommandCode.responseTo(CommandCode.GET_DEVICE_INFO), (byte) 0, (byte) 0, null).needsAck());
        wire[6] ^= 1;
        assertNull(Command.decode(wire));
        assertNull(Command.decode(Arrays.copyOf(wire, 7)));
    }

    @Test
    public void tlvFieldsEncodeAndParse() {
        assertEquals("DF3902012C", HexUtil.encodeTlv(300, "DF39"));
        assertEquals("DF020101", HexUtil.encodeTlv(true, "DF02"));
        assertEquals("DF0E0103", HexUtil.encodeTlv(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT, "DF0E"));
        assertEquals("DF3202001A", HexUtil.encodeTlv(new CurrencyCharacter[] {CurrencyCharacter.A, CurrencyCharacter.SPACE}, "DF32"));
        assertEquals("DF2103414243", HexUtil.encodeTlv("ABC", "DF21"));
        assertEquals("CA0412AB34CD", HexUtil.encodeTlv("12ab34cd", "CA"));
        assertNull(HexUtil.encodeTlv(new Object(), "DF21"));
        assertEquals("DF240F" + "000000001234" + "000000000100" + "0840" + "06",
                HexUtil.encodeAmountTlv("12.34", "1", "840", TransactionType.REFUND));
        assertNull(HexUtil.encodeAmountTlv("12.345", null, "840", null));
        assertEquals("DF240F" + "000000000700" + "000000000000" + "0392" + "00", HexUtil.encodeAmountTlv("700", null, "392", null));
        assertNull(HexUtil.encodeAmountTlv("1", null, "EUR", null));

        // two-byte tag, BER length 81 xx, one-byte tag; a cut-off item ends the list
        String value = "AB".repeat(0x90);
        List<PosListener.Tlv> items = PosListener.parseTlv("DF82548190" + value + "5A021234" + "9F0205FF");
        assertEquals(2, items.size());
        assertEquals("DF8254", items.get(0).tag);
        assertEquals(value, items.get(0).value);
        assertEquals("1234", PosListener.findTlv(items, "5a").value);
        assertNull(PosListener.findTlv(items, "9F02").value);
    }

    @Test
    public void deviceInfoValuesAreNamedAndConverted() {
        String hex = HexUtil.encodeTlv("3.33", "D7") + "D3020107" + "DF826E0441420000" + "DF69020BEA" + "DF6A0107" + "DF6B0100" + "C10101";
        Hashtable<String, String> info = DeviceHandler.parseDeviceInfo(PosListener.parseTlv(hex));
        assertEquals("3.33", info.get("firmwareVersion"));
        assertEquals("0107", info.get("productId"));
        assertEquals("AB", info.get("serialNumber")); // ASCII, padding dropped
        assertEquals("3.05", info.get("batteryLevel")); // 3050 mV
        assertEquals("7", info.get("batteryPercentage"));
        assertEquals("false", info.get("isCharging"));
        assertEquals("01", info.get("C1")); // unknown tags keep their tag
        assertFalse(info.containsKey("DF69"));
        assertEquals(BBDeviceController.ErrorCode.DEVICE_BUSY, DeviceHandler.errorOf(2));
        assertEquals(BBDeviceController.ErrorCode.TIMEOUT, DeviceHandler.errorOf(4));
        assertEquals(BBDeviceController.ErrorCode.UNKNOWN, DeviceHandler.errorOf(9));
    }
}
