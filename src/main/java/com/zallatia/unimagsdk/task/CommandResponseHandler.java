/*
 * Delivers a command's reply to the listener, shaped by command id. Command 104 has its reply
 * scanned for two status bytes, command 103 gets one reader restart on a first "06EE" reply, and
 * other replies pass through unchanged.
 */
package com.zallatia.unimagsdk.task;

import IDTech.MSR.uniMag.HexUtil;

class CommandResponseHandler implements Runnable {
	final CommandTask commandTask;
	private final byte[] responseData;

	CommandResponseHandler(CommandTask commandTask, byte[] responseData) {
		this.commandTask = commandTask;
		this.responseData = responseData;
	}

	public void run() {
		if (commandTask.commandId == 104) {

			if (responseData.length > 1) {
				byte r1 = 0x00;
				byte r2 = 0x00;
				boolean found = false;
				int i = 0;
				// Looks for 0x6F 0x02 and takes the next two bytes; for a 6-byte reply i runs from
				// 0 to 2, which keeps i + 3 in range.
				while ((i < responseData.length - 3) && (!found)) {
					if ((responseData[i] == (byte) 0x6F)
							&& (responseData[i + 1] == 0x02)) {
						r1 = responseData[i + 2];
						r2 = responseData[i + 3];
						found = true;
					}
					i++;
				}

				// If the pair is not found, or both bytes are zero, a single zero byte is
				// reported; otherwise 0x06 is put before the two bytes.
				if ((r1 == 0x00) && (r2 == 0x00)) {
					commandTask.listener.onCommandResult(commandTask.commandId, new byte[1]);
				} else {
					commandTask.listener.onCommandResult(commandTask.commandId,
							new byte[] { 0x06, r1, r2 });
				}
			} else {
				commandTask.listener.onCommandResult(commandTask.commandId, new byte[1]);
			}
		} else if (103 == commandTask.commandId) {
			// a first "06EE" reply restarts the reader once instead of being reported
			if ((CommandTask.retryCount == 0) && (responseData.length >= 2)
					&& HexUtil.toHex(responseData).equalsIgnoreCase("06EE")) {
				CommandTask.retryCount += 1;
				commandTask.reader.restart();
			} else {
				commandTask.listener.onCommandResult(commandTask.commandId, responseData);
			}

		} else {
			commandTask.listener.onCommandResult(commandTask.commandId, responseData);
		}
	}
}
