/*
 * Static helpers that define type codes and move values in and out of a ByteBuffer for the object
 * serializer. A serialized type is one short that packs a built-in flag, an array dimension and a
 * type id; MAKE_SERIALIZABLE_TYPE builds it and the three getters split it. Strings are an int
 * length plus UTF-16 chars, with -1 for null, and arrays are an int count plus elements. String
 * and array readers take an explicit position and check lengths against the bytes left before
 * allocating, while writers append at the current position.
 */
package com.oracle.host.serializer;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * Static functions for serialization and deserialization.
 */
class SerializationUtil {
    /*
     * Member constants.
     */
    static final short SERIALIZABLE_TYPE_BYTE = 0x0;
    /**
     * Each id doubles as an index into BUILT_IN_ARRAY_SNI_TYPES, so the table order must follow
     * these values; SHORT (1) selects SNI_SHORT_ARRAY.
     */
    static final short SERIALIZABLE_TYPE_SHORT = 0x1;
    static final short SERIALIZABLE_TYPE_INT = 0x2;
    static final short SERIALIZABLE_TYPE_LONG = 0x3;
    static final short SERIALIZABLE_TYPE_FLOAT = 0x4;
    static final short SERIALIZABLE_TYPE_DOUBLE = 0x5;
    static final short SERIALIZABLE_TYPE_BOOLEAN = 0x6;
    static final short SERIALIZABLE_TYPE_CHAR = 0x7;
    static final short SERIALIZABLE_TYPE_STRING = 0x8;

    /**
     * SNI array type codes.
     */
    static final int SNI_STRING_ARRAY = 0x2;
    static final int SNI_BOOLEAN_ARRAY = 0x4;
    static final int SNI_CHAR_ARRAY = 0x5;
    static final int SNI_FLOAT_ARRAY = 0x6;
    static final int SNI_DOUBLE_ARRAY = 0x7;
    static final int SNI_BYTE_ARRAY = 0x8;
    static final int SNI_SHORT_ARRAY = 0x9;
    static final int SNI_INT_ARRAY = 0xa;
    static final int SNI_LONG_ARRAY = 0xb;
    /**
     * convertSNIArrayType has no case for this code, so passing it throws.
     */
    static final int SNI_OBJECT_ARRAY = 0x1;

    /**
     * Maps built-in serializable type ids to SNI array types.
     */

    static int[] BUILT_IN_ARRAY_SNI_TYPES = {SNI_BYTE_ARRAY, SNI_SHORT_ARRAY,
            SNI_INT_ARRAY, SNI_LONG_ARRAY, SNI_FLOAT_ARRAY, SNI_DOUBLE_ARRAY,
            SNI_BOOLEAN_ARRAY, SNI_CHAR_ARRAY, SNI_STRING_ARRAY};

    /**
     * Maps an SNI array code to its component class; for example, BUILT_IN_ARRAY_SNI_TYPES[8] is
     * SNI_STRING_ARRAY (2), which gives String.class.
     */
    static Class convertSNIArrayType(final int type) {
        switch (type) {
            case SNI_STRING_ARRAY:
                return String.class;
            case SNI_CHAR_ARRAY:
                return char.class;
            case SNI_BOOLEAN_ARRAY:
                return boolean.class;
            case SNI_BYTE_ARRAY:
                return byte.class;
            case SNI_SHORT_ARRAY:
                return short.class;
            case SNI_INT_ARRAY:
                return int.class;
            case SNI_LONG_ARRAY:
                return long.class;
            case SNI_FLOAT_ARRAY:
                return float.class;
            case SNI_DOUBLE_ARRAY:
                return double.class;
            default:
                throw new IllegalArgumentException();
        }
    }

    /*
     * Composite field operations. 15 - [1 bit] is built in (primitive) |
     * 12 - 14 [3 bits] array dimension | 0 - 11 [12 bits] type id
     */
    static boolean IS_BUILT_IN(final short type) {
        // The short is sign-extended to int, but the mask keeps only bit 15; 0x9008 gives 0x8000,
        // which is greater than 0.
        return (type & (1 << 15)) > 0;
    }

    static int GET_TYPE_ID(final short type) {
        // Masks the low 12 bits (0xFFF), so ids range from 0 to 4095.
        return type & ((1 << 12) - 1);
    }

    static int GET_ARRAY_DIM(final short type) {
        // The mask of 7 drops any sign-extended bits after the shift; 0x9008 gives dimension 1.
        return (type >> 12) & ((1 << 3) - 1);
    }

    static short MAKE_SERIALIZABLE_TYPE(final int builtIn, final int arrayDim,
                                                final int typeId) {
        // Arguments are ORed without masking, so typeId must fit in 12 bits and arrayDim in 3; (1,
        // 1, 8) gives 0x9008.
        return (short) ((builtIn << 15) | (arrayDim << 12) | typeId);
    }

    /*
     * Readers.
     */
    static Object readPrimitive(final ByteBuffer buffer, final Class type) {
        // Reads at the current position and advances it, returning the boxed value.
        if (type.equals(byte.class)) {
            return buffer.get();
        } else if (type.equals(short.class)) {
            return buffer.getShort();
        } else if (type.equals(int.class)) {
            return buffer.getInt();
        } else if (type.equals(long.class)) {
            return buffer.getLong();
        } else if (type.equals(float.class)) {
            return buffer.getFloat();
        } else if (type.equals(double.class)) {
            return buffer.getDouble();
        } else if (type.equals(boolean.class)) {
            // Bytes are signed, so only 1 to 127 read as true; 0x80 to 0xFF read as false.
            return buffer.get() > 0;
        } else if (type.equals(char.class)) {
            return buffer.getChar();
        } else {
            throw new IllegalArgumentException("Non primitive type:" + type);
        }
    }

