/*
 * Opens an HTTP connection and hands back a StreamResponse holding the status, the headers and an
 * unread body stream. When the connection fails or the status is a failover code, it retries along
 * a failover chain. The public connectStream starts the private recursive connectStream at retry
 * count 0. A failure goes through handleStreamException or the status check into
 * handleFailoverStrategyStream, which picks the next route on the DomainInfo (first IP, fallback
 * domain, best IP or local DNS) and calls back through retryConnectStream with the count raised by
 * one. The same DomainInfo object is passed down the recursion, so each retry sees the state
 * changed by earlier steps. A null from the failover methods means no further retry, and the
 * caller returns its original response or error.
 */
package com.netease.ntunisdk.evonet.core;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.Code;
import com.netease.ntunisdk.evonet.NetMethod;
import com.netease.ntunisdk.evonet.StreamResponse;
import com.netease.ntunisdk.evonet.base.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * 流式请求实现类
 * 
 * 职责：
 * 1. 封装流式请求逻辑（connectStream）
 * 2. 处理流式请求的容灾逻辑
 */
public class HttpStreamImpl {
    /**
     * Used here only to open the connection; its timeouts come from this class.
     */
    private final HttpImpl httpImpl;
    /**
     * Depth cap for the recursion: counts 0 to 9 each make one connection attempt, and a call
     * reaching count 10 returns error 20 without connecting, so there are at most ten attempts per
     * request.
     */
    private static final int MAX_RETRY_COUNT = 10;

    public HttpStreamImpl(HttpImpl httpImpl) {
        this.httpImpl = httpImpl;
    }

    /**
     * 建立 HTTP 连接并返回流式响应（不读取 body）
     * 调用方负责读取 body
     */
    public StreamResponse connectStream(final NetMethod method, final String urlString,
                                       final Map<String, String> httpHeader, final byte[] body,
                                       final int connectTimeout, final int readTimeout,
                                       final boolean followRedirects) {
        // Passes no DomainInfo, so the inner method looks up the current one for the URL, and
        // starts the retry count at 0.
        return connectStream(method, urlString, null, httpHeader, body,
                connectTimeout, readTimeout, followRedirects, 0);
    }

