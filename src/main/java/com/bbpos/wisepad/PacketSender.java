/*
 * Sends one block of the shared dataToEncrypt transfer to the controller as command 0x42,
 * reporting DEVICE_BUSY if sendRequest returns false. Each run reads and advances the static
 * encryptBlockIndex, so runs must go in block order.
 */
package com.bbpos.wisepad;

import java.io.ByteArrayOutputStream;

final class PacketSender implements Runnable {

	private WisePadController controller;

	private final byte[] data;

	private final int length;

	private final int blockSize;

	PacketSender(WisePadController controller, int blockSize, byte[] data, int length) {
		this.controller = controller;
		this.blockSize = blockSize;
		this.data = data;
		this.length = length;
	}

	public final void run() {
		// send the next block: prefix, block count, block index, block data
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byteArrayOutputStream.write(WisePadController.commandPrefix);
		// The count is ceil(dataToEncrypt.length / blockSize); for example 100 bytes with
		// blockSize 32 gives 4, and write(int) keeps only the low byte.
		byteArrayOutputStream.write((int) Math.ceil((double) WisePadController.dataToEncrypt.length
				/ blockSize));
		// The index is incremented before it is written, so a run starting from index 0 sends
		// block 1.
		byteArrayOutputStream.write(++WisePadController.encryptBlockIndex);
		byteArrayOutputStream.write(data, 0, length);
		boolean sent = controller.sendRequest(new CommandPacket((byte) 0x42,
				byteArrayOutputStream.toByteArray()));
		if (!sent) {
			controller.notifyError(WisePadController.Error.DEVICE_BUSY);
		}
	}
}
