/*
 * Sends a hex string to the device. With sessionOpen set it goes through swipeDevice.sendData;
 * otherwise it is decoded and sent as a command-118 frame with the header, the bytes 27, 255, 0,
 * 0, a big-endian two-byte length and the decoded bytes.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

import java.io.ByteArrayOutputStream;

final class ScriptSendTask implements Runnable {
	private String data;
	private EmvSwipeController2 host;
	
	ScriptSendTask(final EmvSwipeController2 controller, final String text) {
		host = controller;
		data = text;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			EmvSwipeController2.swipeDevice.sendData(data);
			return;
		}
		EmvSwipeController2.responseTracker.reset();
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final byte[] payload = FrameCodec.hexToBytes(data);
		stream.write(PacketBuilder.HEADER);
		stream.write(27);
		stream.write(255);
		stream.write(0);
		stream.write(0);
		stream.write((payload.length >> 8) & 255);
		stream.write(payload.length & 255);
		stream.write(payload, 0, payload.length);

		if (!EmvSwipeController2.sendCommand(new Frame((byte) 118, stream.toByteArray()))) {
			host.postError(ErrorCode.DEVICE_BUSY);
		} else {
			// extraTags is dropped only after the frame is sent; the session branch and a failed
			// send both leave it as it is.
			EmvSwipeController2.extraTags = null;
		}
	}
}