    /**
     * 建立 HTTP 连接并返回流式响应的内部方法（带重试计数）
     */
    private StreamResponse connectStream(final NetMethod method, final String urlString,
                                        DomainInfo domainInfo, final Map<String, String> httpHeader,
                                        final byte[] body, final int connectTimeout,
                                        final int readTimeout, final boolean followRedirects,
                                        final int retryCount) {
        // 防止无限循环：超过最大重试次数直接返回错误
        if (retryCount >= MAX_RETRY_COUNT) {
            Logger.w(String.format("[流式容灾结束] 达到最大重试次数: %d (URL: %s)", MAX_RETRY_COUNT, urlString));
            return StreamResponse.error(20, "Max retry count reached", null);
        }

        // 超时参数为 0 或负数时使用默认超时
        final int effectiveConnectTimeout = connectTimeout <= 0 ? 5000 : connectTimeout;
        final int effectiveReadTimeout = readTimeout <= 0 ? 5000 : readTimeout;
        
        // 获取当前容灾状态（内部仍使用 DomainInfo）
        if (domainInfo == null) {
            // Only the first call can arrive here with null, because every retry passes a non-null
            // DomainInfo; the lookup may still give null, which the log lines and the failover
            // step handle.
            domainInfo = SDKContext.getInstance().getDomainInfo(urlString);
        }
        
        // Set before the try so the IOException diagnostic has a URL to print even if wrapperUrl
        // itself throws.
        String connectUrlString = urlString;
        // Stays null until openConnection succeeds; handleStreamException disconnects only a
        // non-null connection.
        HttpURLConnection conn = null;
        try {
            // The address actually connected comes from wrapperUrl for the current DomainInfo; an
            // empty result falls back to the caller's URL.
            connectUrlString = DomainManager.getInstance().wrapperUrl(urlString, domainInfo);
            if (TextUtils.isEmpty(connectUrlString)) {
                connectUrlString = urlString;
            }
            
            Logger.d(String.format("stream request: %s (重试: %d, 状态: %s)", connectUrlString, retryCount,
                    domainInfo != null ? domainInfo.getStatusName() : "null"));
            conn = httpImpl.openConnection(connectUrlString, effectiveConnectTimeout, effectiveReadTimeout);
            // Redirect policy and method must be set before anything is written or the response is
            // requested.
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setRequestMethod(method.value);
            
            // Runs before the caller's headers are added, so the Host shown in the next log is
            // whatever this call set, and the caller's headers are added on top of it.
            DomainManager.getInstance().wrapperConnection(connectUrlString, conn, domainInfo);
            
            Logger.d("stream diagnostic before headers: "
                    + "url=" + connectUrlString
                    + ", method=" + method.value
                    + ", retryCount=" + retryCount
                    + ", followRedirects=" + followRedirects
                    + ", domain=" + (domainInfo != null ? domainInfo.getDomain() : "null")
                    + ", status=" + (domainInfo != null ? domainInfo.getStatusName() : "null")
                    + ", activeIp=" + (domainInfo != null ? domainInfo.getCurrentActiveIp() : "null")
                    + ", fallback=" + (domainInfo != null ? domainInfo.getCurrentFallbackDomain() : "null")
                    + ", Host=" + conn.getRequestProperty("host"));
            
            // A null or empty map sends no extra headers; addRequestProperty appends a value
            // rather than replacing an existing one.
            if (httpHeader != null && !httpHeader.isEmpty()) {
                for (String key : httpHeader.keySet()) {
                    conn.addRequestProperty(key, httpHeader.get(key));
                }
            }
            
            Logger.d("stream diagnostic after headers: "
                    + "url=" + connectUrlString
                    + ", headerKeys=" + (httpHeader != null ? httpHeader.keySet() : "null")
                    + ", Host=" + conn.getRequestProperty("host")
                    + ", User-Agent=" + conn.getRequestProperty("User-Agent")
                    + ", Referer=" + conn.getRequestProperty("Referer")
                    + ", Accept=" + conn.getRequestProperty("Accept")
                    + ", Range=" + conn.getRequestProperty("Range"));
            
            // Only a non-empty body is sent; setDoOutput must come before getOutputStream, and
            // writing here starts the request, so a failure lands in the catch blocks below.
            if (body != null && body.length > 0) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
                conn.getOutputStream().flush();
            }
            
            Logger.d("stream diagnostic before response: "
                    + "url=" + connectUrlString
                    + ", Host=" + conn.getRequestProperty("host")
                    + ", contentEncoding=" + conn.getRequestProperty("Accept-Encoding")
                    + ", connection=" + conn.getRequestProperty("Connection"));
            
            // 获取响应（仅响应头，不读取 body）
            StreamResponse response = new StreamResponse(conn);
            // Requesting the status sends the request if it has not gone yet and reads the status
            // line and headers; connection, timeout and TLS errors from this call are routed to
            // the catch blocks.
            response.httpCode = conn.getResponseCode();
            response.contentType = conn.getContentType();
            response.headers = conn.getHeaderFields();
            Logger.d("stream diagnostic response metadata: "
                    + "url=" + connectUrlString
                    + ", httpCode=" + response.httpCode
                    + ", contentType=" + response.contentType
                    + ", contentLength=" + conn.getContentLength()
                    + ", responseHeaders=" + response.headers);
            // Code 0 means the exchange completed, even for a 4xx status; only the failover branch
            // below changes it, to 31.
            response.code = 0;
            try {
                // The reason phrase is optional; if reading it fails the message stays unset and
                // the response is still returned.
                response.message = conn.getResponseMessage();
            } catch (IOException ignored) {
            }
            
            // 检查 HTTP 状态码是否触发容灾
            if (DomainManager.getInstance().isFailoverHttpCode(response.httpCode)) {
                Logger.i(String.format("[流式容灾-5xx] HTTP %d 命中容灾触发码 (URL: %s)",
                        response.httpCode, connectUrlString));
                // Code 31 marks a failover status; the connection is dropped next, so a response
                // returned from this branch never has a bodyStream.
                response.code = 31;
                try {
                    conn.disconnect();
                } catch (Exception ignore) {
                }
                // 标记 IP/域名失败
                DomainManager.getInstance().onIpAccessFailure(domainInfo);
                // 触发容灾处理，容灾无结果时返回不带 body 的原始响应
                try {
                    // Passes the current retryCount; the count is raised only inside
                    // retryConnectStream.
                    StreamResponse failoverResponse = handleFailoverStrategyStream(method, urlString, domainInfo,
                            httpHeader, body, effectiveConnectTimeout, effectiveReadTimeout, followRedirects,
                            retryCount);
                    if (failoverResponse != null) {
                        return failoverResponse;
                    }
                    return response;
                } catch (Throwable t) {
                    Logger.logStackTrace(t);
                    return response;
                }
            }
            
            // 根据状态码选择错误流或输入流
            if (response.httpCode >= 400) {
                response.bodyStream = conn.getErrorStream();
            } else {
                response.bodyStream = conn.getInputStream();
            }
            
            // The connection is left open; the caller reads the body from bodyStream.
            return response;
        } catch (SocketTimeoutException e) {
            return handleStreamException(e, 22, method, urlString, domainInfo,
                    httpHeader, body, effectiveConnectTimeout, effectiveReadTimeout, followRedirects, retryCount, conn);
        } catch (SSLException e) {
            return handleStreamException(e, 11, method, urlString, domainInfo,
                    httpHeader, body, effectiveConnectTimeout, effectiveReadTimeout, followRedirects, retryCount, conn);
        } catch (ConnectException e) {
            return handleStreamException(e, 12, method, urlString, domainInfo,
                    httpHeader, body, effectiveConnectTimeout, effectiveReadTimeout, followRedirects, retryCount, conn);
        } catch (IOException e) {
            // Only general IOExceptions get this extended routing diagnostic, showing both the
            // original and the wrapped URL.
            Logger.w(String.format(
                    "stream IOException diagnostic: "
                            + "originalUrl=%s, requestUrl=%s, method=%s, retryCount=%d, "
                            + "domain=%s, status=%s, activeIp=%s, fallback=%s, Host=%s, error=%s",
                    urlString,
                    connectUrlString,
                    method != null ? method.value : "null",
                    retryCount,
                    domainInfo != null ? domainInfo.getDomain() : "null",
                    domainInfo != null ? domainInfo.getStatusName() : "null",
                    domainInfo != null ? domainInfo.getCurrentActiveIp() : "null",
                    domainInfo != null ? domainInfo.getCurrentFallbackDomain() : "null",
                    conn != null ? conn.getRequestProperty("host") : "null",
                    e));
            return handleStreamException(e, 17, method, urlString, domainInfo,
                    httpHeader, body, effectiveConnectTimeout, effectiveReadTimeout, followRedirects, retryCount, conn);
        } catch (Exception e) {
            return handleStreamException(e, 20, method, urlString, domainInfo,
                    httpHeader, body, effectiveConnectTimeout, effectiveReadTimeout, followRedirects, retryCount, conn);
        }
    }

    /**
     * 流式请求：处理异常并进入容灾流程
     */
    private StreamResponse handleStreamException(Throwable t, int streamCode, NetMethod method,
                                                String urlString, DomainInfo domainInfo,
                                                Map<String, String> httpHeader, byte[] body,
                                                int connectTimeout, int readTimeout,
                                                boolean followRedirects, int retryCount,
                                                HttpURLConnection conn) {
        // Two codes are kept apart: failoverCode decides whether failover is tried, and streamCode
        // is what the caller sees if it is not.
        Logger.logStackTrace(t);
        int failoverCode = Code.convertExceptionCode(t);
        Logger.d("stream connectStream failed, streamCode=" + streamCode + ", failoverCode=" + failoverCode);
        
        // 尝试关闭连接
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignore) {
            }
        }
        
        // If failover is not wanted for this code, or it returns null, the original exception is
        // turned into an error response with streamCode.
        if (DomainManager.getInstance().checkNeedHandleFailover(failoverCode)) {
            Logger.d("stream start handleFailoverStrategy");
            StreamResponse failoverResponse = handleFailoverStrategyStream(method, urlString, domainInfo,
                    httpHeader, body, connectTimeout, readTimeout, followRedirects, retryCount);
            if (failoverResponse != null) {
                return failoverResponse;
            }
        }
        
        // 容灾不适用或已用完，返回原始错误
        return StreamResponse.error(streamCode, t.getMessage(), t);
    }

    /**
     * 拉取服务器列表并进行测速的辅助方法
     */
    private synchronized void fetchFallbackAndSpeedTest(DomainInfo domainInfo) {
        // Synchronized on this instance, so concurrent failovers through the same object fetch the
        // server list one at a time, and the caller blocks until the fetch and lookup return.
        DomainManager.getInstance().fetchServerList();
        // Both branches look up the fallback domain; the only difference is that a speed test
        // follows when the DomainInfo supports one.
        if (domainInfo.supportSpeedTest()) {
            DomainManager.getInstance().lookupFallbackAccDomain(domainInfo, null);
            SpeedTestManager.getInstance().performSpeedTest(domainInfo);
        } else {
            DomainManager.getInstance().lookupFallbackAccDomain(domainInfo, null);
        }
    }

    /**
     * 重试流式请求
     */
    private StreamResponse retryConnectStream(NetMethod method, String urlString,
                                              DomainInfo domainInfo, Map<String, String> httpHeader,
                                              byte[] body, int connectTimeout, int readTimeout,
                                              boolean followRedirects, int retryCount) {
        // The only place the retry count grows, so each failover retry moves one step toward
        // MAX_RETRY_COUNT.
        return connectStream(method, urlString, domainInfo, httpHeader, body,
                connectTimeout, readTimeout, followRedirects, retryCount + 1);
    }

    /**
     * 流式请求的容灾策略处理
     * 
     * 返回值可能为空:
     * 1. 需要重试时返回非空值
     * 2. 无法重试时返回null，将由调用者继续处理
     */
    private StreamResponse handleFailoverStrategyStream(NetMethod method, String urlString,
                                                       DomainInfo domainInfo,
                                                       Map<String, String> httpHeader, byte[] body,
                                                       int connectTimeout, int readTimeout,
                                                       boolean followRedirects, int retryCount) {
        // Reached when the first lookup found no DomainInfo for the URL; one is created here and
        // carried by all later retries.
        if (domainInfo == null) {
            Logger.i(String.format("[流式容灾-步骤1] 初次失败，创建 DomainInfo (URL: %s)", urlString));
            // 创建 DomainInfo
            domainInfo = SDKContext.getInstance().getOrCreateDomain(urlString);
            
            // Both calls must succeed; if lookupIps fails, short-circuiting skips the switch and
            // the code goes to the fallback path instead.
            if (DomainManager.getInstance().lookupIps(urlString) && domainInfo.switchToFirstIpDirect()) {
                Logger.i(String.format("[流式容灾-步骤1] 切换到 IP 直连 (域名: %s, IP: %s)",
                        domainInfo.getDomain(), domainInfo.getCurrentActiveIp()));
                return retryConnectStream(method, urlString, domainInfo, httpHeader, body,
                        connectTimeout, readTimeout, followRedirects, retryCount);
            } else {
                Logger.i(String.format("[流式容灾-步骤1] 无可用 IP，等待 Fallback (域名: %s)", domainInfo.getDomain()));
                // 等待 fallback，容灾策略等待fallback返回后同步进行测速
                fetchFallbackAndSpeedTest(domainInfo);
                return tryFallbackOrBestIpStream(method, urlString, domainInfo, httpHeader, body,
                        connectTimeout, readTimeout, followRedirects, retryCount);
            }
        } else {
            // 1. 首次失败时，先尝试切换到 IP 直连重试一次
            if (retryCount < 1 && DomainManager.getInstance().lookupIps(urlString)) {
                if (domainInfo.switchToFirstIpDirect()) {
                    Logger.i(String.format("[流式容灾-步骤1] 切换到最佳IP (域名: %s, IP: %s)",
                            domainInfo.getDomain(), domainInfo.getCurrentActiveIp()));
                    return retryConnectStream(method, urlString, domainInfo, httpHeader, body,
                            connectTimeout, readTimeout, followRedirects, retryCount);
                }
            }
            
            // 2. Ip直连模式，重试完成后依然失败，检查当前态为ip直连时的容灾策略
            if (domainInfo.isIpMode()) {
                // 当前是IP直连模式，但尝试IP直连失败
                Logger.i(String.format("[流式容灾-步骤2] IP 直连失败 (域名: %s, IP: %s)",
                        domainInfo.getDomain(), domainInfo.getCurrentActiveIp()));
                // 标记当前IP失败
                DomainManager.getInstance().onIpAccessFailure(domainInfo);
                // 等待 fallback，容灾策略等待fallback返回后同步进行测速
                fetchFallbackAndSpeedTest(domainInfo);
                return tryFallbackOrBestIpStream(method, urlString, domainInfo, httpHeader, body,
                        connectTimeout, readTimeout, followRedirects, retryCount);
            }
            
            // 3. fallback失败后，检查当前态为fallback时的容灾策略
            if (domainInfo.isFallbackDomain()) {
                Logger.i(String.format("[流式容灾-步骤3] Fallback 失败 (域名: %s, Fallback: %s)",
                        domainInfo.getDomain(), domainInfo.getCurrentFallbackDomain()));
                return handleFallbackFailureStream(method, urlString, domainInfo, httpHeader, body,
                        connectTimeout, readTimeout, followRedirects, retryCount);
            }
        }
        
        // 如果无法处理，拉取服务器列表
        try {
            // Reached when no state above matched, or in the null branch's other paths never; the
            // fetch error is only logged, and null ends failover for this request.
            DomainManager.getInstance().fetchServerList();
        } catch (Throwable t) {
            Logger.logStackTrace(t);
        }
        
        return null;
    }

    /**
     * 尝试使用fallback或最佳IP（流式版本）
     * 
     * 返回值可能为空:
     * 1. 需要重试时返回非空值
     * 2. 无法重试时返回null，将由调用者继续处理
     */
    private synchronized StreamResponse tryFallbackOrBestIpStream(NetMethod method, String urlString,
                                                                 DomainInfo domainInfo,
                                                                 Map<String, String> httpHeader,
                                                                 byte[] body, int connectTimeout,
                                                                 int readTimeout, boolean followRedirects,
                                                                 int retryCount) {
        // 检查是否有可用的 fallback
        if (domainInfo.hasMoreFallbackDomains() && domainInfo.switchToFallbackDomain()) {
            // Switching to a fallback domain is the only case here that retries the current
            // request.
            Logger.i("[流式容灾-步骤2] 切换到 Fallback 成功: " + domainInfo.getCurrentFallbackDomain());
            return retryConnectStream(method, urlString, domainInfo, httpHeader, body,
                    connectTimeout, readTimeout, followRedirects, retryCount);
        }
        
        // 无fallback可用，检查是否有可用的最佳IP
        Logger.i("[流式容灾-步骤3] 无可用 Fallback, 准备切换到 IP 直连");
        // Switching to IP direct or local DNS returns null without retrying, so this request ends
        // with its original response or error while the new state stays on the DomainInfo; the
        // method is synchronized, and the retry above runs while holding this object's lock.
        if(domainInfo.hasValidIp() && domainInfo.switchToIpDirect()){
            Logger.i("[流式容灾-步骤4] 切换到 IP，连接结束");
            return null;
        }else{
            Logger.i("[流式容灾-步骤4] 无可用 IP，切换到 Local DNS");
            domainInfo.switchToLocalDns();
            Logger.i("[流式容灾结束] 降级到 Local DNS");
            return null;
        }
    }

    /**
     * 处理fallback失败的情况（流式版本）
     */
    private synchronized StreamResponse handleFallbackFailureStream(NetMethod method, String urlString,
                                                                   DomainInfo domainInfo,
                                                                   Map<String, String> httpHeader,
                                                                   byte[] body, int connectTimeout,
                                                                   int readTimeout, boolean followRedirects,
                                                                   int retryCount) {
        // The sub-stage is kept on the DomainInfo's FailoverState, so it carries over between
        // retries of the same request.
        DomainInfo.FailoverState failoverState = domainInfo.getFailoverState();
        int subStage = failoverState.getCurrentSubStage();
        
        switch (subStage) {
            // Sub-stage 1: the current fallback domain failed. If IPs are found, the stage is set
            // to 2 and the request is retried; if that retry fails and this method is reached
            // again, case 2 moves to the next fallback. Without IPs there is no break, so control
            // falls through to case 2 at once.
            case 1:
                // fallback域名失败，尝试 IP 直连
                Logger.i(String.format("[流式容灾-步骤3.1] fallback domain 失败，创建 fallback DomainInfo (URL: %s)", urlString));
                if (DomainManager.getInstance().lookupIps(urlString)) {
                    failoverState.setCurrentSubStage(2);
                    Logger.i("[流式容灾-步骤3.1] 重试 IP");
                    return retryConnectStream(method, urlString, domainInfo, httpHeader, body,
                            connectTimeout, readTimeout, followRedirects, retryCount);
                }else{
                    Logger.i("[流式容灾-步骤3.2] fallback domain 无可用 IP，准备切到下一个 Fallback domain");
                }
                // 无可用 IP 时继续尝试下一个 fallback
            case 2:
                // 尝试下一个fallback
                if (domainInfo.hasMoreFallbackDomains()) {
                    // Resets the stage to 1 so the new fallback domain gets its own IP-retry step
                    // before the one after it is tried.
                    domainInfo.switchToFallbackDomain();
                    domainInfo.nextFallbackDomain();
                    failoverState.setCurrentSubStage(1);
                    Logger.i("[流式容灾-步骤3.2] 下一个 Fallback:" + domainInfo.getCurrentFallbackDomain());
                    return retryConnectStream(method, urlString, domainInfo, httpHeader, body,
                            connectTimeout, readTimeout, followRedirects, retryCount);
                } else {
                    // 如果已全部尝试，再次尝试 IP 直连
                    if(domainInfo.hasValidIp() && domainInfo.switchToBestIpDirect()){
                        Logger.i("[流式容灾-步骤3.3] 有可用 IP，切换到 Best IP，连接结束");
                        return null;
                    }else{
                        Logger.i("[流式容灾-步骤3.4] 无可用 IP，切换到 LOCAL DNS，连接结束");
                        domainInfo.switchToLocalDns();
                        return null;
                    }
                }
            // Any other sub-stage ends failover without a retry.
            default:
                return null;
        }
    }
}
