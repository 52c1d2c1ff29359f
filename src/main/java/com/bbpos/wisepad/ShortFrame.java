/*
 * Frame whose code and value bytes are encoded by HexUtil, with one routine for audio and one for
 * Bluetooth; copy builds a new frame holding the same two bytes.
 */
package com.bbpos.wisepad;

final class ShortFrame extends Frame {
	protected static final byte[] tagBytes = {39, 103, 37, 59};
	
	protected ShortFrame(byte code, byte value) {
		super(code, value);
	}

	protected final byte[] toAudio() {
		return HexUtil.modulateShortFrame(this.getCode(), this.getValue());
	}
	
	protected final byte[] toBluetooth() {
		return HexUtil.wrapShortFrame(this.getCode(), this.getValue());
	}
	
	protected final Frame copy() {
		return new ShortFrame(this.getCode(), this.getValue());
	}
}
