/*
 * Turns a sensor type number into a short text label, padded with trailing spaces so every label
 * is at least 13 characters wide.
 */
package com.ralletix.qikuwatch.debug;

public class InVensenseLog {
    public static String getSportTypeDesc(int type) {
        // Any type outside 1 to 6 keeps this default label.
        String typeStr = "unkonwn";
        switch (type) {
            case 1:
                typeStr = "acc";
                break;
            case 2:
                typeStr = "gyro";
                break;
            case 3:
                typeStr = "step_detector";
                break;
            case 4:
                typeStr = "step_couter";
                break;
            case 5:
                typeStr = "heart_rate";
                break;
            case 6:
                typeStr = "bac";
                break;
            default:
                break;
        }
        // Pads to exactly 13 characters; e.g. "gyro" has 4 and gets 9 spaces. "step_detector" is
        // already 13, so it comes back unchanged.
        if (typeStr.length() < 13) {
            int len = 13 - typeStr.length();
            StringBuilder sb = new StringBuilder();
            sb.append(typeStr);
            for (int i = 0; i < len; i++) {
                sb.append(" ");
            }
            typeStr = sb.toString();
            return typeStr;
        }
        return typeStr;

    }
}
