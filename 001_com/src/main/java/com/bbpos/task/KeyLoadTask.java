/*
 * Sends tag data to the device. With sessionOpen set it passes the shared tagTable to
 * swipeDevice.sendTagTable. Otherwise it decodes the hex entry tagList[tagIndex] and sends it as a
 * command-118 frame, posting DEVICE_BUSY on failure.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

import java.io.ByteArrayOutputStream;

final class KeyLoadTask implements Runnable {
	private EmvSwipeController2 host;
	
	KeyLoadTask(final EmvSwipeController2 controller) {
		host = controller;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			EmvSwipeController2.swipeDevice.sendTagTable(EmvSwipeController2.tagTable);
		} else {
			EmvSwipeController2.responseTracker.reset();
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// tagIndex is only read here, so the same entry is sent again until other code moves
			// the index.
			final byte[] payload = FrameCodec.hexToBytes(EmvSwipeController2.tagList[EmvSwipeController2.tagIndex]);
			stream.write(PacketBuilder.HEADER);
			// The sub-header bytes 33, 255, 0, 0 come before the length; ScriptChunkTask uses the
			// same layout with 27 in place of 33.
			stream.write(33);
			stream.write(255);
			stream.write(0);
			stream.write(0);
			// The payload length goes out as two big-endian bytes, so 300 bytes become 0x01, 0x2C.
			stream.write((payload.length >> 8) & 255);
			stream.write(payload.length & 255);
			stream.write(payload, 0, payload.length);

			if (!EmvSwipeController2.sendCommand(new Frame((byte) 118, stream.toByteArray()))) {
				host.postError(ErrorCode.DEVICE_BUSY);
			}
		}
	}
}
