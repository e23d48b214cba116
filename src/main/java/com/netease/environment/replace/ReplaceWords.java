/*
 * Masks the parts of a text that any loaded pattern matches, replacing each run of matched code
 * points with a single replacement string. Matching runs over formatText, and the output is
 * rebuilt from the original text, so the two must have the same code point count. Each pattern
 * marks hit UTF-16 positions of formatText in a shared filter array. A second pass maps that array
 * onto code points and copies or replaces them in text. The callback, when given, is updated with
 * the current pattern id and an error code.
 */
package com.netease.environment.replace;

import android.content.Context;

import com.netease.environment.EnvManager;
import com.netease.environment.core.PatternConfig;
import com.netease.environment.core.ReplaceReporter;
import com.netease.environment.pattern.PatternLoader;
import com.netease.environment.pattern.ReplaceCallback;
import com.netease.environment.assets.RegexEngineInfo;
import com.netease.environment.assets.RuleMatch;
import com.netease.environment.util.Base64Utils;
import com.netease.environment.util.Logger2;
import com.netease.environment.util.Result;
import com.netease.environment.util.TextConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReplaceWords {

    private static final String TAG = "OIIO0OO";

    /**
     * 替换匹配到的词
     *
     * @param text       原始的文本串
     * @param formatText 用于匹配的文本串,码点数需与原始文本一致
     * @param callback   可为空
     * @return 处理结果
     */
    public static String replaceWordsFast(Context context, String text, String formatText, ReplaceCallback callback) {
        String convertedText = text;
        if (PatternConfig.isConvertEnabled()) {
            convertedText = TextConverter.convert(text);
        }
        // The count comes from convertedText, which differs from text only when conversion is
        // enabled, while the output loop below still walks the unconverted text.
        int length = Character.codePointCount(convertedText, 0, convertedText.length());
        int formatCount = Character.codePointCount(formatText, 0, formatText.length());
        if (length != formatCount) {
            Logger2.debug(TAG, "source length:" + length + " format length:" + formatCount);
            // For example, 3 code points against 4 in formatText returns status 206 with the whole
            // replacement string as the result and an empty id list, without loading any pattern.
            return Result.build(206, PatternConfig.getReplacement(), new ArrayList<>(), "R_1");
        }

        try {
            Logger2.debug(TAG, "replace words fast mode");
                // The id starts as "-1" and is overwritten with each pattern key, so after the
                // loop it holds the last key tried.
                if (callback != null) {
                    callback.setId("-1");
                    callback.setType("replace");
                }
                // Thread.interrupted() clears the interrupt flag as it reads it, so each check
                // returns the timeout result at most once per interrupt.
                if (Thread.interrupted()) {
                    return Result.build(100, "time out", "-1", "R_6");
                }
                Map<String, RegexEngineInfo> patternMap = PatternLoader.loadPatterns(context);
                int formatLength = formatText.length();
                // Indexed by UTF-16 char position, the same units as the start and end offsets the
                // matchers return.
                int[] filter = new int[formatLength];
                List<String> pcreIds = new ArrayList<>();
                String id = "";
                // Stays -1 unless some PCRE match reports a negative status; id then holds the key
                // of the last such pattern.
                int errorCode = -1;

                for (Map.Entry<String, RegexEngineInfo> entry : patternMap.entrySet()) {
                    String key = "";
                    boolean hasMatch = false;
                    // The per-pattern try means a throwing pattern is logged and skipped while the
                    // remaining patterns still run.
                    try {
                        long startTime = System.currentTimeMillis();
                        key = entry.getKey();
                        if (callback != null) {
                            callback.setId(key);
                        }
                        RegexEngineInfo regexEngineInfo = entry.getValue();
                        boolean usePcre = PatternConfig.isPcreEnabled();
                        if (usePcre) {
                            List<RuleMatch> matchList = regexEngineInfo.matchers(formatText);
                            // Only the first element's status decides whether the list holds hits,
                            // so a list whose first entry is an error is not applied.
                            if (null != matchList && !matchList.isEmpty() && matchList.get(0).getStatus() > 0) {
                                hasMatch = true;
                            }
                            if (null != matchList && !matchList.isEmpty() && matchList.get(0).getStatus() < 0) {
                                int status = matchList.get(0).getStatus();
                                Logger2.error(TAG, "ReplaceWords PCRE2_ERROR_MATCH_ERROR v:" + EnvManager.getRegularVersion() + " k:" + key + " e:" + status + " c:" + Base64Utils.encode(formatText.getBytes()));
                                ReplaceReporter.report("replace", "R_7", formatText, key, status);
                                id = key;
                                errorCode = 504;
                            }
                            if (hasMatch) {
                                for (RuleMatch matcher : matchList) {
                                    int invalid_wordStart = matcher.start();
                                    int invalid_wordEnd = matcher.end();
                                    String invalid_word = matcher.group();
                                    Logger2.debug(TAG, "pcre the regex " + key + " matches " + invalid_word + " at " + invalid_wordStart + " to " + invalid_wordEnd);
                                    // Ranges that are empty, negative or past the end of
                                    // formatText are ignored rather than written to filter.
                                    if (invalid_wordStart >= 0 && invalid_wordEnd > invalid_wordStart && formatLength >= invalid_wordEnd) {
                                        for (int i = invalid_wordStart; i < invalid_wordEnd; i++) {
                                            filter[i] = 1;
                                        }
                                    }
                                    if (Thread.interrupted()) {
                                        return Result.build(100, "time out", "-1", "R_2");
                                    }
                                }
                            }
                        } else {
                            // Without PCRE, a single matcher is stepped with find() and every hit
                            // sets hasMatch.
                            RuleMatch matcher = regexEngineInfo.matcher(formatText);
                            while (matcher.find()) {
                                hasMatch = true;
                                int invalid_wordStart = matcher.start();
                                int invalid_wordEnd = matcher.end();
                                String invalid_word = matcher.group();
                                Logger2.debug(TAG, "jdk the regex " + key + " matches " + invalid_word + " at " + invalid_wordStart + " to " + invalid_wordEnd);
                                if (invalid_wordStart >= 0 && invalid_wordEnd > invalid_wordStart && formatLength >= invalid_wordEnd) {
                                    for (int i = invalid_wordStart; i < invalid_wordEnd; i++) {
                                        filter[i] = 1;
                                    }
                                }
                                if (Thread.interrupted()) {
                                    return Result.build(100, "time out", "-1", "R_2");
                                }
                            }
                        }
                        // Only patterns that produced at least one hit are reported back as ids in
                        // the replaced result.
                        if (hasMatch) {
                            pcreIds.add(key);
                        }
                        if (Thread.interrupted()) {
                            return Result.build(100, "time out", "-1", "R_2");
                        }
                        long cost = System.currentTimeMillis() - startTime;
                        int MAX_COST = 200;
                        // A pattern that takes longer than 200 ms is logged and reported with code
                        // 104 and its cost, but its hits are still kept.
                        if (cost > MAX_COST) {
                            Logger2.error(TAG, "ReplaceWordsFast cost : " + cost + "ms, regularVersion: " + EnvManager.getRegularVersion() + " ID: " + key + " content: " + Base64Utils.encode(formatText.getBytes()));
                            ReplaceReporter.report("replace", "R_8", formatText, key, 104, cost);
                        }
                    } catch (Throwable throwable) {
                        Logger2.error(TAG, "exception when run in replace words, pattern key: " + key + " content: " + formatText + " and exception:" + throwable);
                    }
                }
                // 每段连续命中的字符只追加一次替换串
                StringBuilder textBuilder = new StringBuilder();
                // Indexed by code point, unlike filter, which is indexed by char.
                int[] masked = new int[formatCount];
                char[] chars = text.toCharArray();
                int index = 0;
                int srcIndex = 0;
                int filtered = 0;
                // Two cursors move in step: index over formatText and srcIndex over text, each
                // advancing by its own code point width, so surrogate pairs stay aligned.
                for (int i = 0; i < formatCount; i++) {
                    int codePoint = Character.codePointAt(formatText, index);
                    int offset = Character.charCount(codePoint);
                    // Only the first char of each code point is checked in filter; for "abcde"
                    // with a hit at [1,3), code points 1 and 2 are masked.
                    if (filter[index] == 1 && codePoint == Character.codePointAt(formatText, index)) {
                        masked[i] = 1;
                    }
                    index += offset;
                    int codePointSrc = Character.codePointAt(text, srcIndex);
                    int offsetSrc = Character.charCount(codePointSrc);
                    // filtered holds the previous code point's mask, so a run of masked code
                    // points emits the replacement once; "abcde" with [1,3) masked yields "a", the
                    // replacement, then "de".
                    if (masked[i] == 1) {
                        if (filtered == 0) {
                            textBuilder.append(PatternConfig.getReplacement());
                        }
                    } else {
                        // Unmasked code points are copied from the original text, not from
                        // formatText.
                        textBuilder.append(String.valueOf(Arrays.copyOfRange(chars, srcIndex, srcIndex + offsetSrc)));
                    }
                    srcIndex += offsetSrc;
                    filtered = masked[i];
                }
                String result = textBuilder.toString();
                // Any change to the text yields status 206 with the matching pattern ids, even if
                // some pattern also reported an error.
                if (!text.equals(result)) {
                    return Result.build(206, result, pcreIds, "R_3");
                } else if (errorCode > 0) {
                    if (callback != null) {
                        callback.setCode(504);
                        callback.setId(id);
                    }
                }
                return Result.build(200, "pass", "-1", "R_4");
        } catch (Exception e) {
            ReplaceReporter.reportException(e, "fast");
            Logger2.error(TAG, "exception when run in replace words fast mode，exception:" + e.toString());
            return Result.fromException(e, "R_5");
        }
    }
}
