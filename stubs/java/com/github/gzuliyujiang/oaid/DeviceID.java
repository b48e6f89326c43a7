package com.github.gzuliyujiang.oaid;

import java.security.MessageDigest;

/** Replacement for the OAID library's id holder: the client id worked out by register, and its hashes. */
public final class DeviceID {
    static volatile String clientId;
    static volatile String oaid;

    private DeviceID() {
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getClientIdMD5() {
        return hash("MD5");
    }

    public static String getClientIdSHA1() {
        return hash("SHA-1");
    }

    public static String getOAID() {
        return oaid == null ? "" : oaid;
    }

    static String hex(String algorithm, byte[] data) throws Exception {
        return hex(MessageDigest.getInstance(algorithm).digest(data));
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String hash(String algorithm) {
        String id = clientId;
        if (id == null || id.isEmpty()) {
            return "";
        }
        try {
            return hex(algorithm, id.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }
}
