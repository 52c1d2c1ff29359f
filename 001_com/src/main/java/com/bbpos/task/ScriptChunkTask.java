/*
 * Sends the next entry of extraTags as a command-118 frame. It decodes the entry's hex text and
 * prefixes the header, the bytes 27, 255, 0, 0 and a two-byte length, as ScriptSendTask does.
 * DEVICE_BUSY is posted on failure.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

import java.io.ByteArrayOutputStream;

final class ScriptChunkTask implements Runnable {
	private EmvSwipeController2 host;
	
	ScriptChunkTask(final EmvSwipeController2 controller) {
		host = controller;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		EmvSwipeController2.responseTracker.reset();
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final byte[] payload = FrameCodec.hexToBytes(EmvSwipeController2.extraTags[EmvSwipeController2.extraIndex]);
		// extraIndex advances before the send, so after a failed send the next run reads the
		// following entry rather than retrying.
		++EmvSwipeController2.extraIndex;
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
		}
	}
}
