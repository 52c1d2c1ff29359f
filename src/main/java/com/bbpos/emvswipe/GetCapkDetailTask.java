/*
 * Requests details for one CAPK location. It checks that the location is hex and passes
 * hasValidCapkFields, wraps it as a TLV with tag DF824A, and sends it behind the frame prefix as
 * command 0x64. In USB mode the location goes to emvController.sendCapkLocation instead.
 * requestFirmwareVersion must succeed first, and a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class GetCapkDetailTask implements Runnable {
  private EmvSwipeDriver controller;
  private final String capkLocation;

  GetCapkDetailTask(EmvSwipeDriver controller, String capkLocation) {
    this.controller = controller;
    this.capkLocation = capkLocation;
  }

  @Override
  public final void run() {
    if (!this.controller.requestFirmwareVersion()) {
      return;
    } else if (EmvSwipeDriver.usbMode) {
      EmvSwipeDriver.emvController.sendCapkLocation(this.capkLocation);
      return;
    } else {
      if (!EmvSwipeConverter.isHex(this.capkLocation)) {
        // A non-hex location is reported straight to the listener, not through notifyError, with
        // an empty message.
        EmvSwipeDriver.listener.onError(Error.INPUT_INVALID, "");
        return;
      }
      // A one-entry table under "location" lets the same hasValidCapkFields check used for other
      // CAPK input apply here.
      Hashtable<String, String> hashtable = new Hashtable<String, String>();
      hashtable.put("location", this.capkLocation);
      if (!EmvSwipeConverter.hasValidCapkFields(hashtable)) {
        this.controller.notifyError(Error.INPUT_INVALID, "Invalid CAPK location");
        return;
      } else {
        String tlv = this.capkLocation;
        // Pads to whole bytes: "ABC" becomes "0ABC", 2 bytes.
        if (tlv.length() % 2 != 0) {
          tlv = "0" + tlv;
        }
        tlv = "DF824A" + LengthEncoder.encode(tlv.length() / 2) + tlv;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(Constants.FRAME_PREFIX);
        byte[] data = HexUtil.hexToBytes(tlv);
        // Writes tlv.length()/2 bytes, so the tag and length digits must give an even total too.
        stream.write(data, 0, tlv.length() / 2);
        // The response handler is reset before sending, ahead of the reply to 0x64.
        EmvSwipeDriver.responseHandler.reset();
        if (!this.controller.sendCommand(new DeviceCommand((byte) 0x64, stream.toByteArray()))) {
          this.controller.notifyError(Error.DEVICE_BUSY, "");
          return;
        }
        return;
      }
    }
  }
}
