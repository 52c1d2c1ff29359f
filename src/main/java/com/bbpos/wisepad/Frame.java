/*
 * Base for frames carrying a fixed code byte and a changeable value byte, where subclasses supply
 * the audio and Bluetooth encodings and a copy.
 */
package com.bbpos.wisepad;

abstract class Frame {
	protected static final byte[] tagBytes = {-59, -9, 42, 108};
	private byte code;
	private byte value;
	
	protected abstract byte[] toAudio();
	
	protected abstract byte[] toBluetooth();
	
	protected abstract Frame copy();
	
	protected Frame(byte code, byte value) {
		this.code = code;
		this.value = value;
	}
	
	protected final byte getCode() {
		return this.code;
	}
	
	protected final byte getValue() {
		return this.value;
	}
	
	protected final void setValue(byte value) {
		this.value = value;
	}

	/**
	 * Delegates to copy instead of Object.clone, so no Cloneable is needed.
	 */
	@Override
	protected Object clone() {
		return copy();
	}
}
