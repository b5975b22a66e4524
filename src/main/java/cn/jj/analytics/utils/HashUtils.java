/*
 * Turns text into the MD5 digest of its UTF-8 bytes, written as lowercase hex, with null treated
 * the same as "".
 */
package cn.jj.analytics.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * 摘要工具类，用于生成设备ID。
 * </p>
 */
public class HashUtils {

    /**
     * 计算文本的MD5摘要
     * 
     * @param text
     *            原文，null按空串处理
     * @return 32位小写十六进制串
     */
    public static String hash(String text) {
        if (text == null) {
            text = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    text.getBytes(StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder();
            for (byte b : digest) {
                // Formatter adds 256 to a negative byte, so every byte gives exactly two digits:
                // -1 becomes "ff" and 10 becomes "0a", and the 16 bytes give 32 characters.
                buf.append(String.format("%02x", b));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
