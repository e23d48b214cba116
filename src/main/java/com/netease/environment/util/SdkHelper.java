/*
 * Static helpers shared by the SDK's entry points. The check methods return null when the caller
 * may go on, and otherwise a ready result string from Result.create that the caller can return as
 * is. After a review, the result builders strip the match_words key and pass the rest to
 * ResultMerger. setupConfig stores lowercased credentials, the host and the regex engine choice in
 * PatternConfig. The remaining helpers load patterns, start background initialisation and cancel
 * or shut down tasks, logging failures rather than throwing.
 */
package com.netease.environment.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.environment.EnvManager;
import com.netease.environment.config.PatternConfig;
import com.netease.environment.config.SdkStatusChecker;
import com.netease.environment.pattern.PatternLoader;
import com.netease.environment.assets.RegexEngineInfo;
import com.netease.environment.task.BackgroundInitTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * 共享工具类，封装SDK各个组件共同使用的方法
 */
public class SdkHelper {
    /** 日志标签 */
    private static final String TAG = "OIIO0I0";

    /**
     * 构建异常结果
     *
     * @param e 异常
     * @return 异常结果JSON字符串
     */
    public static String buildExceptionResult(Exception e, String requestId) {
        // This default message is kept if reading the exception's class name fails.
        String errorMessage = "exception";
        try {
            errorMessage = e.getClass().getSimpleName();
            Logger2.error(TAG, "Exception details:" + e);
        } catch (Exception ie) {
            Logger2.error(TAG, "Failed to get exception name :" + ie);
        }
        // The simple class name becomes the message; for example, a NullPointerException gives
        // "NullPointerException" with code 100.
        return Result.create(100, errorMessage, "-1", requestId);
    }

    /**
     * 验证参数有效性
     *
     * @param context 上下文
     * @param gameId  游戏ID
     * @param secret  密钥
     * @param url     服务地址
     * @return 如果无效返回错误信息，否则为null
     */
    public static String validateParams(Context context, String gameId, String secret, String url) {
        // All null checks run before any empty check. So gameId "" with a null secret returns
        // "Secret key cannot be null", because gameId passes its null check and the secret check
        // returns first.
        if (context == null) {
            return "Context cannot be null";
        }
        if (gameId == null) {
            return "Game ID cannot be null";
        }
        if (secret == null) {
            return "Secret key cannot be null";
        }
        if (url == null) {
            return "Host cannot be null";
        }
        if (gameId.isEmpty()) {
            return "Game ID cannot be empty";
        }
        if (secret.isEmpty()) {
            return "Secret key cannot be empty";
        }
        if (url.isEmpty()) {
            return "Host cannot be empty";
        }
        // Null means all four values are non-null and non-empty.
        return null;
    }

    /**
     * 检查初始化参数和SDK状态
     *
     * @param context     上下文
     * @param gameId      游戏ID
     * @param secret      密钥
     * @param serviceHost 服务地址
     * @return 如果有错误返回错误信息，否则为null
     */
    public static String checkInitParams(Context context, String gameId, String secret, String serviceHost) {
        if (context == null) {
            Logger2.error(TAG, "Context is null");
            // Each failed check returns its own tag (V_1, V_2, V_8, V_3), so a result shows which
            // check stopped the call.
            return Result.create(100, "context is null", "-1", "V_1");
        }
        if (gameId == null || gameId.isEmpty() || secret == null || secret.isEmpty() || serviceHost == null || serviceHost.isEmpty()) {
            // Only null parameters are listed, under the labels level, channel and content. An
            // empty string adds nothing, so with only the secret null the log reads "
            // channel=null".
            String nullParam = "";
            nullParam += (gameId == null)?"level=null":"";
            nullParam += (secret == null)?" channel=null":"";
            nullParam += (serviceHost == null)?" content=null":"";
            Logger2.error(TAG, "Parameter is null or empty: " + nullParam);
            return Result.create(100, "param is null or empty", "-1", "V_2");
        }

        // The || stops at the first failing value, checking the host first.
        if (!TextConverter.isUtf8(serviceHost) || !TextConverter.isUtf8(gameId) || !TextConverter.isUtf8(secret)) {
            Logger2.error(TAG, "Parameter encoding is not UTF-8");
            return Result.create(100, "parameter should be UTF-8 encode", "-1", "V_8");
        }

        if (!SdkStatusChecker.isEnabled(context, true)) {
            Logger2.error(TAG, "SDK is disabled");
            // A disabled SDK gives code 200 "pass" instead of an error, so the caller still
            // returns at once with a passing result.
            return Result.create(200, "pass", "-1", "V_3");
        }
        return null;
    }

