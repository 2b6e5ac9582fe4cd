package com.oracle.meep.security.restricted;

import java.util.Arrays;

/**
 * One DER element (tag, length, value) of a byte array, with its children parsed when the element
 * is constructed.
 */
public class TLV {
    /** Tag byte, e.g. 0x30 for SEQUENCE. */
    public int type;

    /** Length of the value in bytes. */
    public int length;

    /** Offset of the value in the whole array. */
    public int valueOffset;

    /** First element inside a constructed element, or null. */
    public TLV child;

    /** Following element at the same level, or null. */
    public TLV next;

    /**
     * Parses the element starting at <code>offset</code> and, if constructed, its children.
     */
    public TLV(byte[] data, int offset) {
        type = data[offset++] & 0xff;
        length = data[offset++] & 0xff;
        // Short form: 0x05 gives a length of 5. Long form: 0x82 0x01 0x2C gives n = 2 and a length
        // of 0x012C = 300.
        if (length > 0x80) {
            // Long form: the low bits give the number of length bytes that follow.
            int n = length - 0x80;
            length = 0;
            while (n-- > 0) {
                length = (length << 8) | (data[offset++] & 0xff);
            }
        }
        // Points just past the tag and length bytes.
        valueOffset = offset;
        // Bit 0x20 of the tag marks a constructed element, whose value is a sequence of elements.
        if ((type & 0x20) != 0) {
            TLV last = null;
            // Each child starts where the previous child's value ends, and parsing continues until
            // the parent's value is used up. Children are parsed recursively, depth first.
            for (int pos = valueOffset; pos < valueOffset + length; pos = last.valueOffset + last.length) {
                TLV t = new TLV(data, pos);
                if (last == null) {
                    child = t;
                } else {
                    last.next = t;
                }
                last = t;
            }
        }
    }

    /**
     * Returns the bytes as upper-case hex, at most <code>max</code> bytes of them
     * (all if <code>max</code> is negative).
     */
    public static String hexEncode(byte[] data, int off, int len, int max) {
        StringBuilder sb = new StringBuilder();
        // A max of 0 gives an empty string. For example, bytes 0x0A 0xFF give "0AFF".
        for (int i = 0; i < len && (max < 0 || i < max); i++) {
            sb.append(String.format("%02X", data[off + i] & 0xff));
        }
        return sb.toString();
    }

    /** Returns true if both ranges hold the same bytes. */
    public static boolean byteMatch(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        // Ranges of different lengths never match. A range outside its array throws
        // ArrayIndexOutOfBoundsException.
        return Arrays.equals(a, aOff, aOff + aLen, b, bOff, bOff + bLen);
    }
}
