package com.bbpos.command;

/**
 * A certification authority public key as the reader stores it (hex strings), and the terminal
 * parameters that travel with a key set.
 */
public class CapkRecord {
    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String size;
    public String modulus;
    public String checksum;

    public String countryCode;
    public String terminalType;
    public String terminalCapabilities;
    public String additionalTerminalCapabilities;
    public String applicationVersionNumber;
    public String targetPercentage;
    public String maxTargetPercentage;
}