    /**
     * 验证代码有效性
     *
     * @param context 上下文
     * @param code    待验证的代码
     * @return 如果无效返回错误信息，否则为null
     */
    public static String validateCode(Context context, String code) {
        // Checks are in the same order as checkInitParams, using N_ tags.
        if (context == null) {
            Logger2.error(TAG, "context is null");
            return Result.create(100, "context is null", "-1", "N_1");
        }
        if (code == null || code.isEmpty()) {
            Logger2.error(TAG, "parameter is null or empty");
            return Result.create(100, "param is null or empty", "-1", "N_2");
        }

        if (!TextConverter.isUtf8(code)) {
            Logger2.error(TAG, "parameter code is not utf-8");
            return Result.create(100, "parameter should be UTF-8 encode", "-1", "N_11");
        }

        if (!SdkStatusChecker.isEnabled(context, true)) {
            Logger2.error(TAG, "sdk is disable");
            // As with initialisation, a disabled SDK yields a passing result, tagged N_3.
            return Result.create(200, "pass", "-1", "N_3");
        }
        return null;
    }

    /**
     * 构建匹配结果
     *
     * @param result 审核结果
     * @return 匹配结果JSON字符串
     */
    public static String buildMatchResult(String requestId, String result) {
        if (result == null) {
            Logger2.error(TAG, "Review result is null");
            // This differs from buildReviewResult only in the message and the N_12 tag used for a
            // null result.
            return Result.create(100, "Internal error: null matchResult", "-1", "N_12");
        }
        // match_words is removed before merging, so it never reaches the merged output.
        return ResultMerger.merge(requestId, removeMatchWords(result));
    }

    /**
     * 构建审核结果
     *
     * @param requestId 请求标识
     * @param result    审核结果
     * @return 审核结果JSON字符串
     */
    public static String buildReviewResult(String requestId, String result) {
        if (result == null) {
            Logger2.error(TAG, "Review result is null");
            return Result.create(100, "Internal error", "-1", "V_9");
        }
        return ResultMerger.merge(requestId, removeMatchWords(result));
    }

