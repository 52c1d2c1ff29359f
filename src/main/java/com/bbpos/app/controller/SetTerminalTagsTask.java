/*
 * Validates a table of terminal tag entries, stores them in the handler's shared tag arrays and
 * asks the handler to apply them. Keys are sorted, and each entry must hold a two-character type,
 * a 14-character id and a hex value; type 15 entries may carry further hex values, which become
 * extraTags. Only after every entry passes are the old lists and values reset, the parallel arrays
 * rebuilt in key order, and applyTags called. With an audio helper, the table goes to
 * viposBatchExchangeApdu without these checks.
 */
package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;
import static com.bbpos.app.controller.DeviceHandler.channel;
import static com.bbpos.app.controller.DeviceHandler.controller;
import static com.bbpos.app.controller.DeviceHandler.extraTags;
import static com.bbpos.app.controller.DeviceHandler.resetTagLists;
import static com.bbpos.app.controller.DeviceHandler.resetTagValues;
import static com.bbpos.app.controller.DeviceHandler.tagIds;
import static com.bbpos.app.controller.DeviceHandler.tagKeys;
import static com.bbpos.app.controller.DeviceHandler.tagTable;
import static com.bbpos.app.controller.DeviceHandler.tagTypes;
import static com.bbpos.app.controller.DeviceHandler.tagValues;
import static com.bbpos.app.controller.DeviceHandler.tagsSet;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class SetTerminalTagsTask implements Runnable {
	private DeviceHandler device;
	private final Hashtable<Integer, String[]> tags;
	SetTerminalTagsTask(DeviceHandler device, Hashtable<Integer, String[]> tags) {
		this.device = device;
		this.tags = tags;
	}

	@Override
	public final void run() {
		if (channel == null) {
			controller.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!controller.isConnectionReady()) {
			controller.onNoAudioDeviceDetected();
			return;
		}
		if (channel.getType() == DeviceMode.AUDIO && !channel.ready && audioHelper == null) {
			channel.handshake();
			if (!channel.ready && audioHelper == null) {
				return;
			}
		}

		if (audioHelper != null) {
			audioHelper.viposBatchExchangeApdu(tags);
			return;
		}

		if (tags == null || tags.size() == 0) {
			controller.notifyError(ErrorCode.INPUT_INVALID);
			return;
		}
		
		List<String> typeList = new ArrayList<String>();
		List<String> idList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		// Sorting the Integer keys fixes the order of the parallel arrays, so index i in each one
		// refers to the same key.
		Object[] o = tags.keySet().toArray();
		Arrays.sort(o);
		for (int i = 0; i < o.length; i++) {
			String[] value = tags.get(o[i]);
			if (value == null || value.length < 3) {
				controller.notifyError(ErrorCode.INPUT_INVALID);
				return;
			}
			
			// entries of type "15" may carry extra values after the first three
			if ("15".equalsIgnoreCase(value[0]) || value.length == 3) {
				// Every element, extras included, must be non-null and non-empty; e.g. {"15", id,
				// value, ""} fails here.
				for (int j = 0; j < value.length; j++) {
					if (value[j] == null || value[j].length() == 0) {
						controller.notifyError(ErrorCode.INPUT_INVALID);
						return;
					}
				}
				
				if (value[0].length() != 2) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				if (value[1].length() != 14) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				if (!HexUtil.isHexString(value[2])) {
					controller.notifyError(ErrorCode.INPUT_INVALID);
					return;
				}
				typeList.add(value[0]);
				idList.add(value[1]);
				valueList.add(value[2]);
				
				if (value[0].equalsIgnoreCase("15")) {
					// Each type 15 entry replaces extraTags, so with several such entries only the
					// last one's extras remain; a type 15 entry with exactly three values gives an
					// empty array.
					extraTags = new String[value.length - 3];
					for (int j = 0; j < extraTags.length; j++) {
						if (!HexUtil.isHexString(value[j + 3])) {
							controller.notifyError(ErrorCode.INPUT_INVALID);
							return;
						}
						extraTags[j] = value[j + 3];
					}
				}
			} else {
				controller.notifyError(ErrorCode.INPUT_INVALID);
				return;
			}
		}
		
		// The tag arrays are reset only after the whole table has passed validation.
		resetTagLists(0);
		resetTagValues(0);
		// Sized from valueList, which gains one element per key, so it matches o.length.
		tagKeys = new int[valueList.size()];
		for (int i = 0; i < o.length; i++) {
			tagKeys[i] = (Integer) o[i];
		}
		tagTypes = new String[typeList.size()];
		for (int i = 0; i < typeList.size(); i++) {
			tagTypes[i] = typeList.get(i);
		}
		tagIds = new String[idList.size()];
		for (int i = 0; i < idList.size(); i++) {
			tagIds[i] = idList.get(i);
		}
		tagValues = new String[valueList.size()];
		for (int i = 0; i < valueList.size(); i++) {
			tagValues[i] = valueList.get(i);
		}
		// A fresh empty table is in place before applyTags runs, and tagsSet becomes true only
		// after applyTags returns.
		tagTable = new Hashtable<>();
		device.applyTags();
		tagsSet = true;
	}
}
