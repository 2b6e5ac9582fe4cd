/*
 * Holds the word type codes and the call-buffer layout used by VMConnectionManager: a 16-entry
 * buffer whose start index sits at bits 8–11 of a METHOD_ENTER word, with the end counter from bit
 * 12 up.
 */
package com.oracle.vmagent.proxy;

public class VMConnectionProtocol {

    public static final int ADDRESS = 0;
    public static final int HEADER = 1;
    public static final int MODEL_DATA = 2;
    public static final int EXIT_BITMAP = 3;

    public static final int CALL_BUFFER_INDEX_BITS = 4;
    public static final int CALL_BUFFER_SIZE = 1 << CALL_BUFFER_INDEX_BITS;
    public static final int CALL_BUFFER_INDEX_MASK = (1 << CALL_BUFFER_INDEX_BITS) - 1;
    public static final int CALL_BUFFER_INDEX_SHIFT = 8;
    public static final int CALL_BUFFER_COUNTER_SHIFT = 8 + CALL_BUFFER_INDEX_BITS;

    /**
     * Decodes the three low bits: values with bit 1 clear (0, 1, 4, 5) are addresses, 2 and 6 are
     * exit bitmaps, 3 is a header and 7 is model data.
     */
    public static int getType(int word) {
        switch (word & 0x07) {
            case 0:
            case 1:
                return ADDRESS;
            case 2:
                return EXIT_BITMAP;
            case 3:
                return HEADER;
            case 4:
            case 5:
                return ADDRESS;
            case 6:
                return EXIT_BITMAP;
        }
        return MODEL_DATA;
    }
}
