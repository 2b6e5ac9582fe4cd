package com.oracle.vmagent.util;

/**
 * Provide unsigned extension to signed values.
 **/
public class Unsigned {

    // mask of the low 32 bits
    public static final long FF32 = 0xffff_ffffL;

    // extend int value to long keeping the bit pattern
    public static final long ADDR (int addr) {
        // Masking after widening removes sign extension, so -1 becomes 4294967295 rather than -1L.
        return ((long)addr) & FF32;
    }

    public static final String OxO8 (int ioa) {
        return String.format("0x%08x", ioa);
    }

}
