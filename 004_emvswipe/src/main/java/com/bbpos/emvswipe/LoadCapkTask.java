/*
 * Checks a CAPK record and turns it into one TLV-encoded byte string for the reader. In device
 * mode, the format is checked first and then the computed checksum; either failure reports
 * INPUT_INVALID and stops. The encoded bytes go into DeviceController's static fields, and
 * loadNextCapk, which takes no arguments, carries the load on from there.
 */
package com.bbpos.emvswipe;

final class LoadCapkTask implements Runnable {

  private final CAPK capk;
  private DeviceController controller;

  LoadCapkTask(DeviceController controller, CAPK capk) {
    this.controller = controller;
    this.capk = capk;
  }

  public final void run() {
    if (!controller.isConnected()) {
      return;
    }
    if (DeviceController.externalMode) {
      // The external path passes the result of isValidCapk to loadCapk and skips the format and
      // checksum checks below.
      DeviceController.externalDevice.loadCapk(InputValidator.isValidCapk(capk));
    } else {
      if (!InputValidator.hasValidFormat(capk)) {
        controller.reportError(EmvSwipeController.Error.INPUT_INVALID,
            "Invalid input. CAPK format error");
        return;
      }

      // capkDataHex briefly holds the computed checksum, and is cleared once it matches.
      String capkDataHex = InputValidator.calculateChecksum(capk);
      // The comparison ignores case, so "ab12" matches a stored "AB12".
      if (!capkDataHex.equalsIgnoreCase(capk.checksum)) {
        controller.reportError(EmvSwipeController.Error.INPUT_INVALID,
            "Invalid input. CAPK checksum error");
        return;
      }
      // Encode each CAPK field as a TLV entry, padding odd-length hex values
      capkDataHex = "";
      String capkLocation = capk.location;
      if (capkLocation.length() % 2 != 0)
        capkLocation = "0" + capkLocation;
      // Each entry is tag, then the length of the padded value in bytes, then the value. For
      // example, location "1" becomes "01", a length of 1 byte.
      capkDataHex = capkDataHex + "DF824A" + TlvLengthEncoder.encodeLength(capkLocation.length() / 2)
          + capkLocation;

      String capkRid = capk.rid;
      if (capkRid.length() % 2 != 0)
        capkRid = "0" + capkRid;
      capkDataHex = capkDataHex + "DF824B" + TlvLengthEncoder.encodeLength(capkRid.length() / 2)
          + capkRid;

      String capkIndex = capk.index;
      if (capkIndex.length() % 2 != 0)
        capkIndex = "0" + capkIndex;
      capkDataHex = capkDataHex + "9F22" + TlvLengthEncoder.encodeLength(capkIndex.length() / 2)
          + capkIndex;

      String capkExponent = capk.exponent;
      if (capkExponent.length() % 2 != 0)
        capkExponent = "0" + capkExponent;
      capkDataHex = capkDataHex + "DF824D"
          + TlvLengthEncoder.encodeLength(capkExponent.length() / 2) + capkExponent;

      String capkSize = capk.size;
      if (capkSize.length() % 2 != 0)
        capkSize = "0" + capkSize;
      capkDataHex = capkDataHex + "DF8250" + TlvLengthEncoder.encodeLength(capkSize.length() / 2)
          + capkSize;

      String capkModulus = capk.modulus;
      if (capkModulus.length() % 2 != 0)
        capkModulus = "0" + capkModulus;
      capkDataHex = capkDataHex + "DF824E"
          + TlvLengthEncoder.encodeLength(capkModulus.length() / 2) + capkModulus;

      // The stored checksum is appended as the last TLV entry, after the modulus, so the device
      // receives the same value that was just checked.
      String capkChecksum = capk.checksum;
      if (capkChecksum.length() % 2 != 0)
        capkChecksum = "0" + capkChecksum;
      capkDataHex = capkDataHex + "DF824F"
          + TlvLengthEncoder.encodeLength(capkChecksum.length() / 2) + capkChecksum;

      // Both statics are set before loadNextCapk runs; the offset is reset to 0 so that a previous
      // load's position does not carry over.
      DeviceController.capkBytes = HexUtil.hexToBytes(capkDataHex);
      DeviceController.capkOffset = 0;
      controller.loadNextCapk();
    }
  }
}
