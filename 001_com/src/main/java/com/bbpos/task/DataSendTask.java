/*
 * Sends data to the device in one of two ways. With sessionOpen set, it converts the enum values
 * in params to the device's own types and calls swipeDevice.sendParams; when params is null, it
 * sends a table holding only the shared dataBuffer instead. Otherwise it frames one chunk of data
 * as a command-66 frame, using the same chunk count and block numbering as DataChunkTask.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.EncryptionMethod;
import com.bbpos.task.DeviceEvents.ErrorCode;
import com.bbpos.task.DeviceEvents.KeySource;
import com.bbpos.task.DeviceEvents.KeyUsage;
import com.bbpos.task.DeviceEvents.PaddingMethod;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class DataSendTask implements Runnable {
	private Hashtable params;
	private byte[] data;
	private int length;
	private EmvSwipeController2 host;
	
	DataSendTask(final EmvSwipeController2 controller, final Hashtable info, final byte[] payload, final int size) {
		host = controller;
		params = info;
		data = payload;
		length = size;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			if (params != null) {
				try {
					// Each key is replaced in place only when it is present, so the table passed
					// to the constructor is changed and absent keys stay absent.
					if (params.containsKey("encryptionMethod")) {
						params.put("encryptionMethod", TypeMapper.toAlgorithm((EncryptionMethod) params.get("encryptionMethod")));
					}
					if (params.containsKey("encryptionKeySource")) {
						params.put("encryptionKeySource", TypeMapper.toConfig((KeySource) params.get("encryptionKeySource")));
					}
					if (params.containsKey("encryptionPaddingMethod")) {
						params.put("encryptionPaddingMethod", TypeMapper.toPadding((PaddingMethod) params.get("encryptionPaddingMethod")));
					}
					if (params.containsKey("keyUsage")) {
						params.put("keyUsage", TypeMapper.toKeyType((KeyUsage) params.get("keyUsage")));
					}
					EmvSwipeController2.swipeDevice.sendParams(params);
				} catch (Exception e) {
					e.printStackTrace();
					host.postError(ErrorCode.INPUT_INVALID);
				}
			} else {
				Hashtable fallback = new Hashtable();
				fallback.put("data", EmvSwipeController2.dataBuffer);
				EmvSwipeController2.swipeDevice.sendParams(fallback);
			}
		} else {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(PacketBuilder.HEADER);
			// The chunk count is dataBuffer.length / 240, rounded up: 240 bytes give 1 and 241
			// bytes give 2.
			stream.write((int)Math.ceil(EmvSwipeController2.dataBuffer.length / 240.0));
			stream.write(++EmvSwipeController2.blockIndex);
			stream.write(data, 0, length);
			EmvSwipeController2.responseTracker.reset();

			if (!EmvSwipeController2.sendCommand(new Frame((byte) 66, stream.toByteArray()))) {
				host.postError(ErrorCode.DEVICE_BUSY);
			}
		}
	}
}
