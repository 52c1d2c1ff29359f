/*
 * Sends one chunk of the shared data buffer as a command-104 frame, and posts CMD_NOT_AVAILABLE
 * while sessionOpen is set.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

import java.io.ByteArrayOutputStream;

final class DataChunkTask implements Runnable {
	private byte[] data;
	private int length;
	private EmvSwipeController2 host;
	
	DataChunkTask(final EmvSwipeController2 controller, final byte[] payload, final int size) {
		host = controller;
		data = payload;
		length = size;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			host.postError(ErrorCode.CMD_NOT_AVAILABLE);
		} else {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(PacketBuilder.HEADER);
			// The total chunk count is the buffer length divided by 240 and rounded up, so a
			// 500-byte buffer gives ceil(2.08) = 3. write(int) keeps only the low byte.
			stream.write((int) Math.ceil(EmvSwipeController2.getDataBuffer().length / 240.0D));
			// blockIndex is raised before it is written, so a chunk sent when the index was 0 goes
			// out numbered 1.
			stream.write(++EmvSwipeController2.blockIndex);
			stream.write(data, 0, length);
			EmvSwipeController2.responseTracker.reset();

			if (!EmvSwipeController2.sendCommand(new Frame((byte) 104, stream.toByteArray()))) {
				host.postError(ErrorCode.DEVICE_BUSY);
			}
		}
	}
}
