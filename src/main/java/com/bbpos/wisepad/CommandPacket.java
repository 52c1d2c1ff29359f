package com.bbpos.wisepad;

/**
 * A long frame of the legacy protocol, both ways: the host's commands and the device's messages.
 * On the wire it is [command][flags][length high][length low][data][CRC-8 of all before it].
 * The code byte of Frame is the command and its value byte the flags.
 */
final class CommandPacket extends Frame {
	/**
	 * Never null; a null argument becomes an empty array, so the frame still has a two-byte length
	 * of 0 and is 5 bytes long.
	 */
	private final byte[] data;

	CommandPacket(byte command, byte[] data) {
		this(command, (byte) 0, data);
	}

	CommandPacket(byte command, byte flags, byte[] data) {
		super(command, flags);
		this.data = data == null ? new byte[0] : data;
	}

	byte getCommand() {
		return getCode();
	}

	/**
	 * Returns the held array itself, so changes to it show in every later toAudio or toBluetooth.
	 */
	byte[] getData() {
		return data;
	}

	int getLength() {
		return data.length;
	}

	/** The frame as audio samples for the headset link. */
	protected final byte[] toAudio() {
		return HexUtil.modulate(HexUtil.frame(getCode(), getValue(), data));
	}

	/** The frame as bytes for the Bluetooth link. */
	protected final byte[] toBluetooth() {
		return HexUtil.wrap(HexUtil.frame(getCode(), getValue(), data));
	}

	protected final Frame copy() {
		// The data is cloned so that the copy and this packet share no array.
		return new CommandPacket(getCode(), getValue(), data.clone());
	}
}
