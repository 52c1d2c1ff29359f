/*
 * Base type for packets that hold a command id and a sub-code; subclasses supply the byte encoding
 * and a copy of themselves.
 */
package com.bbpos.task;

abstract class Packet {
	private byte commandId;
	private byte subCode;
	
	protected abstract byte[] encode();
	protected abstract Packet copy();
	
	protected Packet(byte commandId, byte subCode) {
		this.commandId = commandId;
		this.subCode = subCode;
	}
	
	protected final byte getCommandId() {
		return commandId;
	}
	
	protected final byte getSubCode() {
		return subCode;
	}
	
	/**
	 * Only the sub-code can change after construction; the command id stays fixed.
	 */
	protected final void setSubCode(byte subCode) {
		this.subCode = subCode;
	}
	
	/**
	 * Returns the subclass copy instead of calling Object.clone, so no CloneNotSupportedException
	 * can arise.
	 */
	@Override
	protected Object clone() {
		return copy();
	}
	
	protected static final byte[] headerBytes = {0x7a,0x4f,(byte)0x81,(byte)0xe6,(byte)0xf9,0x49,(byte)0x88,0x4d};
	protected static final byte[] trailerBytes = {0x06,(byte)0xd8,(byte)0x89,(byte)0xbd};
}
