/*
 * Builds a TLV request from the "rid" and "index" parameters and sends it to the device as command
 * 0x66, behind the frame prefix byte. In USB mode the whole parameter table goes to
 * emvController.startPinTable instead. requestFirmwareVersion must succeed first. Missing or
 * rejected input and a failed send are reported through notifyError. The reply to the command is
 * not handled here.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class FindCapkLocationTask implements Runnable {
  private EmvSwipeDriver controller;
  /**
   * Raw Hashtable read for String values under "rid" and "index"; other value types throw
   * ClassCastException at the casts in run.
   */
  private final Hashtable params;

  FindCapkLocationTask(EmvSwipeDriver controller, Hashtable params) {
    this.controller = controller;
    this.params = params;
  }

  @Override
  public final void run() {
    // Returns early when requestFirmwareVersion fails, without raising an error here.
    if (!this.controller.requestFirmwareVersion()) {
      return;
    } else if (EmvSwipeDriver.usbMode) {
      EmvSwipeDriver.emvController.startPinTable(this.params);
      return;
    } else {
      String rid = (String) this.params.get("rid");
      String index = (String) this.params.get("index");

      // Both keys are required; hasValidCapkFields then decides whether their content is
      // acceptable.
      if (rid == null || index == null) {
        this.controller.notifyError(Error.INPUT_INVALID, "");
        return;
      } else if (!EmvSwipeConverter.hasValidCapkFields(params)) {
        this.controller.notifyError(Error.INPUT_INVALID, "Invalid input");
        return;
      }

      // Odd-length hex gets a leading 0 so it splits into whole bytes: index "5" becomes "05",
      // which is 1 byte long.
      if (index.length() % 2 != 0) {
        index = "0" + index;
      }
      index = "" + "9F22" + LengthEncoder.encode(index.length() / 2) + index;

      if (rid.length() % 2 != 0) {
        rid = "0" + rid;
      }
      // The TLV puts index (tag 9F22) first, then rid (tag DF824B), each with its byte length
      // encoded by LengthEncoder.
      String tlv = index + "DF824B" + LengthEncoder.encode(rid.length() / 2) + rid;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(Constants.FRAME_PREFIX);
      byte[] data = HexUtil.hexToBytes(tlv);
      stream.write(data, 0, tlv.length() / 2);
      // The shared response handler is reset before the command is sent, so this happens ahead of
      // any reply.
      EmvSwipeDriver.responseHandler.reset();
      if (!this.controller.sendCommand(new DeviceCommand((byte) 0x66, stream.toByteArray()))) {
        this.controller.notifyError(Error.DEVICE_BUSY, "");
        return;
      }
    }
  }
}
