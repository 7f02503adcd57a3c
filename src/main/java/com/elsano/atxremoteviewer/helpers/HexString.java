/*
 * bytesToHex masks each byte to 0..255, so -1 prints as FF. hexToBytes parses each two-digit pair
 * back, so "0AFF" gives {10, -1}.
 */
package com.elsano.atxremoteviewer.helpers;

/**
 * Conversions between bytes and upper case hex text, two digits a byte.
 */
public class HexString {

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last digit ("ABC" gives one byte, 0xAB); empty text gives an
        // empty array, which hexToByte cannot index.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte hexToByte(String hex) {
        return hexToBytes(hex)[0];
    }
}
