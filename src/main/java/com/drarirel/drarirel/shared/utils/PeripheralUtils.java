package com.drarirel.drarirel.shared.utils;

public final class PeripheralUtils {

    /**
     * True when the text is non-empty and made of the digits 0-9 only, e.g. a dosimeter serial
     * such as "00123". Signs, spaces and decimal points make it non-numeric.
     */
    public static final boolean isNumeric(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
