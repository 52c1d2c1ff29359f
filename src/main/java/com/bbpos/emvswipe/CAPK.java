package com.bbpos.emvswipe;

/**
 * A certification authority public key as the reader stores it, every field as hex text.
 */
public class CAPK {
    /**
     * Fields may stay null. Nothing here checks or converts them.
     */
    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String size;
    public String modulus;
    public String checksum;
}
