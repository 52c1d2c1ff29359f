/*
 * Starts a card check. With sessionOpen set, it copies each non-null argument into a Hashtable
 * under its own key and calls swipeDevice.startCheckCard. Otherwise it builds a command-122 frame
 * from only length, orderId and randomNumber, and posts DEVICE_BUSY when that frame is not sent.
 * Both paths first require host.ensureResponse() to return true.
 */
package com.bbpos.task;

import com.bbpos.app.Controller.CheckCardMode;
import com.bbpos.task.DeviceEvents.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class TransactionTask implements Runnable {
	private CheckCardMode checkMode;
	private String timeout;
	private String orderId;
	private String randomNumber;
	private String encPinKey;
	private String encDataKey;
	private String encMacKey;
	private String amount;
	private int length;
	private EmvSwipeController2 host;
	
	TransactionTask(final EmvSwipeController2 controller, final CheckCardMode mode, final String checkCardTimeout, final String orderID, final String randomNumber, final String encPinKey, final String encDataKey, final String encMacKey, final String amount, final int length) {
		host = controller;
		this.checkMode = mode;
		this.timeout = checkCardTimeout;
		this.orderId = orderID;
		this.randomNumber = randomNumber;
		this.encPinKey = encPinKey;
		this.encDataKey = encDataKey;
		this.encMacKey = encMacKey;
		this.amount = amount;
		this.length = length;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			// Null arguments are left out of the table rather than stored, because Hashtable
			// rejects null values with a NullPointerException.
			final Hashtable params = new Hashtable();
			if (checkMode != null) params.put("checkCardMode", checkMode);
			if (timeout != null) params.put("checkCardTimeout", timeout);
			if (orderId != null) params.put("orderID", orderId);
			if (randomNumber != null) params.put("randomNumber", randomNumber);
			if (encPinKey != null) params.put("encPinKey", encPinKey);
			if (encDataKey != null) params.put("encDataKey", encDataKey);
			if (encMacKey != null) params.put("encMacKey", encMacKey);
			if (amount != null) params.put("amount", amount);
			EmvSwipeController2.swipeDevice.startCheckCard(params);
		} else {
			EmvSwipeController2.responseTracker.reset();
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(PacketBuilder.HEADER);
			// length is written as two bytes, high then low, so 500 becomes 0x01, 0xF4.
			stream.write((byte) (length >> 8));
			stream.write((byte) length);

			// Each optional hex field is written as a one-byte length followed by its bytes, or as
			// a single 0 when it is null. For example, a 4-byte orderId adds 5 bytes to the frame.
			if (orderId != null) {
				final byte[] payload = FrameCodec.hexToBytes(orderId);
				stream.write(payload.length);
				stream.write(payload, 0, payload.length);
			} else {
				stream.write(0);
			}

			if (randomNumber != null) {
				final byte[] random = FrameCodec.hexToBytes(randomNumber);
				stream.write(random.length);
				stream.write(random, 0, random.length);
			} else {
				stream.write(0);
			}

			if (!EmvSwipeController2.sendCommand(new Frame((byte) 122, stream.toByteArray()))) {
				host.postError(ErrorCode.DEVICE_BUSY);
			}
		}
	}
}
