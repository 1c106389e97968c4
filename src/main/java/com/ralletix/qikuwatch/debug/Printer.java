package com.ralletix.qikuwatch.debug;

/**
 * Hex text of BLE frames and scan records, for logs only.
 */
public class Printer {

    /**
     * Upper-case hex pairs separated by spaces, e.g. {0x55, 0x0A} gives "55 0A".
     */
    public static String byte2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