    /**
     * 移除结果中的match_words字段
     *
     * @param content 结果JSON字符串
     * @return 移除后的JSON字符串，无法解析时返回原内容
     */
    public static String removeMatchWords(String content) {
        try {
            // The substring test avoids parsing JSON when the key cannot be present. A null
            // content throws here and is caught, so null is returned. Text that is not JSON also
            // falls through to return the original.
            if (content.contains("match_words")) {
                JSONObject obj = new JSONObject(content);
                // Only a top-level match_words key is removed; if the word appeared only inside a
                // value, the object is re-serialised unchanged.
                obj.remove("match_words");
                return obj.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 标准化并设置配置参数
     *
     * @param context   上下文
     * @param gameId    游戏ID
     * @param secret    密钥
     * @param serviceHost 服务地址
     */
    public static void setupConfig(Context context, String gameId, String secret, String serviceHost) {
        // gameId and secret must be non-null here, which checkInitParams ensures. They are
        // lowercased, while the host is stored exactly as given.
        gameId = gameId.toLowerCase();
        secret = secret.toLowerCase();

        PatternConfig.setContext(context);
        PatternConfig.setGameId(gameId);
        PatternConfig.setSecretKey(secret);
        PatternConfig.setHost(serviceHost);

        // The engine choice is stored in PatternConfig, and the log line below reads it back from
        // there.
        boolean usePcre = RegexEngineInfo.isPCRE();

        PatternConfig.setUsePcre(usePcre);

        Logger2.info(TAG, "SDK configuration set up successfully");
        Logger2.info(TAG, "Current pattern engine: " +
                (PatternConfig.isUsePcre() ? "PCRE" : "JDK"));
    }

    /**
     * 初始化敏感词库并记录耗时
     */
    public static void initPatterns(Context context) {
        // Wall-clock milliseconds cover only PatternLoader.initialize plus the first log call.
        long startTime = System.currentTimeMillis();
        try {
            PatternLoader.initialize(context);
            long totalTime = System.currentTimeMillis() - startTime;
            Logger2.info(TAG, "Pattern initialization completed in " + totalTime + "ms");
            Logger2.info(TAG, "Current regular version: " + EnvManager.getRegularVersion());
        } catch (Throwable e) {
            Logger2.error(TAG, "Failed to initialize patterns e:" + e);
        }
    }

    /**
     * 取消任务并处理可能的异常
     *
     * @param future 任务的Future对象
     */
    public static void cancelTask(Future<?> future) {
        try {
            // cancel(true) interrupts a running task. It returns false when the task has already
            // finished or been cancelled, and that case is logged as an error.
            if (future != null && !future.cancel(true)) {
                Logger2.error(TAG, "nickname review task could not be cancelled");
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error cancelling nickname review task:" + e);
        }
    }

    /**
     * 启动后台初始化任务
     * 
     * @param context 应用上下文
     */
    public static void startBackgroundInit(Context context) {
        try {
            // Errors from building or starting the task are only logged, so the caller continues
            // either way.
            BackgroundInitTask task = new BackgroundInitTask(context);
            task.execute();
            Logger2.info(TAG, "Background initialization task started");
        } catch (Exception e) {
            Logger2.error(TAG, "Failed to start background tasks e:" + e);
        }
    }

    /**
     * 关闭任务线程池
     *
     * @param executor 线程池
     */
    public static void shutdownExecutor(ExecutorService executor) {
        if (executor != null) {
            try {
                // shutdown stops new submissions but lets queued tasks run, and does not wait for
                // them.
                executor.shutdown();
            } catch (Exception e) {
                Logger2.error(TAG, "Error shutting down executor :" + e);
            }
        }
    }

    // 调试工具：记录字符串中每个码点的信息
    public static void logCodePoints(String word) {
        // Nothing is built unless the word is non-empty and debug logging is on.
        if(!TextUtils.isEmpty(word)) {
            if(Logger2.isDebugEnabled()) {
                try {
                    char[] chars = word.toCharArray();
                    StringBuilder codePoints = new StringBuilder();

                    for (int i = 0; i < chars.length; i++) {
                        // For a character outside the Basic Multilingual Plane such as U+1F600,
                        // which is two chars, charCount is 2. The line below moves i from 0 to 1
                        // and the loop's ++ makes it 2, so the low surrogate is not read again.
                        int codePoint = Character.codePointAt(chars, i);
                        i += Character.charCount(codePoint) - 1;

                        // %04X pads to at least four hex digits: 'A' gives U+0041 and 0x0041,
                        // while U+1F600 prints five digits.
                        String unicodeFormat = String.format("U+%04X", codePoint);
                        String hexFormat = String.format("0x%04X", codePoint);
                        String character = new String(Character.toChars(codePoint));

                        codePoints.append("原文：").append(character)
                                .append(" Unicode：").append(unicodeFormat)
                                .append(" 十六进制：").append(hexFormat)
                                .append("\n");
                    }

                    // All code points go out in one log call, one per line.
                    Logger2.info(TAG, codePoints.toString());
                } catch (Throwable e) {
                    Logger2.error(TAG, "Error displaying code points e:"+e);
                }
            }
        }
    }
}
