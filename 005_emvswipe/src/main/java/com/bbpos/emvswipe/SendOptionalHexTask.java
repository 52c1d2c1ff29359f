/*
 * Sends an optional hex value as command 18 once the driver is ready, or passes it unchanged, null
 * included, to the EMV handler in handler mode; DEVICE_BUSY is reported when the frame is not
 * accepted.
 */
package com.bbpos.emvswipe;

final class SendOptionalHexTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final String hex;
	
	SendOptionalHexTask(EmvSwipeDriver EmvSwipeDriver, String hex) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.hex = hex;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.sendOptionalHex(hex);
		} else {
			boolean sent;
			// a missing value is sent as a frame without data
			if (hex != null) {
				// A non-null value is decoded by HexUtil.hexToBytes into the frame data.
				sent = EmvSwipeDriver.sendFrame(new CommandFrame((byte) 18, HexUtil.hexToBytes(hex)));
			} else {
				sent = EmvSwipeDriver.sendFrame(new CommandFrame((byte) 18, null));
			}
			if (!sent) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
