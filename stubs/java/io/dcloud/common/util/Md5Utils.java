package io.dcloud.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Stand-in for the uni-app runtime: MD5 of a string's UTF-8 bytes, lowercase hex. */
public class Md5Utils {
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
