/*
 * Stand-in for IDTech.MSR.uniMag.HexUtil (vendor library that no registry serves): bytes as hex text.
 */
package IDTech.MSR.uniMag;

import com.zallatia.acom.Tones;

public class HexUtil {
	/** Upper-case hex, two digits a byte: {0x06, 0xEE} gives "06EE". */
	public static String toHex(byte[] data) {
		return Tones.toHexString(data);
	}
}
