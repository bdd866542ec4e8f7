package com.drarirel.drarirel.shared.utils;

public final class ByteUtils {

    /**
     * The byte read as unsigned, 0 to 255. Example: (byte)0xFF gives 255.
     */
    public static final int unsignedIntFromByte(byte value) {
        return value & 0xFF;
    }

    /**
     * Each byte as an unsigned decimal, e.g. {1, (byte)0xFF} gives "[1, 255]". A null array gives
     * "null".
     */
    public static final String printBytesUnsigned(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(unsignedIntFromByte(bytes[i]));
        }
        sb.append("]");
        return sb.toString();
    }
}
