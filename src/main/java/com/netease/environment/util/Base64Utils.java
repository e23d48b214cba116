/*
 * Wraps Android's Base64 codec with the NO_WRAP flag, so encoded text is one line with no line
 * breaks, and turns any failure into a logged error and a null result instead of an exception.
 */
package com.netease.environment.util;

import android.util.Base64;

/**
 * Base64编解码工具类 提供Base64编码和解码功能
 */
public class Base64Utils {
    /**
     * Base64编码
     *
     * @param input 待编码的字节数组
     * @return 编码后的字符串
     */
    public static String encode (byte[] input) {
        try {
            return input != null ? new String(Base64.encode(input, Base64.NO_WRAP)) : null;
        } catch (Exception e) {
            Logger2.error("Base64Utils",e.toString());
        }
        return null;
    }

    /**
     * Base64解码
     *
     * @param input 待解码的字节数组
     * @return 解码后的字节数组
     */
    public static byte[] decode (byte[] input) {
        try {
            // Input that is not valid Base64 makes the codec throw; the catch below turns that
            // into null, so callers must check for null.
            return Base64.decode(input, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger2.error("Base64Utils",e.toString());
        }
        return null;
    }
}
