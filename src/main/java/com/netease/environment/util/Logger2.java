/*
 * Passes an error tag and message straight to Android's error log.
 */
package com.netease.environment.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class Logger2 {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