    static Object readPrimitiveArray(final ByteBuffer buffer, int position,
                                            final Class componentType, final int length) {
        // Readers set their own position; a position past the limit makes ByteBuffer throw.
        buffer.position(position);
        // Dividing the remaining bytes, rather than multiplying by length, avoids int overflow; 10
        // bytes left allow at most 2 ints.
        if (length < 0 || length > buffer.remaining() / sizeof(componentType)) {
            throw new IllegalArgumentException("Invalid array length: " + length);
        }
        final Object array = Array.newInstance(componentType, length);
        for (int i = 0; i < length; i++) {
            Array.set(array, i, readPrimitive(buffer, componentType));
        }

        return array;
    }

    static String readString(final ByteBuffer buffer, final int position,
                                    final int length) {
        String result;
        // -1 is the null marker written by writeString; the buffer is not moved.
        if (length == -1) {
            result = null;
        } else {
            buffer.position(position);
            // Each char takes 2 bytes, so 7 remaining bytes allow a length of at most 3.
            if (length < 0 || length > buffer.remaining() / sizeof(char.class)) {
                throw new IllegalArgumentException("Invalid string length: " + length);
            }
            final char[] chr = new char[length];
            for (int i = 0; i < length; i++) {
                chr[i] = buffer.getChar();
            }
            result = new String(chr);
        }
        return result;
    }

    static String[] readStringArray(final ByteBuffer buffer, int position,
                                           final int length) {
        String[] result;
        if (length == -1) {
            result = null;
        } else {
            // Each element needs at least its 4-byte length prefix; with limit 100 and position
            // 20, at most 20 strings fit.
            if (length < 0 || position < 0 || position > buffer.limit()
                    || length > (buffer.limit() - position) / sizeof(int.class)) {
                throw new IllegalArgumentException("Invalid array length: " + length);
            }
            result = new String[length];
            for (int i = 0; i < length; i++) {
                // The position is reset explicitly before each element's length prefix is read.
                final int len = ((ByteBuffer) buffer.position(position)).getInt();
                position += sizeof(int.class);
                result[i] = readString(buffer, position, len);
                if (len != -1) {
                    // A null element has only its prefix, so nothing more is skipped; "ab" adds 4
                    // bytes after its prefix.
                    position += len * 2;
                }
            }
        }
        return result;
    }

    /*
     * Writers.
     */
    static void writePrimitive(final ByteBuffer buffer, final Object object) {
        // A null object throws NullPointerException; any class not listed writes no bytes.
        final Class type = object.getClass();

        if (type.equals(Integer.class)) {
            buffer.putInt(((Integer) object).intValue());
        } else if (type.equals(Byte.class)) {
            buffer.put(((Byte) object).byteValue());
        } else if (type.equals(Long.class)) {
            buffer.putLong(((Long) object).longValue());
        } else if (type.equals(Character.class)) {
            buffer.putChar(((Character) object).charValue());
        } else if (type.equals(Short.class)) {
            buffer.putShort(((Short) object).shortValue());
        } else if (type.equals(Float.class)) {
            buffer.putFloat(((Float) object).floatValue());
        } else if (type.equals(Double.class)) {
            buffer.putDouble(((Double) object).doubleValue());
        } else if (type.equals(Boolean.class)) {
            // Stored as the single byte 1 or 0, which readPrimitive reads back as true or false.
            buffer.put((byte) (((Boolean) object).booleanValue() ? 1 : 0));
        }
    }

    static void writePrimitiveArray(final ByteBuffer buffer,
                                           final Object array, final int length) {
        // length must not exceed the array's length, or Array.get throws
        // ArrayIndexOutOfBoundsException.
        buffer.putInt(length);
        for (int i = 0; i < length; i++) {
            // Array.get boxes each element, so writePrimitive can dispatch on the wrapper class.
            final Object object = Array.get(array, i);
            writePrimitive(buffer, object);
        }
    }

    static void writeString(final ByteBuffer buffer, final Object object) {
        if (object != null) {
            final String string = (String) object;
            // The length counts UTF-16 chars, not bytes; "abc" writes 4 + 6 = 10 bytes.
            buffer.putInt(string.length());
            final char[] chr = string.toCharArray();
            for (final char c : chr) {
                buffer.putChar(c);
            }
        } else {
            buffer.putInt(-1);
        }
    }

    static void writeStringArray(final ByteBuffer buffer,
                                        final Object array, final int length) {
        // Writes the layout readStringArray walks: a count, then a length prefix and chars for
        // each element.
        buffer.putInt(length);
        for (int i = 0; i < length; i++) {
            final Object string = Array.get(array, i);
            writeString(buffer, string);
        }
    }

    /*
     * Other.
     */
    static int sizeof(final Class type) {
        // Widths used both for layout offsets and for length checks; boolean takes one byte.
        if (type.equals(byte.class)) {
            return 1;
        } else if (type.equals(short.class)) {
            return 2;
        } else if (type.equals(int.class)) {
            return 4;
        } else if (type.equals(long.class)) {
            return 8;
        } else if (type.equals(float.class)) {
            return 4;
        } else if (type.equals(double.class)) {
            return 8;
        } else if (type.equals(boolean.class)) {
            return 1;
        } else if (type.equals(char.class)) {
            return 2;
        } else if (type.equals(void.class)) {
            // void.class stands for a 4-byte offset slot.
            return 4;
        } else {
            // Wrapper and reference classes, String included, are rejected here.
            throw new IllegalArgumentException("Not supported type: " + type);
        }
    }
}
