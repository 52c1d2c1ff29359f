/*
 * Checks a table of APDU command entries and loads it into AudioRouting's shared static batch
 * state, or hands the table to emvSwipeController when one is set. run first checks that a comm
 * link exists and the connection is alive, and on audio links it waits for readiness. Each entry
 * must be a String array whose first three fields are a two-character tag, a 14-character id and
 * numeric data. Only tag "15" may carry extra numeric fields, which go to extraTags. Any bad entry
 * reports INPUT_INVALID and returns before the batch arrays are reset; otherwise the arrays are
 * filled in sorted key order and batchReady is set last.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class BatchExchangeTask implements Runnable {
	private final Hashtable apduCommands;

	BatchExchangeTask(AudioRouting routing, Hashtable apduCommands) {
		this.routing = routing;
		this.apduCommands = apduCommands;
	}

	@Override
	public final void run() {
		// A missing comm link is reported as COMM_LINK_UNINITIALIZED, but a dead connection only
		// triggers notifyReady and sends nothing.
		if (AudioRouting.commLink == null) {
			AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!AudioRouting.controller.isConnectionAlive()) {
			AudioRouting.controller.notifyReady();
			return;
		}

		// On audio links with no emvSwipeController, the task waits once in waitForReady. If the
		// link is still not ready after that, it returns without reporting an error.
		if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
			if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
				AudioRouting.commLink.waitForReady();

				if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
					return;
				}
			}
		}

		if (BBDeviceController.emvSwipeController != null) {
			BBDeviceController.emvSwipeController.viposBatchExchangeApdu(apduCommands);
		} else {
			if (apduCommands == null || apduCommands.size() == 0) {
				AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
				return;
			}

			List<String> tagList = new ArrayList<String>();
			List<String> idList = new ArrayList<String>();
			List<String> dataList = new ArrayList<String>();
			// Sorting makes entries get checked and stored in ascending key order. The keys must
			// be mutually comparable, and the cast in the keyOrder loop below needs them to be
			// Integer.
			Object[] keys = apduCommands.keySet().toArray();
			Arrays.sort(keys);

			for (int i = 0; i < keys.length; i++) {
				String[] entry;
				// A null value or an array with fewer than three fields falls to the else branch
				// at the end of this loop.
				if ((entry = (String[]) apduCommands.get(keys[i])) != null && entry.length >= 3) {
					// Only entries tagged "15" may carry more than three fields
					if (entry[0].equalsIgnoreCase("15") || entry.length == 3) {

					} else {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}

					for (int j = 0; j < entry.length; j++) {
						if (entry[j] == null || entry[j].length() == 0) {
							AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					if (entry[0].length() != 2) {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (entry[1].length() != 14) {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (!ByteUtil.isNumeric(entry[2])) {
						AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
						return;
					}

					// Index i of tags, ids and values always refers to the same entry; keys {2, 1}
					// put key 1's fields at index 0.
					tagList.add(entry[0]);
					idList.add(entry[1]);
					dataList.add(entry[2]);

					// Each tag "15" entry replaces extraTags with its fields after the third. For
					// example, ["15", id, "100", "7", "8"] yields ["7", "8"], and a non-numeric
					// extra field stops with INPUT_INVALID.
					if (entry[0].equalsIgnoreCase("15") ) {
						AudioRouting.extraTags = new String[entry.length - 3];
						for(int j = 0; j < AudioRouting.extraTags.length; j++) {
							if(ByteUtil.isNumeric(entry[j + 3])) {
								AudioRouting.extraTags[j] = entry[j + 3];
							} else {
								AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
								return;
							}
						}
					}
				} else {
					AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
					return;
				}
			}

			// The shared batch state is reset only once every entry has passed the checks.
			AudioRouting.resetBatchIndex(0);
			AudioRouting.resetTags(0);

			// Here dataList.size() equals keys.length, because every key either added one entry or
			// caused a return.
			AudioRouting.keyOrder = new int[dataList.size()];
			for (int i = 0; i < keys.length; i++) {
				AudioRouting.keyOrder[i] = (Integer) keys[i];
			}

			AudioRouting.tags = new String[tagList.size()];
			for (int i = 0; i < tagList.size(); i++) {
				AudioRouting.tags[i] = tagList.get(i);
			}
			
			AudioRouting.ids = new String[idList.size()];
			for (int i = 0; i < idList.size(); i++) {
				AudioRouting.ids[i] = idList.get(i);
			}

			AudioRouting.values = new String[dataList.size()];
			for (int i = 0; i < dataList.size(); i++) {
				AudioRouting.values[i] = dataList.get(i);
			}

			// batchReady is set last, after keyOrder, tags, ids, values and pendingTable are in
			// place.
			AudioRouting.pendingTable = new Hashtable();
			AudioRouting.refreshState();
			AudioRouting.batchReady = true;
		}
	}

	private AudioRouting routing;
}
